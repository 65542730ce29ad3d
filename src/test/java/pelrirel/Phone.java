package pelrirel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.AquariumState;
import unnamed.Fish;
import unnamed.GameCanvas;

/**
 * Runs the MIDlet as the host does, in MicroEmulator's headless launcher, and plays it: keys are
 * held about two and a half frames, and the game's own loops run on between them.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = '*';

    /** The game loops that the game thread entered after the start, in order. */
    static final List<String> loops = new ArrayList<String>();

    /** Whether the intro had the logo and a fish loaded while it played. */
    static boolean introArt;

    static Main game;

    private Phone() {
    }

    /** The running game; it is started once, and again after it exits. */
    static synchronized Main game() throws Exception {
        if (game == null || screen().isEmpty()) {
            // The launcher's own thread asks for the MIDlet: the test thread's context holds the
            // games that blank() made.
            Thread launcher = new Thread(() -> {
                Headless.main(new String[] {"--appclassloader", "system", "pelrirel.Main"});
                game = (Main) MIDletBridge.getCurrentMIDlet();
            });
            launcher.start();
            launcher.join();
            loops.clear();
            introArt = false;
            while (!loops.contains("chooseLevel")) {
                String loop = at();
                if (loop.length() > 0 && !loops.contains(loop)) {
                    loops.add(loop);
                }
                if (loop.equals("playIntro") && game.Cx.images[0] != null && game.Cx.images[1] != null) {
                    introArt = true;
                }
                Thread.sleep(5);
            }
        }
        return game;
    }

    /** The game thread's methods, innermost first, as "a<b<c", or "" when it has ended. */
    static String screen() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StringBuilder s = new StringBuilder();
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals("pelrirel.Main") || f.getClassName().equals("unnamed.GameCanvas")) {
                    s.append(f.getMethodName()).append('<');
                }
            }
            if (s.indexOf("mainLoop") >= 0 && e.getKey().isAlive()) {
                return s.toString();
            }
        }
        return "";
    }

    /** The innermost of the game's loops that the game thread runs, or "" when it has ended. */
    static String at() {
        for (String m : screen().split("<")) {
            if (LOOPS.contains(m)) {
                return m;
            }
        }
        return "";
    }

    private static final List<String> LOOPS = Arrays.asList("playIntro", "chooseLevel", "showList", "runGame",
        "showTitleScreen");

    static void waitFor(String loop) throws Exception {
        for (int i = 0; i < 300 && !at().equals(loop); i++) {
            Thread.sleep(100);
        }
    }

    static void frames(int n) throws Exception {
        Thread.sleep(100L * n);
    }

    static void press(int key) throws Exception {
        game.Cx.keyPressed(key);
        Thread.sleep(250);
        game.Cx.keyReleased(key);
        Thread.sleep(100);
    }

    /** The text that the canvas queued first in its last frames. */
    static String shown() {
        return game.Cx.queuedTexts[0];
    }

    /** Whether the canvas queued this text in its last frame. */
    static boolean shows(String text) {
        for (int i = 0; i < game.Cx.queueCapacity; i++) {
            if (text.equals(game.Cx.queuedTexts[i])) {
                return true;
            }
        }
        return false;
    }

    /** The text bubble of a game, its lines joined. */
    static String bubble(Main m) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < m.textLineCount; i++) {
            s.append(m.textLines[i]);
        }
        return s.toString().trim();
    }

    /** The title options, left to right, as the title shows them. */
    static List<String> titleOptions() {
        GameCanvas c = game.Cx;
        List<String> o = new ArrayList<String>();
        o.add(c.textLines[37]);
        o.add(c.textLines[38]);
        o.add(c.textLines[49 + c.sign(c.soundVolume)]);
        o.add(c.textLines[39]);
        o.add(c.textLines[40]);
        o.add(c.textLines[41]);
        return o;
    }

    /** Brings the game to the title screen with its options shown, from wherever it is. */
    static Main title() throws Exception {
        game();
        for (int i = 0; i < 30; i++) {
            String s = at();
            if (s.equals("runGame")) {
                leaveGame();
            } else if (s.equals("chooseLevel") || s.equals("showList")) {
                press(FIRE);
            } else if (s.equals("showTitleScreen")) {
                frames(3);
                if (titleOptions().contains(shown())) {
                    return game;
                }
                press(FIRE);
            } else {
                frames(1);
            }
        }
        return game;
    }

    /** Moves the title's cursor to the option with this text. */
    static void choose(String option) throws Exception {
        for (int i = 0; i < 12 && !option.equals(shown()); i++) {
            int at = titleOptions().indexOf(shown());
            press(at < titleOptions().indexOf(option) ? RIGHT : LEFT);
            frames(1);
        }
    }

    /** Takes the title's Exit option and waits for the MIDlet to end. */
    static void exitGame() throws Exception {
        title();
        choose(game.Cx.textLines[41]);
        press(FIRE);
        frames(5);
    }

    /** Starts a new game from the title and closes its welcome text. */
    static Main newGame() throws Exception {
        title();
        choose(game.Cx.textLines[38]);
        press(FIRE);
        loaded();
        press(FIRE);
        return game;
    }

    /** Waits until the game has loaded its images and runs its loop. */
    static void loaded() throws Exception {
        waitFor("runGame");
        while (game.Cx.images[game.itemBase + new AquariumState().slotCount + 6] == null) {
            frames(1);
        }
        frames(2);
    }

    /** Leaves the game for the title through the menu's save-and-exit option. */
    static void leaveGame() throws Exception {
        loaded();
        game.Cx.paused = false;
        game.textFrames = 0;
        game.aquarium.pendingFish = -1;
        game.aquarium.buyingFish = false;
        game.aquarium.removingFish = false;
        game.aquarium.addingDecor = false;
        game.aquarium.removingDecor = false;
        game.aquarium.changingBg = false;
        game.aquarium.pendingMode = -1;
        game.aquarium.decorMenu = false;
        game.aquarium.decorIndex = -1;
        game.aquarium.draggingFish = false;
        game.aquarium.selectedFish = -1;
        menu(9);
        waitFor("showTitleScreen");
    }

    /** Opens the game menu with down and closes the text that it may show. */
    static void openMenu() throws Exception {
        press(DOWN);
        if (game.textFrames > 0) {
            press(FIRE);
        }
    }

    /** Opens the game menu and takes this option. */
    static void menu(int option) throws Exception {
        openMenu();
        game.menuItem = (short) option;
        press(FIRE);
    }

    /** Buys the fish of this shop item and closes the naming dialog; returns its slot. */
    static int buyFish(int item) throws Exception {
        game.aquarium.money += game.aquarium.fishCost[item];
        menu(0);
        game.selectedItem = (short) item;
        press(FIRE);
        int fish = game.aquarium.pendingFish;
        press(DOWN);
        press(FIRE);
        return fish;
    }

    /** Buys the decor item of this shop item, drops it where it stands and returns its slot. */
    static int buyDecor(int item) throws Exception {
        game.aquarium.money += game.aquarium.decorCost[item];
        menu(2);
        game.selectedItem = (short) item;
        press(FIRE);
        int decor = game.aquarium.decorIndex;
        press(FIRE);
        return decor;
    }

    /** A second game on its own canvas, with no loop running: a new tank, or the saved one. */
    static Main fresh(boolean newTank) throws Exception {
        Main m = blank();
        m.firstRun = newTank;
        m.loadGame();
        m.Cx.startFrameTimer();
        return m;
    }

    /** A second game on its own canvas, its strings and sounds loaded as the title loads them. */
    static Main blank() throws Exception {
        game();
        Main m = new Main();
        m.Cx = new GameCanvas();
        m.Cx.setSize(m.Cx.getWidth(), m.Cx.getHeight());
        m.Cx.chooseLevel(1, false);
        m.Cx.loadSound(2, "/midi/died.mid", "audio/midi");
        m.Cx.loadSound(3, "/midi/birth.mid", "audio/midi");
        return m;
    }

    /** Adds a fish of this species as the shop does; returns it. */
    static Fish addFish(Main m, int species) {
        short slot = m.findFreeFishIndex();
        m.spawnFish(slot, species, m.Cx.packRgb(200, 10 * species, 0), m.Cx.packRgb(0, 0, 20 * species),
            m.findFreeImageSlot());
        m.aquarium.fishCount++;
        return m.fishes[slot];
    }

    /** Fills the fish's three stats to 9000, enough to pair, and places it at x, y. */
    static void happy(Fish f, int x, int y) {
        f.mood = 9000;
        f.hunger = 9000;
        f.cleanliness = 9000;
        f.posX = (short) x;
        f.posY = (short) y;
    }

    /** A random source whose getRnd(n) gives about part * n. */
    static Random rnd(final double part) {
        return new Random() {
            @Override
            public int nextInt() {
                return (int) Math.ceil(part * Integer.MAX_VALUE);
            }
        };
    }

    /** The number of records in a record store, 0 when it is missing. */
    static int records(String store) throws Exception {
        try {
            RecordStore r = RecordStore.openRecordStore(store, false);
            int n = r.getNumRecords();
            r.closeRecordStore();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }
}
