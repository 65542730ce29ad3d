/*
 * Provides a full-screen canvas that a game drives from its own loop: drawing goes into an
 * off-screen image through graphics, and repaintNow copies that image to the screen, followed by
 * any text queued with queueText. setSize must run first, because it creates the buffer, the font
 * and the trig tables. startFrameTimer and throttleFrame then pace each frame, and they clear
 * running when the loop falls behind, which makes most draw calls and paint return early for that
 * frame. Key flags set by keyPressed and keyReleased are polled and cleared through the logical
 * key helpers. Text pages are streamed byte by byte through openPage, readLine and closePage,
 * which share one stream and buffer with the image loaders; sounds, records, colour helpers and a
 * palette-swapping PNG loader complete the class.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is in public fields, so showList, chooseLevel and any caller share the same buffer,
 * key flags, page reader and sound slots.
 */
public final class GameCanvas extends FullCanvas {

    // primitive usate da drawPrimitive e roundRectOp
    public static final int DRAW_LINE = 0;

    public static final int DRAW_RECT = 1;

    public static final int FILL_RECT = 2;

    public static final int DRAW_RRECT = 3;

    public static final int FILL_RRECT = 4;

    public static final int MOVE_LINE = 5;

    public Random random = new Random();

    /**
     * Draws into buffer, not onto the screen; every drawing helper uses it, and it exists only
     * after setSize.
     */
    public Graphics graphics;

    public Image buffer;

    /**
     * Image slots by number: slot 0 is where drawBitmapText loads its glyph strip, and slot 1 is
     * drawn as a centred backdrop by showList and chooseLevel.
     */
    public Image[] images = new Image[60];

    public Font font = null;

    /**
     * Milliseconds of waiting owed to keep frames at the target delay; it goes negative when
     * frames run late and is kept by startFrameTimer and throttleFrame.
     */
    public long frameDebt;

    public long lastFrameTime;

    /**
     * False before startFrameTimer and during frames that throttleFrame marks as late; most
     * drawing methods and paint return early while it is false.
     */
    public boolean running;

    /**
     * Set by repaintNow so that paint copies the buffer only on request.
     */
    public boolean needsRepaint = true;

    /**
     * Pressed flags for key codes 0 to 149; specialKeyDown holds negative codes under their
     * magnitude.
     */
    public boolean[] normalKeyDown = new boolean[150];

    public boolean[] specialKeyDown = new boolean[150];

    /**
     * Degree lookup scaled by 128, indexes 0 to 360, filled by initTables.
     */
    public int[] sinTable = new int[361];

    public int[] cosTable = new int[361];

    public int width;

    public int height;

    public int centerX;

    public int centerY;

    public int quarterWidth;

    public int quarterHeight;

    /**
     * Lines of the current page as filled by wrapText; drawHint shows entry 18.
     */
    public String[] textLines = new String[110];

    public int keyLeft = -3;

    public int keyRight = -4;

    public int keyUp = -1;

    public int altUpKey = 50;

    public int keyDown = -2;

    public int altDownKey = 56;

    public int fireKey = getKeyCode(FIRE);

    public int actionKey = -5;

    public int okKey = -6;

    public int idleDelay = 100;

    /**
     * Milliseconds per frame that showList and chooseLevel pass to throttleFrame.
     */
    public int frameDelay = 100;

    /**
     * Class whose getResourceAsStream loads resources for resourceLength, readResourceEntry and
     * createPaletteImage.
     */
    public Class ownerClass = getClass();

    /**
     * Sixteen RGB triples handed to createPaletteImage by drawBitmapText; setPaletteEntry fills
     * them.
     */
    public byte[] paletteBytes = new byte[48];

    public boolean paused = false;

    private static long[] crcTable = new long[256];

    private boolean crcTableReady = false;

    public String resourcePath;

    public String[] entryNames;

    public int[] entrySizes;

    public int[] entryOffsets;

    public int red;

    public int green;

    public int blue;

    /**
     * Number of drawHint calls the hint keeps rising before it slides back; a slideOffset of -1
     * means hidden.
     */
    public int slideLimit = 30;

    public int slideOffset = -1;

    public boolean helpVisible = false;

    /**
     * Declared before the queue arrays because their initialisers read it, and Java runs field
     * initialisers in order.
     */
    public int queueCapacity = 80;

    public int queueCount = 0;

    /**
     * When true, queueText records strings for paint instead of drawing them into the buffer;
     * setSize turns it on.
     */
    public boolean deferText = false;

    public String[] queuedTexts = new String[queueCapacity];

    public int[] queuedAnchors = new int[queueCapacity];

    public int[] queuedColors = new int[queueCapacity];

    public int[] queuedX = new int[queueCapacity];

    public int[] queuedY = new int[queueCapacity];

    public int[] queuedShadow = new int[queueCapacity];

    public int[] queuedClipX = new int[queueCapacity];

    public int[] queuedClipY = new int[queueCapacity];

    public int[] queuedClipW = new int[queueCapacity];

    public int[] queuedClipH = new int[queueCapacity];

    public Font[] queuedFonts = new Font[queueCapacity];

    /**
     * Block size of readBuffer, also used in readByte's index arithmetic.
     */
    public int bufferSize = 1024;

    public InputStream resourceStream;

    public byte[] readBuffer = null;

    // numero di pagine del libro
    public int pageCount = 0;

    // pagina corrente del libro
    public int currentPage = 1;

    public int lineCount;

    public int blinkTick = 0;

    public String pageExtension = ".txt";

    /**
     * Page files are named pagePrefix + number + pageExtension, for example /dat/l3.txt.
     */
    public String pagePrefix = "/dat/l";

    /**
     * Set by readLine when readByte returns -1 or 0; wrapText stops on it.
     */
    public boolean endOfText = false;

    /**
     * Reader state for readByte: readPos counts bytes handed out, bytesLoaded counts bytes read
     * from the stream and bufferBase places the current block; openPage and closePage reset all
     * three.
     */
    public int readPos = 0;

    public int totalBytes = 0;

    public int bytesLoaded = 0;

    public int bufferBase = 0;

    /**
     * Per-slot priority: startSound refuses to interrupt a current sound whose priority is higher.
     */
    public int[] soundPriority = new int[10];

    public InputStream[] soundStreams = new InputStream[10];

    public VolumeControl[] soundVolumes = new VolumeControl[10];

    public Player[] soundPlayers = new Player[10];

    public int soundVolume = 50;

    /**
     * Slot treated as the playing sound; 0 means no current sound.
     */
    public int currentSound = 0;

    public RecordStore recordStore;

    /**
     * Skipped while running is false, so a frame that throttleFrame marked as late never reaches
     * the screen. serviceRepaints blocks until the requested paint has run, so the buffer is not
     * redrawn while it is being copied.
     */
    public void repaintNow() {

        if (!running)
            return;

        needsRepaint = true;

        super.repaint(0, 0, width, height);
        super.serviceRepaints();
    }

    public void resetClip() {
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Dims the frame under a pause box by drawing black over every other row.
     */
    public void dimScreen() {

        if (!running)
            return;

        // The clip is reset first so the stripes cover the whole screen, whatever clip the caller
        // left.
        resetClip();
        graphics.setColor(0);

        for (int y = 0; y < height; y += 2) {
            graphics.drawLine(0, y, width, y);
        }
    }

    /**
     * metodi chiamati direttamente dal SO
     */
    public void showNotify() {
        // FICARE QUA SOLO CODICE FONDAMENTALE!!

    }

    /**
     * Runs when the canvas leaves the screen; it sets paused and stops the playing sound.
     */
    public void hideNotify() {
        // porta in background l'app, il browser, ecc...

        paused = true;

        stopAllSounds();
    }

    /**
     * Copies the buffer only when repaintNow asked for it; a repaint the system triggers on its
     * own finds needsRepaint false and draws nothing. Queued text goes onto the screen Graphics
     * after the buffer, so it is not kept in the buffer, and queueCount is reset so the next frame
     * starts with an empty queue.
     */
    public void paint(Graphics g) {

        if (!running)
            return;

        if (needsRepaint) {
            needsRepaint = false;

            // disegna il buffer
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // disegna eventuali testi posticipati
            if (deferText) {
                drawQueuedText(g);
            }

            queueCount = 0;

        }
    }

    /**
     * Must run before any drawing, since it creates the buffer and the graphics that the draw
     * methods and setFont use; a second call replaces the old buffer. For a 176 by 208 screen,
     * centerX is 88, centerY 104, quarterWidth 44 and quarterHeight 52.
     */
    public void setSize(int width, int height) {

        this.width = width;
        this.height = height;

        // From here on queueText queues strings for paint rather than drawing them into the
        // buffer.
        deferText = true;

        buffer = null;
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();

        setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        random.setSeed(System.currentTimeMillis());

        centerX = width >> 1;
        centerY = height >> 1;
        quarterWidth = centerX >> 1;
        quarterHeight = centerY >> 1;


        needsRepaint = true;

        initTables();

        // su alcuni cellulari fare return da s.softkey non funziona... teniamo
        // azione per qualcos'altro
        if (actionKey == fireKey)
            actionKey = KEY_NUM5;

    }

    /**
     * metodi utilizzati per disegnare roba;
     */

    public void loadImage(int f, String s) {
        // The name is lower-cased and given ".png"; if the image cannot be loaded the slot keeps
        // its old value and only a message is printed.
        try {
            images[f] = Image.createImage(s.toLowerCase() + ".png");
        } catch (IOException e) {
            System.out.println("Errore LoadBob (" + f + ")");
        }
    }

    /**
     * Sets 17 key angles 22 or 23 degrees apart, then fills each gap by linear interpolation.
     * Values are scaled by 128: sinTable is 128 at 0 degrees and 0 at 90, while cosTable is 0 at 0
     * and 128 at 90, the same curve shifted by 90 degrees. sin and cos return these values as they
     * stand, and callers shift or divide them to get pixels.
     */
    public void initTables() {
        // costruisco le tabelle seno e coseno;
        sinTable[0] = 128;
        sinTable[22] = 117;
        sinTable[45] = 89;
        sinTable[68] = 47;
        sinTable[90] = 0;
        sinTable[112] = -47;
        sinTable[135] = -89;
        sinTable[158] = -117;
        sinTable[180] = -128;
        sinTable[202] = -117;
        sinTable[225] = -89;
        sinTable[248] = -47;
        sinTable[270] = 0;
        sinTable[292] = 47;
        sinTable[315] = 89;
        sinTable[338] = 117;
        sinTable[360] = 128;

        cosTable[0] = 0;
        cosTable[22] = 47;
        cosTable[45] = 89;
        cosTable[68] = 117;
        cosTable[90] = 128;
        cosTable[112] = 117;
        cosTable[135] = 89;
        cosTable[158] = 47;
        cosTable[180] = 0;
        cosTable[202] = -47;
        cosTable[225] = -89;
        cosTable[248] = -117;
        cosTable[270] = -128;
        cosTable[292] = -117;
        cosTable[315] = -89;
        cosTable[338] = -47;
        cosTable[360] = 0;

        fillTableRange(0, 22);
        fillTableRange(22, 45);
        fillTableRange(45, 68);
        fillTableRange(68, 90);
        fillTableRange(90, 112);
        fillTableRange(112, 135);
        fillTableRange(135, 158);
        fillTableRange(158, 180);
        fillTableRange(180, 202);
        fillTableRange(202, 225);
        fillTableRange(225, 248);
        fillTableRange(248, 270);
        fillTableRange(270, 292);
        fillTableRange(292, 315);
        fillTableRange(315, 338);
        fillTableRange(338, 360);
    }

    /**
     * Reads both end values first, so the key angles must already be set; only the entries
     * strictly between s and e change. Example: from 0 (128) to 22 (117), index 11 gets 128 + (-11
     * * 11) / 22 = 128 - 5 = 123, since Java division truncates toward zero.
     */
    public void fillTableRange(int s, int e) {
        int i;
        int ss = 0, se = 0, cs = 0, ce = 0;
        int ri = e - s;

        ss = sinTable[s];
        se = sinTable[e];
        cs = cosTable[s];
        ce = cosTable[e];

        for (i = s + 1; i < e; i++) {
            sinTable[i] = ss + ((se - ss) * (i - s)) / ri;
            cosTable[i] = cs + ((ce - cs) * (i - s)) / ri;
        }
    }

    /**
     * Keeps the font field in step with graphics, because textWidth, fontHeight and queueText read
     * the field rather than the Graphics.
     */
    public void setFont(int face, int style, int size) {
        font = Font.getFont(face, style, size);
        graphics.setFont(font);
    }

    /**
     * Five rows from 1 to 9 pixels wide centred on x. With up set, the tip is at y - 2 and the
     * widest row at y + 2; otherwise it is mirrored.
     */
    public void drawVerticalArrow(int x, int y, boolean up) {

        if (!running)
            return;

        if (up) {

            graphics.drawLine(x, y - 2, x, y - 2);

            graphics.drawLine(x - 1, y - 1, x + 1, y - 1);

            graphics.drawLine(x - 2, y, x + 2, y);

            graphics.drawLine(x - 3, y + 1, x + 3, y + 1);

            graphics.drawLine(x - 4, y + 2, x + 4, y + 2);

        } else {

            graphics.drawLine(x, y + 2, x, y + 2);

            graphics.drawLine(x - 1, y + 1, x + 1, y + 1);

            graphics.drawLine(x - 2, y, x + 2, y);

            graphics.drawLine(x - 3, y - 1, x + 3, y - 1);

            graphics.drawLine(x - 4, y - 2, x + 4, y - 2);
        }
    }

    /**
     * The same shape turned sideways: with left set, the tip is at x - 2 and the widest column at
     * x + 2.
     */
    public void drawHorizontalArrow(int x, int y, boolean left) {

        if (!running)
            return;

        if (left) {
            graphics.drawLine(x - 2, y, x - 2, y);
            graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
            graphics.drawLine(x, y - 2, x, y + 2);
            graphics.drawLine(x + 1, y - 3, x + 1, y + 3);
            graphics.drawLine(x + 2, y - 4, x + 2, y + 4);
        } else {
            graphics.drawLine(x + 2, y, x + 2, y);
            graphics.drawLine(x + 1, y - 1, x + 1, y + 1);
            graphics.drawLine(x, y - 2, x, y + 2);
            graphics.drawLine(x - 1, y - 3, x - 1, y + 3);
            graphics.drawLine(x - 2, y - 4, x - 2, y + 4);
        }
    }

    // metodi per modificare la palette dei bitmap

    public Image loadPaletteImage(int f, String s, byte[] p) {
        // The slot receives null when the image cannot be built, replacing any earlier image
        // there.
        images[f] = createPaletteImage(s, p);
        return images[f];
    }

    /**
     * Builds a PNG whose palette colours are replaced from p: it reads the raw file bytes, finds
     * the PLTE chunk, overwrites its colour triples, rewrites the chunk CRC and decodes the
     * result. The bytes come from the file's own resource or, when that is missing, from an entry
     * of the packed resource described by entryNames.
     */
    public Image createPaletteImage(String s, byte[] p) {
        byte[] data;
        int size;

        // openResource also allocates readBuffer and leaves resourceStream open, so it must not
        // run while a page is being read.
        if (!openResource(s)) {
            data = this.readResourceEntry(s);
            if (data == null)
                return null;
            size = data.length;
        } else {
            // openResource only tested that the file is there, under its lower-case name
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            // legge i dati della immagine
            size = this.resourceLength(s.toLowerCase());

            if (size == -1)
                return null;

            // A second stream reads exactly the number of bytes counted by the full pass in
            // resourceLength.
            DataInputStream in = new DataInputStream(ownerClass.getResourceAsStream(s.toLowerCase()));

            data = new byte[size];

            try {
                in.readFully(data);
                in.close();
            } catch (Exception ex) {
                try {
                    in.close();
                } catch (Exception e2) {

                }
                System.out.println("Error Creating Image:");
                System.out.println(ex.getMessage());
                return null;
            }
        }

        // found counts the matched letters of "PLTE" and restarts at zero on each position, so the
        // scan ends only when all four match in a row.
        int found = 0;
        int pos = 0;
        int ncol = 0;

        // CONTROLLO PALETTE E SOSTITUZIONE

        for (pos = 0; pos < data.length && found < 4; pos++) {
            found = 0;
            // The two bytes before the current position are the low half of a PNG chunk's 4-byte
            // big-endian length, and dividing by 3 gives the colour count. Only the position where
            // 'P' is tried updates ncol, because the inner steps move pos without recomputing it.
            // Example: a 16-colour palette has length 48, bytes 0x00 0x30, so ncol is 16.
            if (pos > 1) {
                int b = data[pos - 1] & 0xff;
                int a = data[pos - 2] & 0xff;
                ncol = ((a << 8) + b) / 3;
            }

            if (data[pos] == 'P') {
                found++;
                pos++;

                if (data[pos] == 'L') {
                    found++;
                    pos++;

                    if (data[pos] == 'T') {
                        found++;
                        pos++;

                        if (data[pos] == 'E') {
                            found++;
                        }
                    }
                }
            }
        }

        // After a full match pos sits on 'E', and the loop's own pos++ runs before the test ends
        // it, so jj is the first palette byte and jj - 4 is the 'P'.
        int jj = pos;

        if (found < 4) {
            System.out.println("Error, file " + s + " doesn't contain a palette!");
        } else {
            // Copies at most ncol triples and at most p.length / 3 of them; with the 48-byte
            // paletteBytes that is up to 16 colours, and any further colours keep their file
            // values.
            for (int k = 0; k < p.length && k / 3 < ncol; k = k + 3) {

                data[pos] = p[k];
                pos++;
                data[pos] = p[k + 1];
                pos++;
                data[pos] = p[k + 2];
                pos++;
            }
        }

        // A PNG chunk CRC covers the chunk type and its data, so the range runs from the 'P' to
        // just after the last triple, and the four big-endian CRC bytes go right after the data.
        // Example: ncol 16 covers 4 + 48 bytes.
        long crc = computeCrc(data, jj - 4, (jj + ncol * 3));
        pos = jj + (ncol * 3);
        data[pos] = (byte) ((crc & 0xff000000) >> 24);
        data[pos + 1] = (byte) ((crc & 0x00ff0000) >> 16);
        data[pos + 2] = (byte) ((crc & 0x0000ff00) >> 8);
        data[pos + 3] = (byte) (crc & 0x000000ff);

        Image img;
        try {
            // size equals data.length in both branches, so the whole edited file is decoded.
            img = Image.createImage(data, 0, size);
        } catch (Exception e) {
            return null;
        }
        System.gc();
        return img;
    }

    /**
     * Standard CRC-32: start with all 32 bits set, run bytes off1 up to but not including off2
     * through the table, then invert; the result fits in the low 32 bits of the long.
     */
    private long computeCrc(byte[] b, int off1, int off2) {
        return updateCrc(0xffffffffL, b, off1, off2) ^ 0xffffffffL;
    }

    private long updateCrc(long crc, byte[] b, int off1, int off2) {
        long c = crc;
        int n;

        if (!crcTableReady)
            initCrcTable();

        for (n = off1; n < off2; n++) {
            // One table lookup per byte, chosen by the low byte of the running value XOR the data
            // byte; the mask removes the sign extension of b[n], and c stays non-negative so >> 8
            // shifts in zero bits.
            c = crcTable[(int) ((c ^ b[n]) & 0xffL)] ^ (c >> 8);
        }
        return c;
    }

    /**
     * Fills the 256-entry table for the reflected CRC-32 polynomial with eight shift steps per
     * byte value. The table is static but the ready flag belongs to the instance, so each new
     * canvas rebuilds it on first use.
     */
    private void initCrcTable() {
        long c;
        int n, k;

        for (n = 0; n < 256; n++) {
            c = n;
            for (k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            crcTable[n] = c;
        }
        crcTableReady = true;
    }

    /**
     * Counts bytes by reading the whole resource in 4 KB chunks. A missing resource, or any read
     * error, ends in the catch and yields -1; an empty resource yields 0.
     */
    public int resourceLength(String s) {

        // apre in lettura il file jar
        DataInputStream in = new DataInputStream(ownerClass.getResourceAsStream(s));

        int totalLength = 0;

        byte[] o = new byte[4096];

        try {
            // fa un ciclo di letture fino alla fine del file
            int bl = 0;
            while ((bl = in.read(o)) > 0) {
                totalLength += bl;
            }
            in.close();
            in = null;
        } catch (Exception ex) {
            try {
                in.close();
            } catch (Exception e2) {

            }
            // ritorna -1 in caso di file non trovato
            return -1;
        }

        return totalLength;
    }

    /**
     * Looks up the file name after the last '/' in entryNames; entrySizes and entryOffsets are
     * parallel arrays giving its length and its position inside the resource at resourcePath. When
     * a name repeats the last match wins, and an absent name returns null.
     */
    public byte[] readResourceEntry(String s) {
        String refname;
        int id = -1;

        refname = s.substring(s.lastIndexOf('/') + 1);

        for (int i = 0; i < entryNames.length; i++) {
            if (entryNames[i].equals(refname)) {
                id = i;
            }
        }

        if (id < 0)
            return null;

        byte[] b = new byte[entrySizes[id]];

        DataInputStream in = new DataInputStream(ownerClass.getResourceAsStream(resourcePath));

        int offset = 0;
        int len = b.length;

        try {
            // skip may pass over fewer bytes than asked; readFully reads up to the entry
            in.readFully(new byte[entryOffsets[id]]);

            int bytesRead = 0;

            // read may return fewer bytes than asked, so offset moves forward until one call
            // delivers the rest.
            while ((bytesRead = in.read(b, offset, len)) != len) {
                offset += bytesRead;
                len -= bytesRead;
            }
            in.close();
        } catch (Exception ex) {
            try {
                in.close();
            } catch (Exception e2) {

            }
        }

        return b;
    }

    // metodi per caricare immagini da disco o da memoria
    public boolean openResource(String s) {
        // reset
        readBuffer = null;
        // Replaces resourceStream and readBuffer, which openPage and readByte also use; a true
        // result leaves the new stream open for the caller.
        resourceStream = null;

        System.gc();

        // inizializza
        readBuffer = new byte[bufferSize];

        resourceStream = this.getClass().getResourceAsStream(s.toLowerCase());

        if (resourceStream != null) {
            return true;
        }

        return false;
    }

    /**
     * metodi utilizzati per disegnare immagini a schermo;
     */

    public int getImageHeight(int im) {
        // An empty slot throws a NullPointerException.
        return images[im].getHeight();
    }

    public int getImageWidth(int im) {
        return images[im].getWidth();
    }

    /**
     * Any exception, such as an empty slot or an index past 59, is swallowed, so a missing image
     * just draws nothing.
     */
    public void drawImage(int im, int x, int y, int anchor) {

        if (!running)
            return;

        try {
            graphics.drawImage(images[im], x, y, anchor);
        } catch (Exception e) {
        }

    }

    // METODI PER I TESTI

    public void queueText(int shd, int x, int y, String s, int anchor) {
        // Without deferred text the string goes straight into the buffer in the current colour and
        // font, and shd is ignored. With it, the string is stored with the colour, clip and font
        // of this moment, because paint draws it later, when those may have changed.
        if (!deferText) {
            if (!running)
                return;
            graphics.drawString(s, x, y, anchor);
            return;
        }

        // Entries with y at or below the bottom edge, or 15 or more pixels above the top, are
        // dropped. Once the queue is full the count stays at capacity - 1, so each further entry
        // overwrites the last slot.
        if (y < height && y > -15) {
            queuedShadow[queueCount] = shd;
            queuedX[queueCount] = x;
            queuedY[queueCount] = y;
            queuedTexts[queueCount] = s;
            queuedAnchors[queueCount] = anchor;
            queuedColors[queueCount] = graphics.getColor();
            queuedClipX[queueCount] = graphics.getClipX();
            queuedClipY[queueCount] = graphics.getClipY();
            queuedClipW[queueCount] = graphics.getClipWidth();
            queuedClipH[queueCount] = graphics.getClipHeight();
            queuedFonts[queueCount] = font;
            queueCount++;

            if (queueCount >= queueCapacity)
                queueCount = queueCapacity - 1;
        }
    }

    /**
     * Draws entries in queue order, so later ones land on top; a shadow value of 1 adds a black
     * copy one pixel down and right first. The clip is reset afterwards because each entry set its
     * own.
     */
    public void drawQueuedText(Graphics g) {
        for (int i = 0; i < queueCount; i++) {
            g.setFont(queuedFonts[i]);
            g.setClip(queuedClipX[i], queuedClipY[i], queuedClipW[i], queuedClipH[i]);

            if (queuedShadow[i] == 1) {
                g.setColor(0);
                g.drawString(queuedTexts[i], queuedX[i] + 1, queuedY[i] + 1, queuedAnchors[i]);
            }

            g.setColor(queuedColors[i]);
            g.drawString(queuedTexts[i], queuedX[i], queuedY[i], queuedAnchors[i]);
        }

        g.setClip(0, 0, width, height);
    }

    /**
     * Draws text with the 5 by 5 glyph strip in images[0], recoloured to the current graphics
     * colour. The strip is rebuilt only when darkMode is set or the slot is empty, so a colour
     * change takes effect only with darkMode.
     */
    public void drawBitmapText(int x, int y, String text, int just, boolean darkMode) {

        if (darkMode | images[0] == null) {
            int tmpColore = graphics.getColor();

            // Splits the packed 0xRRGGBB colour into its bytes, which replace the first palette
            // entry; the other 15 entries are whatever setPaletteEntry stored.
            int r = tmpColore >> 8 >> 8;
            int tmpG = tmpColore - (r << 8 << 8);
            int g = tmpG >> 8;
            int b = tmpG - (g << 8);

            paletteBytes[0] = (byte) r;
            paletteBytes[1] = (byte) g;
            paletteBytes[2] = (byte) b;

            loadPaletteImage(0, "/pics/font.png", paletteBytes);
        }

        // Upper-casing first lets lower-case letters use the capital glyphs.
        String txt = text.toUpperCase();
        int sy = 0;
        int ini = 0;
        final int X_WIDTH = 5;
        // The caller's clip is saved so each glyph can narrow it to its own cell, and it is
        // restored at the end.
        int[] rect = new int[4];
        rect[0] = graphics.getClipX();
        rect[1] = graphics.getClipY();
        rect[2] = graphics.getClipWidth();
        rect[3] = graphics.getClipHeight();

        for (int ii = 0; ii < txt.length(); ii++) {

            char ch = txt.charAt(ii);

            sy = 0;

            // sistema i caratteri accentati "creando" quello che ci serve!

            // trasforma i caratteri accentati
            if (ch >= '!' && ch <= ']') { // per A-Z

                // Glyphs are stacked vertically from code 32 in 5-pixel rows, and the strip is
                // drawn shifted up by the row. Example: 'A' (65) gives (65 - 32) * 5 = 165, so sy
                // is -165.
                sy = (ch - 32) * 5;
                sy = -(sy);

            } else if ((ch >= '\u00c0' && ch <= '\u00c6') || ch == '\u00e0' || ch == '\u00e1') {

                // Accented letters reuse the base letter's row: -165 is the 'A' row, and likewise
                // -175 is 'C', -185 'E', -205 'I', -230 'N', -235 'O', -265 'U' and -285 'Y'.
                sy = -165;

            } else if (ch == '\u00c7') {

                sy = -175;

            } else if ((ch >= '\u00c8' && ch <= '\u00cb') || ch == '\u00e8' || ch == '\u00e9') {

                sy = -185;

            } else if ((ch >= '\u00cc' && ch <= '\u00cf') || ch == '\u00ed') { // I

                sy = -205;

            } else if (ch == '\u00d1') { // N MAIUSC.

                sy = -230;

            } else if ((ch >= '\u00d2' && ch <= '\u00d8') || ch == '\u00d0') { //  O

                sy = -235;

            } else if ((ch >= '\u00d9' && ch <= '\u00dc') || ch == '\u00fa' || ch == '\u00fb') { //  U

                sy = -265;

            } else if (ch == '\u00dd' || ch == '\u0178') { // Y

                sy = -285;
            }

            // Characters with no glyph, such as a space, leave sy at 0 and draw nothing, but still
            // take their 5-pixel slot because positions come from ii.
            if (sy != 0) {

                // A negative just starts the text at x, 0 centres it on x and a positive value
                // ends it at x. Example: for 4 characters, centred text starts 0 - (20 >> 1) = 10
                // pixels left of x, and right-aligned text starts 20 pixels left.
                if (just < 0) {
                    ini = ii * X_WIDTH;
                }

                if (just == 0) {
                    ini = ii * X_WIDTH - ((txt.length() * X_WIDTH) >> 1);
                }

                if (just > 0) {
                    ini = -((txt.length() - ii) * X_WIDTH);
                }

                graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                graphics.clipRect(x + ini, y, X_WIDTH, X_WIDTH);

                graphics.drawImage(images[0], x + ini, y + sy, Graphics.TOP | Graphics.LEFT);

            }
        }

        graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Slides the string in textLines[18] up from the bottom in a black box and back down. While
     * helpVisible is set, each call raises slideOffset by one until it reaches slideLimit, which
     * clears the flag; later calls lower it until it reaches -1, where drawing stops. The box
     * rises at most 7 pixels because the offset is capped with min, and pixProxToPad lifts it
     * further from the bottom edge.
     */
    public void drawHint(int pixProxToPad) {

        if (!running)
            return;

        if (helpVisible)
            slideOffset++;

        if (slideOffset < 0)
            return;

        if (!helpVisible)
            slideOffset--;

        if (slideOffset >= slideLimit) {
            helpVisible = false;
        }

        this.graphics.setColor(0, 0, 0);
        // The width is 5 pixels per character plus 3, matching the glyph width of drawBitmapText.
        this.drawPrimitive(FILL_RECT, 0, height - pixProxToPad - 2 - min(slideOffset, 7), 3 + (this
                .textLines[18].length() * 5), 18);

        this.graphics.setColor(255, 255, 255);
        this.drawBitmapText(2, height - pixProxToPad - (min(slideOffset, 7)), this.textLines[18], -1, false);

    }

    /**
     * Draws one of five 15 by 10 pixel patterns chosen by f, with a grey copy offset by spostPix
     * behind it when spostPix is not 0; any other f draws only that copy. The caller's colour is
     * restored at the end.
     */
    public void drawFlag(int f, int x, int y, int spostPix) {

        if (!running)
            return;

        int Tcolore = this.graphics.getColor();

        if (spostPix != 0) {
            this.graphics.setColor(100, 100, 100);
            this.drawPrimitive(FILL_RECT, x + spostPix, y + spostPix, 15, 10);
        }

        if (f == 1) {

            this.graphics.setColor(0, 0, 190);
            this.drawPrimitive(FILL_RECT, x, y, 15, 10);

            this.graphics.setColor(230, 230, 230);
            // DRAW_LINE takes its last two values as the end point, not as a size.
            this.drawPrimitive(DRAW_LINE, x + 1, y, x + 15, y + 9);
            this.drawPrimitive(DRAW_LINE, x + 14, y, x, y + 9);

            this.graphics.setColor(190, 0, 0);
            this.drawPrimitive(FILL_RECT, x + 7, y, 2, 10);
            this.drawPrimitive(FILL_RECT, x, y + 4, 15, 2);

        } else if (f == 2) {

            this.graphics.setColor(0, 190, 0);
            this.drawPrimitive(FILL_RECT, x, y, 5, 10);

            this.graphics.setColor(230, 230, 230);
            this.drawPrimitive(FILL_RECT, x + 5, y, 5, 10);

            this.graphics.setColor(255, 0, 0);
            this.drawPrimitive(FILL_RECT, x + 10, y, 5, 10);

        } else if (f == 3) {

            this.graphics.setColor(0, 0, 230);
            this.drawPrimitive(FILL_RECT, x, y, 5, 10);

            this.graphics.setColor(230, 230, 230);
            this.drawPrimitive(FILL_RECT, x + 5, y, 5, 10);

            this.graphics.setColor(190, 0, 0);
            this.drawPrimitive(FILL_RECT, x + 10, y, 5, 10);

        } else if (f == 4) {

            this.graphics.setColor(0, 0, 0);
            this.drawPrimitive(FILL_RECT, x, y, 15, 3);

            this.graphics.setColor(190, 0, 0);
            this.drawPrimitive(FILL_RECT, x, y + 3, 15, 4);

            this.graphics.setColor(190, 190, 0);
            this.drawPrimitive(FILL_RECT, x, y + 7, 15, 3);

        } else if (f == 5) {

            this.graphics.setColor(190, 0, 0);
            this.drawPrimitive(FILL_RECT, x, y, 15, 3);

            this.graphics.setColor(230, 230, 0);
            this.drawPrimitive(FILL_RECT, x, y + 3, 15, 4);

            this.graphics.setColor(190, 0, 0);
            this.drawPrimitive(FILL_RECT, x, y + 7, 15, 3);

        }

        this.graphics.setColor(Tcolore);
    }

    /**
     * A prim other than DRAW_RRECT or FILL_RRECT draws nothing.
     */
    public void roundRectOp(int prim, int x, int y, int w, int h, int arcw, int arch) {
        if (!running)
            return;

        if (prim == DRAW_RRECT) {
            graphics.drawRoundRect(x, y, w, h, arcw, arch);
        }

        if (prim == FILL_RRECT) {
            graphics.fillRoundRect(x, y, w, h, arcw, arch);
        }
    }

    /**
     * A prim other than the four handled draws nothing. DRAW_LINE reads w and h as the end point
     * and MOVE_LINE as an offset from x, y: drawPrimitive(MOVE_LINE, 10, 10, 5, 0) draws from (10,
     * 10) to (15, 10).
     */
    public void drawPrimitive(int prim, int x, int y, int w, int h) {

        if (!running)
            return;
        if (prim == DRAW_LINE) {
            graphics.drawLine(x, y, w, h);
        }

        if (prim == DRAW_RECT) {
            graphics.drawRect(x, y, w, h);
        }

        if (prim == FILL_RECT) {
            graphics.fillRect(x, y, w, h);
        }

        if (prim == MOVE_LINE) {
            graphics.drawLine(x, y, x + w, y + h);
        }
    }

    /**
     * metodi che gestiscono il tempo di gioco e la velocità di aggiornamento schermo;
     */

    public void startFrameTimer() {
        // Call before a loop that uses throttleFrame: it resets the time base and the debt and
        // turns drawing back on.
        lastFrameTime = System.currentTimeMillis();
        frameDebt = 0;
        running = true;
    }

    /**
     * Keeps a running balance of time owed: each call adds delay and subtracts the real time since
     * the last call. A positive balance is spent in a busy wait, while a balance at or below zero
     * clears running so the next frame skips drawing and painting. Example with delay 100: a 60 ms
     * frame leaves 40 ms to wait; a 250 ms frame leaves -150, and the next frame is skipped.
     */
    public void throttleFrame(int delay) {
        long thisFrameTime = System.currentTimeMillis();
        long actualFrameTime = thisFrameTime - lastFrameTime;
        frameDebt = frameDebt + delay - actualFrameTime;

        if (frameDebt > 0) {
            // The wait happens only after a drawn frame; after a skipped frame the positive
            // balance is kept and drawing resumes at once.
            if (running) {
                long st = thisFrameTime;
                long now = 0;
                while (frameDebt - now > 0) {
                    now = System.currentTimeMillis() - st;
                }
                frameDebt = frameDebt - now;
            }
            running = true;
        } else {
            running = false;
            // When more than eight frames behind, for example below -800 with delay 100, the
            // balance is dropped and drawing resumes, so a long stall does not cause a long run of
            // skipped frames.
            if (frameDebt < -(delay << 3)) {
                running = true;
                frameDebt = 0;
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Scales the magnitude of a random int into the range 0 to val. Example: val 10 and n
     * 1073741823 give 10 * 1073741823 / 2147483647 = 4. The product is a long, so it cannot
     * overflow for any int val.
     */
    public int getRnd(int val) {
        long I = 2147483647L;
        long n;

        n = random.nextInt();
        if (n < 0)
            n = -n;

        n = val * n / I;

        return (int) n;
    }

    public int min(int n1, int n2) {
        if (n1 > n2)
            return n2;
        return n1;
    }

    /**
     * Unlike %, it gives a result from 0 to n2 - 1 for a positive n2 even when n1 is negative:
     * mod(-30, 360) first gets -30, then adds 360 to give 330. A zero divisor returns 0 instead of
     * throwing.
     */
    public int mod(int n1, int n2) {
        if (n2 == 0)
            return 0;

        int m = n1 - ((n1 / n2) * n2);

        if (m < 0) {
            m = n2 + m;
        }

        return m;
    }

    public int abs(int i) {
        if (i > 0)
            return i;
        return -i;
    }

    public int sign(int i) {
        if (i > 0)
            return 1;
        if (i < 0)
            return -1;

        return 0;
    }

    /**
     * Brings deg into 0 to 360 before the lookup; 360 itself is kept, since the table has 361
     * entries. Example: sin(-30) reads sinTable[330] and sin(400) reads sinTable[40].
     */
    public int sin(int deg) {
        if (deg > 360) {
            deg = deg % 360;
        } else if (deg < 0) {
            deg = mod(deg, 360);
        }

        return sinTable[deg];
    }

    public int cos(int deg) {
        if (deg > 360) {
            deg = deg % 360;
        } else if (deg < 0) {
            deg = mod(deg, 360);
        }

        return cosTable[deg];
    }

    /**
     * Reads the lower-cased resource to its end to count its bytes, then closes it. Returns 0 for
     * a missing or empty resource or a read error, which openPage treats as no page; it also
     * replaces resourceStream and readBuffer, the reader's shared state.
     */
    public int countResourceBytes(String s) {

        readBuffer = null;
        resourceStream = null;

        System.gc();

        // inizializza
        readBuffer = new byte[bufferSize];

        resourceStream = this.getClass().getResourceAsStream(s.toLowerCase());

        if (resourceStream == null)
            return 0;

        int totalBytes = 0;
        int bytesRead = -2;

        try {

            // Stops at end of stream or at a read that returns no bytes.
            while (bytesRead != -1 & bytesRead != 0) {
                if ((bytesRead = resourceStream.read(readBuffer)) != -1) {
                    totalBytes += bytesRead;
                }
            }

            resourceStream.close();
        } catch (IOException ex) {
            resourceStream = null;
            return 0;
        }

        return totalBytes;
    }

    /**
     * Returns field f, counted from 1, of a string split on c; the last field runs to the end of
     * the string. Example: "Castle#3" with '#' gives "Castle" for f 1 and "3" for f 2. An f of -1
     * returns the whole string, and an f beyond the field count returns "".
     */
    public String pickField(String s, int f, char c) {
        int f2 = 0;
        int mark = 0;

        if (f == -1)
            return s;

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c | i == (s.length() - 1)) {
                f2++;

                if (f == f2) {
                    if (i == (s.length() - 1)) {
                        return s.substring(mark, i + 1);
                    } else {
                        return s.substring(mark, i);

                    }
                }

                mark = i + 1;
            }
        }

        // se f è più alto del numero di campi totali -> ritorna stringa vuota
        return "";
    }

    /**
     * Measures with the font field, so it follows setFont; it returns 0 if no font is set yet.
     */
    public int textWidth(String s) {
        // ritorna il numero di pixel che occuperà la stringa a schermo con quel font
        try {
            return font.stringWidth(s);
        } catch (Exception e) {
            System.out.println("Errore: " + e.toString());
            return 0;
        }
    }

    public int fontHeight() {
        return font.getHeight();
    }

    /**
     * Runs its own loop until the list has scrolled past or fire is pressed. txtAll is a resource
     * path: wrapText reads it into a local list of up to 100 lines, wrapped at width - 4, and sets
     * lineCount. Lines rise one pixel per frame and 13 pixels per line, starting below the visible
     * band because firstItem starts negative.
     */
    public void showList(String txtAll, int align) {

        boolean escape = false;

        String[] list = new String[100];

        startFrameTimer();

        wrapText(txtAll, -1, -1, list, 0, width - 4);

        // Computed with the font in use on entry, before the setFont below changes it. Example:
        // height 208 and a 13-pixel font give -16 + 3 = -13.
        int firstItem = -(height / font.getHeight()) + 3;
        int pixelScroll = 0;
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        helpVisible = true;

        // finchè non ho premuto esci
        while (escape == false) {

            // disegna lo sfondo
            drawImage(1, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

            // Number of rows in the band, at least 3: height 208 gives 168 / 13 = 12.
            int numItemParz = (height - 40) / 13;
            if (numItemParz < 3) {
                numItemParz = 3;
            }

            // Text is clipped to a band from y 26 to 16 pixels above the bottom, and queueText
            // stores this clip with each line.
            this.graphics.setClip(0, 26, width, height - 42);

            int ind = 0;

            this.graphics.setColor(255, 255, 255);

            // mostra i valori in elenco, centrati
            for (int i = firstItem; i < firstItem + numItemParz + 2; i++) {
                ind++;
                if (i >= 0 & i < lineCount) {
                    if (align == 1) {
                        // Row ind sits at 6 + 13 * ind - pixelScroll, so each line moves up as
                        // pixelScroll grows.
                        queueText(0, 2, -4 + 10 + ((ind) * 13) - pixelScroll, list[i], Graphics.TOP | Graphics.LEFT);
                    } else {
                        queueText(0, centerX, -4 + 10 + ((ind) * 13) - pixelScroll, list[i], Graphics.TOP
                                | Graphics.HCENTER);
                    }
                }
            }

            pixelScroll++;

            // After 13 pixels the list shifts one line and the pixel offset restarts; the loop
            // ends when firstItem reaches lineCount - numItemParz + 2, for example 20 when there
            // are 30 lines and 12 rows.
            if (pixelScroll > 13) {
                pixelScroll = 0;
                firstItem++;
                if (firstItem >= lineCount - numItemParz + 2) {
                    escape = true;
                }
            }

            // se freccia destra
            if (isRightPressed()) {
                // Right jumps one line ahead and left one line back, and the key is cleared so one
                // press moves one line.
                helpVisible = true;
                pixelScroll = 13;
                clearKey(keyRight);
                if (firstItem < lineCount - numItemParz) {
                    firstItem++;
                }

                // se freccia sinistra
            } else if (isLeftPressed()) {
                helpVisible = true;
                pixelScroll = 0;
                clearKey(keyLeft);
                if (firstItem > 0) {
                    firstItem--;
                }

                // se premo esci
            } else if (isFirePressed()) {
                escape = true;
                clearFire();
                resetClip();
            }

            resetClip();

            // helpVisible was set above, so drawHint slides its hint in over the list.
            drawHint(0);

            this.repaintNow();

            throttleFrame(frameDelay);

        }

        resetClip();
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * metodi utilizzati per selezionare livelli da una lista, libro, ecc...
     */
    public int chooseLevel(int level, boolean cycle) {

        // With cycle false it only loads page level into textLines and returns currentPage
        // unchanged. With cycle true it counts the pages, shows them as a ring of flags with the
        // current page's name in the centre, lets left or down and right or up step through them,
        // and on fire loads the chosen page and returns its number.
        if (!cycle) {

            this.wrapText(pagePrefix + String.valueOf(level) + pageExtension, -1, -1, textLines, 0, 1024);
            return currentPage;
        }

        String file;
        boolean exist = true;
        pageCount = 1;

        // Pages are probed as /dat/l1.txt, /dat/l2.txt and so on until one is missing or empty;
        // after the decrement below, pageCount holds the number found.
        while (exist) {
            file = pagePrefix + String.valueOf(pageCount) + pageExtension;

            exist = openPage(file);
            if (exist) {
                closePage();
                pageCount++;

            }
        }

        pageCount--;

        // With no pages it returns 0 without showing anything.
        if (pageCount < 1)
            return pageCount;

        // Indexed from 1 to match page numbers; slot 0 is unused.
        int[] livColoreCurPag = new int[pageCount + 1];
        String[] livNameCurPag = new String[pageCount + 1];

        startFrameTimer();

        running = true;

        boolean escape = false;
        int rot = 0;

        currentPage = level;
        if (currentPage > pageCount) {
            currentPage = 1;

        }

        // Line 0 of each page holds '#'-separated fields: field 1 is the name, and field 2 is an
        // integer passed to drawFlag as its pattern number.
        for (int i = 1; i <= pageCount; i++) {
            livNameCurPag[i] = wrapText(pagePrefix + String.valueOf(i) + pageExtension, 0, 1, textLines, 0, 1024);
            // Integer.parseInt throws a NumberFormatException if field 2 is not a number, and it
            // leaves this method.
            livColoreCurPag[i] = Integer.parseInt(wrapText(pagePrefix + String.valueOf(i) + pageExtension, 0, 2,
                    textLines, 0, 1024));
        }

        int gap = 0;
        int tl = 0;
        int pixAE = 0;
        int totrot = 0;
        int dx = 0;
        int dy = 0;

        while (escape == false) {

            // gap is the smaller screen side and sets the ring radius.
            if (height < width) {
                gap = height;
            } else {
                gap = width;
            }

            blinkTick++;
            if (blinkTick > 10) {
                blinkTick = 0;
            }

            clearScreen();

            drawImage(0, width, centerY, Graphics.VCENTER | Graphics.RIGHT);

            // tl is the target angle that puts the current page at the bottom of the ring.
            // Example: with 4 pages, page 1 gives -90 and page 2 gives 0.
            tl = 360 * (currentPage - 1) / pageCount - 90;

            // rot eases toward tl in steps of 10, then 5, then 1 as the distance closes, so the
            // ring turns over several frames.
            if (abs(rot - tl) > 20) {
                rot = rot - 10 * sign(rot - tl);
            } else if (abs(rot - tl) > 10) {
                rot = rot - 5 * sign(rot - tl);
            } else if (abs(rot - tl) > 0) {
                rot = rot - 1 * sign(rot - tl);
            }

            totrot += 30;
            totrot = mod(totrot, 360);

            // The selected flag wobbles: table values of up to 128 shifted by 6 bits give offsets
            // from -2 to 2, turning 30 degrees per frame.
            dx = sin(totrot) >> 6;
            dy = cos(totrot) >> 6;

            for (int i = 1; i <= pageCount; i++) {

                // For the current page with rot at tl this angle is 90, where sinTable is 0 and
                // cosTable 128, so that flag sits straight below the centre, 128 * gap / 300
                // pixels away, which is 54 pixels for gap 128.
                pixAE = mod(-rot + 360 * (i - 1) / pageCount, 360);

                this.graphics.setColor(140, 140, 140);

                if (i == currentPage) {
                    // The -7 and -3 roughly centre the 15 by 10 flag on its ring point, and the
                    // selected flag's shadow offset swings between 2 and 4 with dx.
                    drawFlag(livColoreCurPag[i], centerX + sin(pixAE) * gap / 300 - 7 + dx, centerY + cos(pixAE) * gap
                             / 300 - 3 + dy, 3 + (dx >> 1));
                } else {
                    drawFlag(livColoreCurPag[i], centerX + sin(pixAE) * gap / 300 - 7, centerY + (cos(pixAE) * gap /
                            300) - 3, 3);
                }
            }

            this.graphics.setColor(250, 250, 250);

            setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

            drawImage(1, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

            queueText(1, centerX, centerY + (font.getHeight() >> 1), livNameCurPag[currentPage], Graphics.BOTTOM
                    | Graphics.HCENTER);

            queueText(1, 2, height - fontHeight(), "Ok", Graphics.TOP | Graphics.LEFT);

            if (isLeftPressed() | isDownPressed()) {
                running = true;
                clearLeft();
                clearDown();

                currentPage--;
                // Wrapping from page 1 to the last page adds 360 to rot, so the ring turns one
                // step backward instead of spinning almost all the way round.
                if (currentPage < 1) {
                    currentPage = pageCount;
                    rot = rot + 360;
                }
            }

            if (isRightPressed() | isUpPressed()) {
                running = true;
                clearRight();
                clearUp();
                currentPage++;
                if (currentPage > pageCount) {
                    currentPage = 1;
                    rot = rot - 360;
                }
            }

            if (isFirePressed()) {
                running = true;
                clearFire();
                escape = true;

            }

            // aggiorna schermo
            this.repaintNow();

            // pausa, per rallentare il gioco
            throttleFrame(frameDelay);

        }

        // Reloads the whole chosen page into textLines, since the name scans above stopped after
        // each page's first line.
        wrapText(pagePrefix + String.valueOf(currentPage) + pageExtension, -1, -1, textLines, 0, 1024);

        return currentPage;
    }

    /**
     * Stops the first slot that isPlaying reports and returns; isPlaying is true only for
     * currentSound.
     */
    public void stopAllSounds() {
        for (int i = 0; i < soundPlayers.length; i++) {
            if (soundPlayers[i] != null && this.isPlaying(i)) {
                stopSound(i);
                return;
            }
        }
    }

    /**
     * Entry i fills bytes 3i to 3i + 2 of paletteBytes, so i ranges from 0 to 15; drawBitmapText
     * overwrites entry 0 with the text colour.
     */
    public void setPaletteEntry(int i, int r, int g, int b) {
        paletteBytes[(3 * i) + 0] = (byte) r;
        paletteBytes[(3 * i) + 1] = (byte) g;
        paletteBytes[(3 * i) + 2] = (byte) b;
    }

    public void clearScreen() {

        if (!running)
            return;

        resetClip();

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * metodi per i colori
     */

    public int packRgb(int r, int g, int b) {
        // Packs the components as 0xRRGGBB, the form Graphics.setColor takes; they must each be 0
        // to 255, since nothing masks them.
        return b + (g << 8) + (r << 8 << 8);
    }

    /**
     * Reverses packRgb into the red, green and blue fields by subtracting each higher part.
     * Example: 0x123456 gives red 0x12, green 0x34 and blue 0x56.
     */
    public void unpackRgb(long c) {
        red = (int) (c >> 8 >> 8);
        long c2 = c - (red << 8 << 8);
        green = (int) (c2 >> 8);
        long c3 = c2 - (green << 8);
        blue = (int) c3;
    }

    /**
     * Red, green and blue read the same channel curve at hue, hue + 240 and hue + 120. Example:
     * hue 0 gives 255, 0, 0 and hue 120 gives 0, 255, 0. A hue above 360 gives light grey 230,
     * 230, 230.
     */
    public int hueToRgb(int hue) {

        int lpcred;
        int lpcgrn;
        int lpcblu;
        int colore;

        if (hue <= 360) {
            lpcred = hueChannel(hue);
            lpcgrn = hueChannel(hue + 240);
            lpcblu = hueChannel(hue + 120);
        } else {
            lpcred = 230;
            lpcgrn = 230;
            lpcblu = 230;
        }

        colore = packRgb(lpcred, lpcgrn, lpcblu);

        return colore;
    }

    /**
     * Channel level around the hue circle: 255 up to 60, falling linearly to 0 at 120, 0 up to
     * 240, rising to 255 at 300 and 255 after that. Example: 90 gives 255 - 30 * 255 / 60 = 255 -
     * 127 = 128.
     */
    public int hueChannel(int lpcH) {
        int lpredout = 255;

        if ((lpcH % 360) > 60 & (lpcH % 360) <= 120) {
            lpredout = 255 - ((lpcH % 360 - 60) * 255 / 60);

        } else if ((lpcH % 360) > 120 & (lpcH % 360) <= 240) {
            lpredout = 0;

        } else if ((lpcH % 360) > 240 & (lpcH % 360) <= 300) {
            lpredout = ((lpcH % 360) - 240) * 255 / 60;

        }

        return lpredout;
    }

    /**
     * metodi per la gestione FISICA dei tasti, composta quindi da 2 array di 150 boolean (codici positivi e
     * negativi): isKeyDown -> restituisce stato del tasto, clearKey -> pulisce il flag del tasto
     */
    public boolean isKeyDown(int i) {
        // Negative codes are stored under their magnitude in specialKeyDown, so each code from
        // -149 to 149 has its own slot.
        if (i >= 0) {
            return normalKeyDown[i];
        } else {
            return specialKeyDown[-i];
        }
    }

    /**
     * A flag stays set from keyPressed until keyReleased or this call, so loops clear a key after
     * acting on it to take one action per press.
     */
    public void clearKey(int i) {
        if (i >= 0) {
            normalKeyDown[i] = false;
        } else {
            specialKeyDown[-i] = false;
        }
    }

    // utilizzati direttamente dal SO, non da altri metodi di gioco
    public void keyReleased(int key) {
        // Codes above 149 are ignored.
        if (key > 149)
            return;

        if (key >= 0) {
            normalKeyDown[key] = false;
        } else {
            specialKeyDown[-key] = false;
        }

    }

    public void keyPressed(int key) {
        if (key > 149)
            return;

        if (key >= 0) {
            normalKeyDown[key] = true;

        } else {
            specialKeyDown[-key] = true;
        }
    }

    /**
     * metodi per la gestione LOGICA dei tasti, composta quindi da un numero > 1 di "tasti virtuali" in ogni situazione
     * di esecuzione,
     */
    public boolean isFirePressed() {

        // Fire is any of three codes: the device's FIRE key, actionKey and okKey.
        return isKeyDown(fireKey) | isKeyDown(actionKey) | isKeyDown(okKey);
    }

    public void clearFire() {
        clearKey(fireKey);
        clearKey(actionKey);
        clearKey(okKey);
    }

    public boolean isLeftPressed() {
        return isKeyDown(keyLeft);
    }

    public void clearLeft() {
        clearKey(keyLeft);
    }

    public boolean isRightPressed() {
        return isKeyDown(keyRight);
    }

    public void clearRight() {
        clearKey(keyRight);
    }

    public boolean isUpPressed() {

        // Up also answers to altUpKey, whose default of 50 is the code of the 2 key; down likewise
        // answers to 56, the code of the 8 key.
        return isKeyDown(keyUp) | isKeyDown(altUpKey);
    }

    public void clearUp() {
        clearKey(keyUp);
        clearKey(altUpKey);
    }

    public boolean isDownPressed() {

        return isKeyDown(keyDown) | isKeyDown(altDownKey);
    }

    public void clearDown() {
        clearKey(keyDown);
        clearKey(altDownKey);
    }

    /**
     * metodi per la gestione dei suoni, di sottofondo e non
     */

    public void loadSound(int num, String path, String type) {

        // Replaces whatever the slot held. The player is realized, its volume control fetched and
        // the media prefetched, then it is started at volume 1 and stopped once; a failure prints
        // a message and leaves the slot as far as it got.
        if (soundStreams[num] != null) {
            closeSound(num);
        }

        try {
            soundStreams[num] = this.getClass().getResourceAsStream(path.toLowerCase());
            soundPlayers[num] = Manager.createPlayer(soundStreams[num], type);
            soundPlayers[num].realize();
            soundVolumes[num] = (VolumeControl) soundPlayers[num].getControl("VolumeControl");
            soundPlayers[num].prefetch();
            startSound(num, 1, 1);
            stopSound(num);
        } catch (Exception ex) {
            System.out.println("NoSound " + path + " " + ex.toString() + " >> " + soundPlayers[num]);
        }

    }

    /**
     * Starts the slot with the shared soundVolume for a single play, or stops it.
     */
    public void setSoundEnabled(int num, boolean j) {
        if (j) {
            if (!this.isPlaying(num)) {
                this.startSound(num, soundVolume, 1);
            }
        } else {
            if (this.isPlaying(num)) {
                this.stopSound(num);
            }
        }
    }

    /**
     * Acts only when the slot has a stream: it releases and closes the player, then closes the
     * stream, and empties both slots.
     */
    public void closeSound(int num) {
        if (soundStreams[num] != null) {
            try {
                stopSound(num);
                soundPlayers[num].deallocate();
                soundPlayers[num].close();
                soundPlayers[num] = null;
                soundStreams[num].close();
                soundStreams[num] = null;
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Clearing currentSound marks that nothing is playing, with 0 standing for no sound.
     */
    public void stopSound(int num) {

        if (soundPlayers[num] != null) {

            if (currentSound == num)
                currentSound = 0;

            try {
                soundPlayers[num].stop();
                soundPlayers[num].realize();
            } catch (MediaException ex) {
            }

        }

    }

    public void setVolume(int num, int value) {
        try {
            soundVolumes[num].setLevel(value); // sound volume ranges from 0 to 100
        } catch (Exception e) {
            System.out.println("NoVolume " + num);
        }
    }

    /**
     * True only for the slot recorded as currentSound whose player is in the STARTED state; an
     * empty slot throws a NullPointerException.
     */
    public boolean isPlaying(int num) {
        return soundPlayers[num].getState() == Player.STARTED & (num == currentSound);
    }

    /**
     * Returns false without playing when the slot is empty, when soundVolume is 0 (which also
     * stops the current sound), or when the current sound has a higher soundPriority. A current
     * sound of equal or lower priority is stopped and replaced. loops goes to setLoopCount, where
     * -1 repeats without end.
     */
    public boolean startSound(int num, int volume, int loops) { // return true if sound is started

        if (soundPlayers[num] == null) {
            return false;
        }

        if (soundVolume == 0) {

            if (this.currentSound != 0 && soundPlayers[currentSound] != null && this.isPlaying(currentSound)) {
                this.stopSound(currentSound);
            }
            stopSound(num);
            currentSound = 0;
            return false;
        }

        if (currentSound > 0 && currentSound != num &&
                soundPlayers[currentSound] != null && this.isPlaying(currentSound)) {
            if (soundPriority[currentSound] > soundPriority[num]) {
                return false;
            } else {
                stopSound(currentSound);
                currentSound = 0;
            }
        }

        try {

            // Restarting the current sound stops it before the new volume and loop count are
            // applied.
            if (num == currentSound && soundPlayers[num] != null) {
                stopSound(num);
            }

            setVolume(num, volume); // sound volume ranges from 0 to 100
            soundPlayers[num].setLoopCount(loops);
            soundPlayers[num].start();
            currentSound = num;
            return true;
        } catch (Exception e) {
            currentSound = 0;
            return false;
        }
    }

    public boolean isCurrentPlaying() {
        if (currentSound != 0) {
            return this.isPlaying(currentSound);
        } else {
            return false;
        }
    }

    /**
     * metodi per la gestione dei salvataggi dei dati;
     */
    public void openRecords(String s) {
        // Creates the store when it is missing; on failure recordStore keeps its previous value
        // and nothing is reported.
        try {
            recordStore = RecordStore.openRecordStore(s, true);
        } catch (Exception e) {
        }
    }

    /**
     * Appends a new record holding the string's bytes in the default encoding; errors are ignored.
     */
    public void writeRecord(String val) {
        byte[] b;
        b = val.getBytes();
        try {
            recordStore.addRecord(b, 0, b.length);
        } catch (Exception e) {
        }
    }

    /**
     * Record IDs start at 1. Each byte becomes one char, so only single-byte text reads back as
     * written, and a missing ID or closed store returns the literal string "null".
     */
    public String readRecord(int i) {
        byte[] b;
        String st = "";

        try {
            b = recordStore.getRecord(i);
            for (int j = 0; j < b.length; j++) {
                st = st + (char) b[j];
            }
        } catch (Exception e) {
            st = "null";
        }
        return st;
    }

    /**
     * Errors, such as a store that is still open, are ignored.
     */
    public void deleteRecords(String s) {
        try {
            RecordStore.deleteRecordStore(s);
        } catch (Exception e) {
        }
    }

    public void closeRecords() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the longest prefix ending at a space or '.' that fits maxLarghezza, including that
     * break character. Example: for "ab cd ef", when "ab cd e" is too wide it returns "ab cd ". If
     * the first word alone is too wide, me is still 0 and just the first character comes back.
     */
    public String breakWord(String testo, int maxLarghezza) {
        int me = 0;
        char c = 0;
        for (int yy = 0; yy < testo.length(); yy++) {
            c = testo.charAt(yy);

            if (c == ' ' | c == '.' | yy == (testo.length() - 1)) { // se è uno spazio =
                // spezza parola
                if (textWidth(testo.substring(0, yy)) > maxLarghezza) {
                    return testo.substring(0, me + 1);
                }
                me = yy;
            }
        }
        return testo;
    }

    /**
     * Opens nomeFile as a page and stores its lines in lst from index ini, splitting any line
     * wider than maxLarghezza with breakWord into several entries. With len -1 it reads to the end
     * and returns ""; otherwise it stops when the index equals len and returns field mark of that
     * entry, split on '#'. lineCount gets the index reached, and lst must be long enough for every
     * wrapped piece.
     */
    public String wrapText(String nomeFile, int len, int mark, String[] lst, int ini, int maxLarghezza) {

        int i = ini;

        String linetxt;

        openPage(nomeFile);

        while (!endOfText) {

            linetxt = readLine();

            // A last line with no line end comes with endOfText already set.
            if (!endOfText | linetxt.length() > 0) {

                String tempLinetxt = linetxt;
                int lTxt = 0;
                while ((lTxt = textWidth(tempLinetxt)) > maxLarghezza) { // rompi la stringa finchè non
                    // è più lunga dello schermo
                    lst[i] = breakWord(tempLinetxt, maxLarghezza);
                    // elimina la stringa da linetxt!
                    tempLinetxt = tempLinetxt.substring(lst[i].length(), tempLinetxt.length());
                    i++;
                }

                // aggiungi l'ultima parte della frase spezzata sulla linea corrente
                lst[i] = tempLinetxt;

                // Checked only on the last piece of a line, so len must fall on such an index;
                // with ini 0 and len 0 the first line is returned, as chooseLevel uses it.
                if (len == i) {
                    closePage();
                    lineCount = i;
                    return pickField(lst[i], mark, '#');
                }
                i++;
            } else {
                // An empty final read ends the page without storing anything at index i.
                closePage();
                lineCount = i;
                return "";

            }
        }

        closePage();
        lineCount = i;
        return "";
    }

    public String readLine() {
        byte b[];
        b = new byte[512];
        int a = -2;
        int read = 0;
        char c = 0;

        // Reads up to a CR, LF, -1 or 0; the terminator is not stored. Both -1 and 0 also set
        // endOfText. The buffer doubles when a line fills it.
        while (c != '\n' && c != '\r' & a != -1 & a != 0) {

            a = readByte();

            if (a == -1 | a == 0) {
                endOfText = true;
            }

            c = (char) a;

            if (c != '\n' && c != '\r' && a != -1 && a != 0) {
                if (read == b.length) {
                    byte[] longer = new byte[read * 2];
                    System.arraycopy(b, 0, longer, 0, read);
                    b = longer;
                }
                b[read] = (byte) a;
                read++;
            }
        }

        // a CR is followed by the LF of a CR LF line end
        if (c == '\r')
            readByte();

        // Bytes become chars through the platform default encoding.
        return new String(b, 0, read);
    }

    public int readByte() {

        byte b;

        // readPos counts from 1. The first call, with nothing loaded, fills the buffer: after a
        // 1024-byte read bufferBase is 1024 and the index is 1 - 1024 + 1024 - 1 = 0.
        readPos++;

        // se la posizione di lettura è COMPLETAMENTE al fondo del buffer
        if (readPos > bytesLoaded) {

            // se il buffer basso era non pieno (cioè è giunto alla fine)
            // restituisce -1
            int bytesRead = 0;
            try {
                if ((bytesRead = resourceStream.read(readBuffer)) == -1 | bytesRead == 0)
                    return -1;
            } catch (Exception ex) {
                return 0;
            }

            // bufferBase is bufferSize past the first byte of the current block, so readPos -
            // bufferBase + bufferSize - 1 indexes that block. With bufferSize 1024, readPos 1025
            // refills after a full block, bufferBase becomes 2048 and the index is 0. A read may
            // give fewer bytes than the buffer holds. Returns -1 at end of stream and 0 on a read
            // error.
            bytesLoaded += bytesRead;

            // muovi la base all'inizio del blocco letto
            bufferBase = bytesLoaded - bytesRead + bufferSize;
        }

        // ritorna il byte letto
        b = readBuffer[readPos - bufferBase + bufferSize - 1];
        return b;
    }

    /**
     * Resets the reader and checks that the page has bytes, which costs one full read, then opens
     * a fresh stream for readByte. Returns false for a missing or empty page, which the page count
     * in chooseLevel relies on.
     */
    public boolean openPage(String s) {

        // reset
        endOfText = false;

        bytesLoaded = 0;
        readPos = 0;
        bufferBase = 0;

        resourceStream = null;

        totalBytes = countResourceBytes(s.toLowerCase());

        if (totalBytes == 0)
            return false;

        resourceStream = this.getClass().getResourceAsStream(s.toLowerCase());

        if (resourceStream == null)
            return false;

        readBuffer = null;
        // inizializza
        readBuffer = new byte[bufferSize];

        if (resourceStream != null) {
            return true;
        }

        return false;

    }

    /**
     * Closes the stream and resets every reader field so the next openPage starts clean; errors
     * from closing are ignored, including a null stream after a failed openPage.
     */
    public void closePage() {
        try {
            resourceStream.close();
            endOfText = false;

        } catch (Exception ex) {
        }
        endOfText = false;
        readBuffer = null;
        readPos = 0;
        bytesLoaded = 0;
        bufferBase = 0;
        System.gc();
    }

}
