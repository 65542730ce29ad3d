/*
 * Reads resource pages through the canvas of a blank game. Called with -1, -1, wrapText fills the
 * array from the given index, sets lineCount and returns "". Called with a line and a field, it
 * stops at that line, returns that field and leaves lineCount at 0. Its last argument is the pixel
 * width that lines are wrapped to, and pickField splits a string on one separator.
 */
package pelrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pelrirel.Phone.*;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import unnamed.GameCanvas;

/**
 * The page reader: wrapText over readLine, and pickField.
 */
public class PageReaderTest {

    @Test
    public void aPageIsReadLineByLineWithoutItsLineEnds() throws Exception {
        GameCanvas c = blank().Cx;
        String[] lines = new String[110];
        assertEquals("", c.wrapText("/dat/l1.txt", -1, -1, lines, 0, 1024));
        assertEquals(53, c.lineCount);
        assertEquals("English#1", lines[0]);
        assertEquals("Age: ", lines[32]);
        assertEquals("Up/down: fish, fire: close", lines[52]);
        assertEquals("", c.wrapText("/dat/i1.txt", -1, -1, lines, 0, 1024));
        assertEquals("HOW TO PLAY", lines[0]);
        // An empty line in the page stays as "".
        assertEquals("an empty line", "", lines[1]);
    }

    @Test
    public void linesMayEndInALineFeedRunPastTheBufferAndMissTheLastLineEnd() throws Exception {
        GameCanvas c = blank().Cx;
        String[] lines = new String[110];
        // A width of Integer.MAX_VALUE stops wrapping. The 599-character middle line runs past the
        // read buffer, and the last line has no line end, yet both come back whole.
        c.wrapText("/dat/lf.txt", -1, -1, lines, 0, Integer.MAX_VALUE);
        assertEquals(3, c.lineCount);
        assertEquals("First line", lines[0]);
        assertEquals(599, lines[1].length());
        assertTrue(lines[1].startsWith("word000 "));
        assertEquals("Last line", lines[2]);
    }

    @Test
    public void aReadThatFillsLessThanTheBufferLosesNothing() throws Exception {
        GameCanvas c = blank().Cx;
        String[] whole = new String[110];
        c.wrapText("/dat/i1.txt", -1, -1, whole, 0, Integer.MAX_VALUE);
        // After openPage the stream is wrapped so that each read gives at most 100 bytes; readLine
        // must still return the same lines as a whole read.
        c.openPage("/dat/i1.txt");
        final InputStream in = c.resourceStream;
        c.resourceStream = new InputStream() {
            public int read() throws IOException {
                return in.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, Math.min(len, 100));
            }
        };
        for (int i = 0; i < c.lineCount; i++) {
            assertEquals(whole[i], c.readLine());
        }
    }

    @Test
    public void readingStopsAtTheAskedLineAndGivesItsField() throws Exception {
        GameCanvas c = blank().Cx;
        String[] lines = new String[110];
        assertEquals("English", c.wrapText("/dat/l1.txt", 0, 1, lines, 0, 1024));
        assertEquals("1", c.wrapText("/dat/l1.txt", 0, 2, lines, 0, 1024));
        assertEquals(0, c.lineCount);
    }

    @Test
    public void longLinesBreakAfterASpaceOrStopToFitTheWidth() throws Exception {
        GameCanvas c = blank().Cx;
        String[] one = new String[110];
        String[] narrow = new String[110];
        c.wrapText("/dat/i1.txt", -1, -1, one, 0, 1024);
        c.wrapText("/dat/i1.txt", -1, -1, narrow, 0, 100);
        assertTrue(c.lineCount > 11);
        StringBuilder line = new StringBuilder();
        for (int i = 2; line.length() < one[2].length(); i++) {
            assertTrue(narrow[i], c.textWidth(narrow[i].substring(0, narrow[i].length() - 1)) <= 100);
            line.append(narrow[i]);
        }
        assertEquals(one[2], line.toString());
    }

    @Test
    public void pickFieldCountsFieldsFromOne() throws Exception {
        GameCanvas c = blank().Cx;
        // Fields count from 1. A field past the last one, or an empty one, gives "", and -1 gives
        // the whole string.
        assertEquals("a", c.pickField("a#bb#c", 1, '#'));
        assertEquals("bb", c.pickField("a#bb#c", 2, '#'));
        assertEquals("c", c.pickField("a#bb#c", 3, '#'));
        assertEquals("", c.pickField("a#bb#c", 4, '#'));
        assertEquals("a#bb#c", c.pickField("a#bb#c", -1, '#'));
        assertEquals("", c.pickField("1,,3", 2, ','));
    }
}
