/*
 * Drives the shop on the shared game through menu, selectedItem and FIRE. It checks that refused
 * purchases show the right text and leave money, fish, decor and background unchanged, and that
 * selling is held back while a dead fish remains.
 */
package pelrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pelrirel.Phone.*;

import org.junit.Test;

import unnamed.AquariumState;
import unnamed.Fish;

/**
 * The shop takes money only when there is enough and only for what has room, and selling waits
 * for the dead fish to be taken away.
 */
public class ShopRulesTest {

    /**
     * Asserts that the purchase shows text and changes nothing. It then clears textFrames, and if
     * the shop is left in buyingFish or addingDecor it presses DOWN then FIRE, so the next call
     * starts from the same screen.
     */
    private static void refused(int menu, int item, String text) throws Exception {
        Main g = game;
        long money = g.aquarium.money;
        int fish = g.aquarium.fishCount;
        int decor = g.aquarium.decorCount;
        menu(menu);
        g.selectedItem = (short) item;
        press(FIRE);
        assertEquals(text, bubble(g));
        assertEquals(money, g.aquarium.money);
        assertEquals(fish, g.aquarium.fishCount);
        assertEquals(decor, g.aquarium.decorCount);
        assertFalse(g.aquarium.changingBg);
        g.textFrames = 0;
        if (g.aquarium.buyingFish || g.aquarium.addingDecor) {
            press(DOWN);
            press(FIRE);
        }
    }

    @Test
    public void theShopRefusesWithoutMoneyOrRoom() throws Exception {
        Main g = newGame();
        AquariumState a = g.aquarium;
        String[] t = g.Cx.textLines;
        // One short of the first fish's price gives text 25, the same refusal as for decor items 4
        // and 16 below.
        a.money = a.fishCost[0] - 1;
        refused(0, 0, t[25]);
        a.money = a.decorCost[4] - 1;
        refused(2, 4, t[25]);
        refused(2, 16, t[25]);
        buyFish(0);
        a.money = 1000;
        // With one fish bought and one slot, there is no room, which gives text 35. maxDecor 0
        // gives text 36 for decor, even though money is plenty.
        a.slotCount = 1;
        refused(0, 0, t[35]);
        a.maxDecor = 0;
        refused(2, 4, t[36]);
    }

    @Test
    public void sellingWaitsForTheDeadFishToBeTakenAway() throws Exception {
        Main g = newGame();
        AquariumState a = g.aquarium;
        Fish dead = g.fishes[buyFish(0)];
        buyFish(1);
        dead.state = 1;
        dead.stayTimer = 500;
        a.deadFish = 1;
        // Opening sell with a dead fish shows text 26 instead of starting removal, and cuts the
        // dead fish's stayTimer to 0. Within 13 frames the dead fish is then gone, so the same
        // menu starts removingFish.
        menu(1);
        assertEquals(g.Cx.textLines[26], bubble(g));
        assertFalse(a.removingFish);
        assertEquals(0, dead.stayTimer);
        frames(13);
        assertEquals(1, a.fishCount);
        menu(1);
        assertTrue(a.removingFish);
    }
}
