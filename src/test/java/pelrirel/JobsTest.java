/*
 * Plays the real MIDlet through Phone's helpers, one test per job from the launch to the pause
 * menu, and checks the game's public fields and the canvas's queued texts. All tests share the one
 * running game, so later tests reach the title or a new game from wherever the earlier one
 * stopped. j06 ends the MIDlet, and the next game() starts it again. Time passes by sleeping:
 * frames(n) waits n tenths of a second.
 */
package pelrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pelrirel.Phone.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import unnamed.AquariumState;
import unnamed.Fish;

/**
 * One test for each job of the game, in the order of the jobs, played through the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @Test
    public void j01_startPlaysTheIntroThenTheLanguageChooser() throws Exception {
        Main g = game();
        // loops holds only the loops seen from launch to the chooser, so this holds only if this
        // game() call started the MIDlet.
        assertEquals(Arrays.asList("playIntro", "chooseLevel"), loops);
        assertTrue("logo and fish drawn in the intro", introArt);

        // A pause and a start must keep the canvas and must not start a second thread whose stack
        // runs mainLoop.
        Object canvas = g.Cx;
        MIDletBridge.getMIDletAccess(g).pauseApp();
        MIDletBridge.getMIDletAccess(g).startApp();
        assertSame("a resume goes on with the same canvas", canvas, g.Cx);
        assertEquals("and the same game loop", 1, Thread.getAllStackTraces().values().stream()
            .filter(stack -> Arrays.toString(stack).contains("pelrirel.Main.mainLoop")).count());
    }

    @Test
    public void j02_chooseLanguageLoadsTheChosenPage() throws Exception {
        game();
        if (!at().equals("chooseLevel")) {
            exitGame(); // the chooser shows once a start
        }
        Main g = game();
        frames(3);
        assertEquals("one flag per page", 1, g.Cx.pageCount);
        assertTrue(shows("English"));
        press(FIRE);
        waitFor("showTitleScreen");
        assertEquals("English#1", g.Cx.textLines[0]);
        assertEquals("Press fire", g.Cx.textLines[47]);
    }

    @Test
    public void j03_titleMenuCyclesItsOptions() throws Exception {
        game();
        if (at().equals("chooseLevel")) {
            press(FIRE);
        }
        waitFor("showTitleScreen");
        frames(12);
        // Right after the chooser the title may still show its prompt; title() presses past it.
        if (!titleOptions().contains(shown())) {
            assertEquals("the prompt before the first fire", "Press fire", shown());
        }
        title();
        // Six LEFT presses reach the leftmost option from anywhere. That option is Continue only
        // when the Aquarium store has records.
        for (int i = 0; i < 6; i++) {
            press(LEFT);
        }
        frames(2);
        boolean saved = records("Aquarium") > 0;
        assertEquals(saved ? "Continue" : "New game", shown());
        StringBuilder seen = new StringBuilder(shown());
        // Six RIGHT presses collect each new text once; repeats at the right end fail the endsWith
        // check, so the list stops at Exit.
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
            frames(1);
            if (!seen.toString().endsWith(shown())) {
                seen.append(", ").append(shown());
            }
        }
        assertEquals((saved ? "Continue, " : "") + "New game, Sound on, Instructions, About, Exit", seen.toString());
    }

    @Test
    public void j04_instructionsAndAboutScrollUpAndFireClosesThem() throws Exception {
        title();
        for (String option : new String[] {"Instructions", "About"}) {
            choose(option);
            press(FIRE);
            waitFor("showList");
            String top = option.equals("About") ? "ABOUT" : "HOW TO PLAY";
            // Waits until the heading is queued. Five frames later its queued y must be smaller,
            // meaning the page moves up.
            while (!shows(top)) {
                frames(1);
            }
            int y = game.Cx.queuedY[Arrays.asList(game.Cx.queuedTexts).indexOf(top)];
            frames(5);
            assertTrue(option + " scrolls up", game.Cx.queuedY[Arrays.asList(game.Cx.queuedTexts).indexOf(top)] < y);
            press(FIRE);
            frames(3);
            assertEquals("showTitleScreen", at());
        }
    }

    @Test
    public void j05_soundSettingTogglesAndIsSavedOnExit() throws Exception {
        Main g = title();
        choose("Sound on");
        press(FIRE);
        frames(2);
        // The first FIRE turns sound off, the second back on to 50, and the third off again, so
        // exit saves volume 0.
        assertEquals(0, g.Cx.soundVolume);
        assertEquals("Sound off", shown());
        press(FIRE);
        assertEquals(50, g.Cx.soundVolume);
        press(FIRE);
        exitGame();
        // The volume is set back to 50 in memory, so only a read of the stored setting can give 0.
        g.Cx.soundVolume = 50;
        g.loadSoundSetting();
        assertEquals("read back as saved", 0, g.Cx.soundVolume);
    }

    @Test
    public void j06_exitDestroysTheMidlet() throws Exception {
        Main g = game();
        exitGame();
        // screen() is empty once no live thread runs mainLoop.
        assertEquals("the game thread ended", "", screen());
        assertNotEquals(g, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void j07_newGameStartsAFreshTankWithTheWelcomeText() throws Exception {
        Main g = newGame();
        assertEquals(new AquariumState().money, g.aquarium.money);
        assertEquals(0, g.aquarium.fishCount);
        assertEquals(0, g.aquarium.decorCount);
        assertEquals(g.Cx.textLines[43], bubble(g));
    }

    @Test
    public void j08_saveAndContinueRestoreTheTank() throws Exception {
        Main g = newGame();
        // Shop item 2 is species 3, since shop item i buys species i + 1, as j10 also shows.
        int fish = buyFish(2);
        g.fishes[fish].name = "NEMO";
        int decor = buyDecor(6);
        g.aquarium.filterLevel = 2;
        g.aquarium.bgMode = 1;
        g.aquarium.bgR = 10;
        g.aquarium.bgG = 20;
        g.aquarium.bgB = 30;
        g.aquarium.level = 3;
        g.aquarium.money = 77;
        short x = g.aquarium.decorPos[decor][0];
        int hunger = g.fishes[fish].hunger;
        int cleanliness = g.fishes[fish].cleanliness;
        long colour = g.fishes[fish].colorA;
        // Menu option 9 saves and goes to the title; the store then holds 11 records for this
        // tank.
        menu(9);
        waitFor("showTitleScreen");
        assertEquals(11, records("Aquarium"));
        RecordStore save = RecordStore.openRecordStore("Aquarium", false);
        // Record 10 is overwritten with the time 8 hours back, and the asserts below expect the
        // tank to have aged by that much.
        String away = Long.toString(System.currentTimeMillis() - 8 * 3600 * 1000);
        save.setRecord(10, away.getBytes(), 0, away.length());
        save.closeRecordStore();
        title();
        choose("Continue");
        press(FIRE);
        loaded();
        AquariumState a = g.aquarium;
        assertEquals(1, a.fishCount);
        assertEquals("NEMO", g.fishes[0].name);
        assertEquals(3, g.fishes[0].species);
        assertEquals(colour, g.fishes[0].colorA);
        // 8 hours cost 288 hunger and 360 cleanliness, within 5: that is 36 and 45 an hour.
        assertEquals("hungrier after 8 hours", hunger - 288, g.fishes[0].hunger, 5);
        assertEquals("dirtier after 8 hours", cleanliness - 360, g.fishes[0].cleanliness, 5);
        assertEquals(1, a.decorCount);
        // The decor bought as shop item 6 comes back as type 2, because items 4 to 14 are types 0
        // to 10; the fish comes back in slot 0.
        assertEquals(2, a.decorType[0]);
        assertEquals(x, a.decorPos[0][0]);
        assertEquals(2, a.filterLevel);
        assertEquals(1, a.bgMode);
        assertEquals(20, a.bgG);
        // Dirt and money are checked loosely: level may come back as low as 2, and money at least
        // 77.
        assertTrue(a.level >= 2);
        assertTrue(a.money >= 77);
    }

    @Test
    public void j09_gameMenuOpensCyclesAndCloses() throws Exception {
        Main g = newGame();
        press(DOWN);
        assertTrue(g.menuOpen);
        assertEquals("hint on the first opening", g.Cx.textLines[44], bubble(g));
        press(FIRE);
        // After 20 frames the menu has slid fully in and icon 0 sits within 3 px of the screen
        // centre.
        frames(20);
        assertEquals(0, g.menuOffsetY);
        assertEquals(g.Cx.centerX, g.curPos[0][0], 3);
        press(RIGHT);
        press(RIGHT);
        // Two RIGHT presses and one LEFT land on item 1; ten frames later its icon has moved to
        // the centre.
        assertEquals(2, g.menuItem);
        press(LEFT);
        assertEquals(1, g.menuItem);
        frames(10);
        assertEquals("the selected icon in the centre", g.Cx.centerX, g.curPos[1][0], 3);
        // UP closes the menu, and within 25 frames its animation runs back to 0.
        press(UP);
        assertFalse(g.menuOpen);
        frames(25);
        assertEquals(0, g.menuAnim);
    }

    @Test
    public void j10_buyAFish() throws Exception {
        Main g = newGame();
        menu(0);
        assertTrue(g.aquarium.buyingFish);
        // The shop opens on item 0; RIGHT moves to item 1, and its price is queued as the text "N
        // Coins".
        press(RIGHT);
        frames(1);
        assertEquals(1, g.selectedItem);
        assertTrue(shows(g.aquarium.fishCost[1] + " Coins"));
        // Buying item 1 takes 30 of the starting 50 and puts a species-2 fish in slot 0, and
        // pendingFish 0 opens its naming.
        press(FIRE);
        assertEquals(1, g.aquarium.fishCount);
        assertEquals(50 - g.aquarium.fishCost[1], g.aquarium.money);
        assertEquals(2, g.fishes[0].species);
        assertEquals("naming opens", 0, g.aquarium.pendingFish);
    }

    @Test
    public void j11_nameAFish() throws Exception {
        Main g = newGame();
        menu(0);
        press(FIRE);
        // Two taps of '2' give B, and '3' appends D as a new letter.
        press('2');
        press('2');
        press('3');
        assertEquals("BD", g.fishes[0].name);
        // UP deletes the last letter and RIGHT appends a space, as editText does.
        press(UP);
        press(RIGHT);
        assertEquals("B ", g.fishes[0].name);
        // FIRE on the name 3EYE turns the fish into species 9, still one fish. Then DOWN and FIRE
        // close the naming.
        g.fishes[0].name = "3EYE";
        press(FIRE);
        assertEquals(9, g.fishes[0].species);
        assertEquals(1, g.aquarium.fishCount);
        press(DOWN);
        press(FIRE);
        assertEquals(-1, g.aquarium.pendingFish);
    }

    @Test
    public void j12_sellAFish() throws Exception {
        Main g = newGame();
        menu(1);
        assertEquals(g.Cx.textLines[27], bubble(g));
        int fish = buyFish(3);
        long money = g.aquarium.money;
        menu(1);
        assertTrue(g.aquarium.removingFish);
        press(FIRE);
        assertEquals(0, g.aquarium.fishCount);
        // The refund is half the shop price, rounded down: item 3 costs 60, so 30 comes back, and
        // the slot becomes null.
        assertEquals(money + g.aquarium.fishCost[3] / 2, g.aquarium.money);
        assertNull(g.fishes[fish]);
    }

    @Test
    public void j13_shopDecorFiltersAndBackgrounds() throws Exception {
        Main g = newGame();
        AquariumState a = g.aquarium;
        a.money = 1000;
        menu(2);
        assertTrue(a.addingDecor);
        // From item 17 RIGHT reaches 18, the last of the 19 items.
        g.selectedItem = 17;
        press(RIGHT);
        assertEquals("19 items", 18, g.selectedItem);
        g.selectedItem = 1;
        // Item 1 is a filter: it sets filterLevel 1 and costs 50.
        press(FIRE);
        assertEquals(1, a.filterLevel);
        assertEquals(1000 - a.decorCost[1], a.money);
        // Shop item 14 places decor type 10, and buyDecor's second FIRE drops it, clearing
        // decorIndex.
        int decor = buyDecor(14);
        assertEquals(10, a.decorType[decor]);
        assertEquals(-1, a.decorIndex);
        menu(2);
        // Item 16 opens the colour slider. RIGHT changes the pending colour, and FIRE pays 30 and
        // sets mode 1.
        g.selectedItem = 16;
        press(FIRE);
        assertTrue(a.changingBg);
        int colour = g.Cx.packRgb(a.pendingR, a.pendingG, a.pendingB);
        press(RIGHT);
        assertNotEquals(colour, g.Cx.packRgb(a.pendingR, a.pendingG, a.pendingB));
        long money = a.money;
        press(FIRE);
        assertEquals(1, a.bgMode);
        assertEquals(money - a.decorCost[16], a.money);
        // Items 17 and 18 may open the slider, so a second FIRE confirms it; items 16 to 18 give
        // mode item - 15, and item 15 gives mode 0.
        for (int item : new int[] {17, 18, 15}) {
            menu(2);
            g.selectedItem = (short) item;
            press(FIRE);
            if (a.changingBg) {
                press(FIRE);
            }
            assertEquals(item == 15 ? 0 : item - 15, a.bgMode);
        }
    }

    @Test
    public void j14_removeDecor() throws Exception {
        Main g = newGame();
        menu(3);
        assertEquals(g.Cx.textLines[28], bubble(g));
        buyDecor(5);
        long money = g.aquarium.money;
        menu(3);
        assertTrue(g.aquarium.removingDecor);
        press(FIRE);
        assertEquals(0, g.aquarium.decorCount);
        // The refund is half the price, rounded down: shop item 5 costs 15, so 7 comes back.
        assertEquals(money + g.aquarium.decorCost[5] / 2, g.aquarium.money);
    }

    @Test
    public void j15_moveDecor() throws Exception {
        Main g = newGame();
        AquariumState a = g.aquarium;
        buyDecor(4);
        buyDecor(5);
        menu(4);
        assertTrue(a.decorMenu);
        // RIGHT in the decor menu picks item 1; FIRE starts moving it and closes the menu.
        press(RIGHT);
        assertEquals(1, a.decorIndex);
        press(FIRE);
        assertFalse(a.decorMenu);
        short x = a.decorPos[1][0];
        short y = a.decorPos[1][1];
        // LEFT and DOWN move the item left and lower, and FIRE drops it.
        press(LEFT);
        press(DOWN);
        assertTrue(a.decorPos[1][0] < x);
        assertTrue(a.decorPos[1][1] > y);
        press(FIRE);
        assertEquals(-1, a.decorIndex);
        // Slot 1 then holds type 1 from shop item 5, and slot 0's y is smaller, so after the drop
        // the slots run from top to bottom.
        assertEquals("the lower item is drawn last", 1, a.decorType[1]);
        assertTrue(a.decorPos[0][1] < a.decorPos[1][1]);
    }

    @Test
    public void j16_fishInfo() throws Exception {
        Main g = newGame();
        menu(5);
        assertEquals(g.Cx.textLines[27], bubble(g));
        buyFish(0);
        buyFish(1);
        g.fishes[1].name = "DORY";
        menu(5);
        // The info box starts on fish 0, and DOWN moves to fish 1.
        assertEquals(0, g.aquarium.selectedFish);
        press(DOWN);
        assertEquals(1, g.aquarium.selectedFish);
        frames(2);
        assertTrue(shows("DORY"));
        assertTrue(shows(g.Cx.textLines[52]));
        assertTrue(shows(g.Cx.textLines[22]) || shows(g.Cx.textLines[23]) || shows(g.Cx.textLines[24]));
        assertEquals(0, g.fishes[1].ageDays);
        press(FIRE);
        assertEquals(-1, g.aquarium.selectedFish);
    }

    @Test
    public void j17_feedDropsPelletsThatFishEat() throws Exception {
        Main g = newGame();
        int fish = buyFish(0);
        Fish f = g.fishes[fish];
        // Low hunger makes any eaten pellet show as a rise to 2500. After feeding, pelletTimer is
        // within 5 of 0.
        f.hunger = 1000;
        menu(6);
        assertEquals(0, g.pelletTimer, 5);
        int y = g.pelletY[1];
        frames(10);
        assertTrue("pellets sink", g.pelletY[1] > y);
        menu(6);
        assertEquals(g.Cx.textLines[29], bubble(g));
        // Each frame the fish is put on the pellet it chases, so eating does not wait for the
        // swim; the loop gives up after 100 frames.
        for (int i = 0; i < 100 && f.hunger < 2500; i++) {
            if (f.pelletIndex > -1) {
                f.posX = (short) g.pelletX[f.pelletIndex];
                f.posY = (short) g.pelletY[f.pelletIndex];
            }
            frames(1);
        }
        assertTrue("a pellet eaten", f.hunger >= 2500);
    }

    @Test
    public void j18_knockOnTheGlassScaresNearbyFish() throws Exception {
        Main g = newGame();
        Fish f = g.fishes[buyFish(0)];
        menu(7);
        assertTrue(g.aquarium.draggingFish);
        // RIGHT and DOWN move the knock point right of and below the centre; the fish is put there
        // at speed 0.
        press(RIGHT);
        press(DOWN);
        assertTrue(g.aquarium.dragX > g.Cx.centerX && g.aquarium.dragY > g.Cx.centerY);
        f.posX = g.aquarium.dragX;
        f.posY = g.aquarium.dragY;
        f.speed = 0;
        // FIRE knocks: the dialog closes, the effect timer starts, and the fish gets speed 8 and a
        // target off either side of the screen.
        press(FIRE);
        assertFalse(g.aquarium.draggingFish);
        assertTrue(g.aquarium.effectTimer > 0);
        assertEquals(8, f.speed);
        assertTrue("flees off the screen", f.targetX < 0 || f.targetX > g.Cx.width);
    }

    @Test
    public void j19_cleanTheTank() throws Exception {
        Main g = newGame();
        menu(8);
        assertEquals(g.Cx.textLines[45], bubble(g));
        g.aquarium.level = 3;
        menu(8);
        assertTrue(g.aquarium.spongeTimer > 0);
        frames(50);
        assertEquals(0, g.aquarium.level);
        assertEquals(0, g.aquarium.spongeTimer, 70);
    }

    @Test
    public void j20_lifeOfTheTank() throws Exception {
        Main g = newGame();
        AquariumState a = g.aquarium;
        Fish old = g.fishes[buyFish(0)];
        Fish one = g.fishes[buyFish(1)];
        Fish two = g.fishes[buyFish(1)];
        // Zero hunger kills the fish within 13 frames. A stayTimer of 0 then lets it be removed,
        // leaving two fish.
        old.hunger = 0;
        frames(13);
        assertEquals("dies", 1, old.state);
        assertEquals(1, a.deadFish);
        old.stayTimer = 0;
        frames(13);
        assertEquals("is removed", 2, a.fishCount);
        assertEquals(0, a.deadFish);
        // Two fish with all stats at 9000 are held together at 40, 80 without speed for up to 15
        // frames, until they pair.
        for (Fish f : new Fish[] {one, two}) {
            happy(f, 40, 80);
            f.speed = 0;
        }
        for (int i = 0; i < 15 && one.partner < 0; i++) {
            frames(1);
            one.posX = two.posX = 40;
            one.posY = two.posY = 80;
        }
        assertTrue("pair", one.partner > -1 && two.partner > -1);
        // Once the first fish stands on its target, a baby follows within 3 frames in slot 2, as
        // species 2 like its parents, and its naming opens.
        one.posX = one.targetX;
        frames(3);
        assertEquals("a baby", 3, a.fishCount);
        assertEquals(2, a.pendingFish);
        assertEquals(2, g.fishes[2].species);
        long money = a.money;
        // For 13 frames rnd(0.5) makes every random pick about half its range, which lets income
        // be paid; a plain Random is then put back.
        g.Cx.random = rnd(0.5);
        frames(13);
        g.Cx.random = new java.util.Random();
        assertTrue("income paid", a.money > money);
    }

    @Test
    public void j21_pauseMenu() throws Exception {
        Main g = newGame();
        press(STAR);
        assertTrue(g.Cx.paused);
        press(DOWN);
        assertEquals(1, g.pauseLine);
        press(UP);
        press(FIRE);
        assertEquals(0, g.Cx.soundVolume);
        press(FIRE);
        assertEquals(50, g.Cx.soundVolume);
        press(DOWN);
        press(FIRE);
        assertFalse(g.Cx.paused);
        // hideNotify pauses again, and opening a dialog clears the pause within 12 frames.
        g.Cx.hideNotify();
        assertTrue(g.Cx.paused);
        menu(0);
        frames(12);
        assertFalse("a dialog cancels the pause", g.Cx.paused);
    }
}
