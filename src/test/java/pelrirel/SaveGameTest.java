/*
 * Checks that saveGame and loadGame carry the tank and its fish through the "Aquarium" record
 * store, and how the time since saving changes stats, pile level and money on load. setRecord and
 * record read and rewrite single records as decimal text, so a test can save, move the saved
 * timestamps back, and then load into another Main.
 */
package pelrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pelrirel.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.AquariumState;
import unnamed.Fish;

/**
 * The records that saveGame writes and loadGame reads back, and what the time away does.
 */
public class SaveGameTest {

    /**
     * Overwrites record id with the decimal text of value. The store is opened without creating
     * it, so this only works after saveGame has made it.
     */
    private static void setRecord(int id, long value) throws Exception {
        RecordStore r = RecordStore.openRecordStore("Aquarium", false);
        byte[] b = Long.toString(value).getBytes();
        r.setRecord(id, b, 0, b.length);
        r.closeRecordStore();
    }

    /**
     * Returns record id as text in the platform charset. Like setRecord, it needs the store to
     * exist already.
     */
    private static String record(int id) throws Exception {
        RecordStore r = RecordStore.openRecordStore("Aquarium", false);
        String s = new String(r.getRecord(id));
        r.closeRecordStore();
        return s;
    }

    @Test
    public void theSavedTankLoadsBackWhole() throws Exception {
        Main m = fresh(true);
        AquariumState a = m.aquarium;
        a.level = 4;
        a.money = 1234;
        a.filterLevel = 3;
        a.bgMode = 2;
        a.bgR = 1;
        a.bgG = 2;
        a.bgB = 3;
        a.decorType[0] = 3;
        a.decorPos[0][0] = 40;
        a.decorPos[0][1] = 200;
        a.decorType[1] = 7;
        a.decorPos[1][0] = 90;
        a.decorPos[1][1] = 210;
        a.decorCount = 2;
        Fish nemo = addFish(m, 5);
        nemo.name = "NE MO";
        nemo.hunger = 6000;
        nemo.mood = 7000;
        Fish dead = addFish(m, 9);
        dead.state = 1;
        dead.stayTimer = 6;
        a.deadFish = 1;
        m.saveGame();

        // Twelve records are written. Record 3 holds bgMode, record 8 the decor as type,x,y
        // triples each ended by a comma, record 9 the money, and record 11 the first fish,
        // starting with 0 and then its name and hunger.
        assertEquals(12, records("Aquarium"));
        assertEquals("2", record(3));
        assertEquals("3,40,200,7,90,210,", record(8));
        assertEquals("1234", record(9));
        assertTrue(record(11).startsWith("0,NE MO,6000,"));

        Main n = fresh(false);
        AquariumState b = n.aquarium;
        assertEquals("less than a unit of time away takes one pile off", 3, b.level);
        assertEquals(1234, b.money);
        assertEquals(1234, b.lastMoney);
        assertEquals(3, b.filterLevel);
        assertEquals(2, b.bgMode);
        assertEquals(1, b.bgR);
        assertEquals(3, b.bgB);
        assertEquals(2, b.decorCount);
        assertEquals(7, b.decorType[1]);
        assertEquals(210, b.decorPos[1][1]);
        assertEquals("the other slots are free", -1, b.decorType[2]);
        assertEquals(2, b.fishCount);
        Fish f = n.fishes[0];
        assertEquals("NE MO", f.name);
        assertEquals(5, f.species);
        assertEquals(6000, f.hunger);
        assertEquals(7000, f.mood);
        assertEquals(nemo.colorB, f.colorB);
        assertEquals(nemo.birthTime, f.birthTime);
        Fish d = n.fishes[1];
        assertEquals(1, d.state);
        assertEquals(6, d.stayTimer);
        assertEquals(1, b.deadFish);
        // Either value passes, so the check does not depend on the exact y of the float.
        assertTrue("the dead fish floats at the top", d.posY == 4 || d.posY == 5);
    }

    @Test
    public void timeAwayMakesTheFishHungryAndTheTankDirty() throws Exception {
        Main m = fresh(true);
        m.aquarium.level = 4;
        Fish f = addFish(m, 1);
        f.hunger = 5000;
        f.cleanliness = 50;
        m.saveGame();
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000;
        setRecord(1, twoHoursAgo);
        setRecord(10, twoHoursAgo);

        Main n = fresh(false);
        // 7200 s at one point per 100 s takes 72 from hunger. Cleanliness would lose 90 at one per
        // 80 s but stops at 0. The level gains 7,200,000 / 1,048,576 = 6 whole piles, so 4 + 6 - 1
        // = 9.
        assertEquals("1 a 100 s", 5000 - 72, n.fishes[0].hunger);
        assertEquals("1 a 80 s, not below 0", 0, n.fishes[0].cleanliness);
        assertEquals("one pile a 2^20 ms, less one", 4 + 6 - 1, n.aquarium.level);

        // Thirty days away would add far more piles than fit, so the level stops at maxLevel.
        setRecord(1, System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        n = fresh(false);
        assertEquals(n.aquarium.maxLevel, n.aquarium.level);
    }

    @Test
    public void halfADayAwayPaysTheIncomeNowAndThen() throws Exception {
        Main m = fresh(true);
        m.aquarium.money = 100;
        addFish(m, 1);
        m.saveGame();
        // Each row gives hours away, the random value in percent, and the expected money. After 13
        // hours a draw of 0.9 pays 4 but 0.5 pays nothing, and after 11 hours nothing is paid at
        // either draw.
        long[][] cases = {{13, 90, 104}, {13, 50, 100}, {11, 90, 100}};
        for (long[] c : cases) {
            setRecord(10, System.currentTimeMillis() - c[0] * 3600 * 1000);
            // The random source is fixed before loadGame, so the draw made during the load is the
            // one the row names.
            Main n = blank();
            n.Cx.random = rnd(c[1] / 100.0);
            n.loadGame();
            assertEquals(c[0] + " hours away, chance " + c[1] + ": stats of 7532, 7415, 8000 give 4", c[2],
                n.aquarium.money);
        }
    }
}
