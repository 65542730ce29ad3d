/*
 * Calls Main's per-tick rules directly and checks their effect on the fish and the tank. The rules
 * covered are death and removal with its renumbering of slots, mood from company, poses, pairing,
 * birth, income and the choice of pellet. Randomness is fixed with rnd wherever a rule draws.
 */
package pelrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pelrirel.Phone.*;

import org.junit.Test;

import unnamed.Fish;

/**
 * The rules that onTick and the fish follow: death and removal, mood, poses, pairing, birth,
 * income and the choice of food.
 */
public class TankLifeTest {

    /**
     * Stores one below the wanted phase, so the phase that onTick handles is the one asked for.
     */
    private static void tick(Main m, int phase) {
        m.tickPhase = (short) (phase - 1);
        m.onTick();
    }

    @Test
    public void aFishWithAStatAtZeroDiesFloatsAndIsTakenAway() throws Exception {
        Main m = fresh(true);
        Fish a = addFish(m, 1);
        Fish b = addFish(m, 2);
        Fish c = addFish(m, 3);
        Fish d = addFish(m, 3);
        a.hunger = 0;
        // Phase 1 kills a fish with a stat at 0: its state becomes 1, its other two stats are
        // zeroed, and its stayTimer starts at stayTime.
        tick(m, 1);
        assertEquals(1, a.state);
        assertEquals(0, a.cleanliness + a.mood);
        assertEquals(m.aquarium.stayTime, a.stayTimer);
        assertEquals(0, b.state);
        tick(m, 1);
        assertEquals("dies once", 1, m.aquarium.deadFish);
        // Phase 4 counts the dead fish's stayTimer down by one while it is above 0.
        tick(m, 4);
        assertEquals(m.aquarium.stayTime - 1, a.stayTimer);
        assertEquals(4, m.aquarium.fishCount);

        // With stayTimer at 0, phase 4 removes fish 0 and moves the last fish, d, into its slot.
        // Links to slot 3 become links to 0, and links to the removed fish become -1.
        a.stayTimer = 0;
        int clean = b.cleanliness;
        int mood = b.mood;
        a.partner = 1;
        b.partner = 0;
        c.partner = 3;
        d.partner = 2;
        m.aquarium.selectedFish = 3;
        m.aquarium.pendingFish = 3;
        tick(m, 4);
        assertEquals(3, m.aquarium.fishCount);
        assertEquals(0, m.aquarium.deadFish);
        assertSame(d, m.fishes[0]);
        assertSame(b, m.fishes[1]);
        assertSame(c, m.fishes[2]);
        assertNull(m.fishes[3]);
        // Removal costs each remaining fish 1000 cleanliness and 1000 mood.
        assertEquals(clean - 1000, b.cleanliness);
        assertEquals(mood - 1000, b.mood);
        assertEquals("the mate of the removed fish is free", -1, b.partner);
        assertEquals("the moved fish keeps its mate", 0, c.partner);
        assertEquals(2, d.partner);
        assertEquals("its info box follows it", 0, m.aquarium.selectedFish);
        assertEquals("and its naming dialog", 0, m.aquarium.pendingFish);

        // Removing the selected last slot, 2, leaves selection at 1, the new last.
        m.aquarium.selectedFish = 2;
        m.removeFish(2);
        assertEquals("an info box on a removed last fish moves to the new last", 1, m.aquarium.selectedFish);
    }

    @Test
    public void moodFollowsTheCompany() throws Exception {
        Main m = fresh(true);
        Fish a = addFish(m, 1);
        int mood = a.mood;
        tick(m, 1);
        // A lone fish loses 10 mood in phase 1.
        assertEquals("alone", mood - 10, a.mood);
        Fish b = addFish(m, 2);
        Fish c = addFish(m, 2);
        // The draw is fixed at 0.5, so the mate each fish picks is the same on every run.
        m.Cx.random = rnd(0.5);
        int moodA = a.mood;
        int moodB = b.mood;
        tick(m, 1);
        assertEquals("the mate is fish 1, another species", moodA - 5, a.mood);
        assertEquals("the mate is itself", moodB + 10, b.mood);
        assertTrue(c.mood > 0);
    }

    @Test
    public void posesFollowTheStats() throws Exception {
        Main m = fresh(true);
        Fish[] f = new Fish[6];
        for (int i = 0; i < f.length; i++) {
            f[i] = addFish(m, 1);
            happy(f[i], 50, 50);
        }
        f[0].partner = 1;
        f[1].partner = 0;
        f[1].hunger = 0;
        f[2].hunger = 0;
        // Expected poses: the pair shows 2 even though fish 1 has hunger 0, hunger 0 alone gives
        // 1, mood 900 gives 4, cleanliness 1500 gives 3, and hunger 5000 gives 0.
        f[3].mood = 900;
        f[4].cleanliness = 1500;
        f[5].hunger = 5000;
        tick(m, 3);
        int[] poses = {2, 2, 1, 4, 3, 0};
        for (int i = 0; i < f.length; i++) {
            assertEquals("fish " + i, poses[i], f[i].pose);
        }
        // A second phase 3 moves fish 0 back to 0 and fish 3 from 4 to 5. With all three stats at
        // 9001, a single fish shows 2, like a pair.
        tick(m, 3);
        assertEquals(0, f[0].pose);
        assertEquals(5, f[3].pose);
        f[5].hunger = f[5].cleanliness = f[5].mood = 9001;
        tick(m, 3);
        assertEquals(2, f[5].pose);
    }

    @Test
    public void onlyCloseHappyFishOfOneSpeciesPair() throws Exception {
        Main m = fresh(true);
        Fish a = addFish(m, 3);
        Fish b = addFish(m, 3);
        Fish c = addFish(m, 4);
        Fish d = addFish(m, 4);
        happy(a, 40, 80);
        happy(b, 44, 80);
        happy(c, 40, 80);
        happy(d, 40, 80);
        // The partners sum to -1 + 3 only if all four stay -1. a and b sit 4 px apart, and c and d
        // differ in mood.
        d.mood = 8000;
        tick(m, 10);
        assertEquals("too far, other species, not happy", -1, a.partner + b.partner + c.partner + d.partner + 3);

        // At 3 px apart the two fish of species 3 pair. b is moved to a's x of 40 plus 32, and
        // both head to width + 64. Pairing also resets a's cleanliness to 10000.
        b.posX = 43;
        tick(m, 10);
        assertEquals(1, a.partner);
        assertEquals(0, b.partner);
        assertEquals(-1, c.partner);
        assertEquals("the mate goes 32 px ahead", 72, b.posX);
        assertEquals(m.Cx.width + 64, a.targetX);
        assertEquals(a.targetX, b.targetX);
        assertEquals(10000, a.cleanliness);
    }

    @Test
    public void aPairThatArrivesHasABabyOrSplitsInAFullTank() throws Exception {
        Main m = fresh(true);
        Fish a = addFish(m, 6);
        Fish b = addFish(m, 6);
        a.partner = 1;
        b.partner = 0;
        // An arriving pair with a free slot gets a baby in slot 2. The baby takes a's colorB as
        // colorA and b's colorA as colorB. Both parents drop to mood 7000 and unpair.
        m.pickNewFishTarget((char) 0);
        assertEquals(3, m.aquarium.fishCount);
        assertEquals("the baby is named next", 2, m.aquarium.pendingFish);
        Fish baby = m.fishes[2];
        assertEquals(6, baby.species);
        assertEquals(a.colorB, baby.colorA);
        assertEquals(b.colorA, baby.colorB);
        assertEquals(7000, a.mood);
        assertEquals(7000, b.mood);
        assertEquals(-1, a.partner + b.partner + 1);
        assertTrue(m.bubblesPopping);

        // With all 3 slots full, the pair only splits and shows the no-room text that the shop
        // also uses.
        m.aquarium.slotCount = 3;
        a.partner = 1;
        b.partner = 0;
        m.pickNewFishTarget((char) 1);
        assertEquals(3, m.aquarium.fishCount);
        assertEquals(-1, a.partner + b.partner + 1);
        assertEquals(m.Cx.textLines[35], bubble(m));
    }

    @Test
    public void incomeIsPaidWhenTheStatsAddUpToMoreThanOne() throws Exception {
        Main m = fresh(true);
        Fish f = addFish(m, 1);
        long money = m.aquarium.money;
        m.Cx.random = rnd(0.5);
        tick(m, 5);
        // These cases fit each stat counting 2 at 8000, 1 at 4000 and 0 at 3999. One fish at 8000
        // earns 6, and the bubble reads text 42, then the amount, then text 12.
        assertEquals("8000 in each stat gives 2", money + 6, m.aquarium.money);
        assertEquals(m.Cx.textLines[42] + "6 " + m.Cx.textLines[12], bubble(m));
        // These stats sum to 1, which is not more than one, so collectIncome pays nothing.
        f.hunger = 4000;
        f.cleanliness = 3999;
        f.mood = 3999;
        m.collectIncome();
        assertEquals(money + 6, m.aquarium.money);
    }

    @Test
    public void aFishGoesForAPelletStillInTheWater() throws Exception {
        Main m = fresh(true);
        Fish f = addFish(m, 1);
        m.dropPellets(m.Cx.centerX);
        // Pellet 1 is moved below height, the y that eaten pellets are given, so with the draw at
        // 0.5 the fish aims at pellet 2.
        m.pelletY[0] = m.Cx.height - 20;
        m.pelletY[1] = m.Cx.height + 20;
        m.pelletY[2] = m.Cx.height - 20;
        m.Cx.random = rnd(0.5);
        m.updateFish((char) 0);
        assertEquals("pellet 1 is eaten", 2, f.pelletIndex);
        // On reaching its pellet, the fish gains 1500 hunger, drops its target, and the pellet is
        // parked at height + 20.
        f.posX = (short) m.pelletX[2];
        f.posY = (short) m.pelletY[2];
        int hunger = f.hunger;
        m.updateFish((char) 0);
        assertEquals(hunger + 1500, f.hunger);
        assertEquals(-1, f.pelletIndex);
        assertEquals(m.Cx.height + 20, m.pelletY[2]);
    }
}
