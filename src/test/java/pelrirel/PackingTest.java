/*
 * Builds tanks with fresh(true), so no game loop runs and the slot arrays change only through the
 * calls here. Each test removes an item from the middle and checks that the last used slot moves
 * into the gap and that the freed slot is the next one found. Decor is added and counted by hand,
 * so the test also lowers decorCount itself after each removeDecor.
 */
package pelrirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static pelrirel.Phone.*;

import org.junit.Test;

import unnamed.AquariumState;
import unnamed.Fish;

/**
 * removeFish and removeDecor keep the used slots packed at the front.
 */
public class PackingTest {

    @Test
    public void removeFishMovesTheLastFishIntoTheGap() throws Exception {
        Main m = fresh(true);
        Fish a = addFish(m, 1);
        Fish b = addFish(m, 2);
        Fish c = addFish(m, 3);
        Fish d = addFish(m, 4);
        int image = b.imageIndex;
        // Removing slot 1 of four moves d from slot 3 into the gap. b's image slot is cleared and
        // becomes the next free one, and slot 3 becomes the next free fish slot.
        m.removeFish(1);
        assertSame(a, m.fishes[0]);
        assertSame(d, m.fishes[1]);
        assertSame(c, m.fishes[2]);
        assertNull(m.fishes[3]);
        assertEquals(3, m.aquarium.fishCount);
        assertNull(m.Cx.images[image]);
        assertEquals(image, m.findFreeImageSlot());
        assertEquals(3, m.findFreeFishIndex());
        // Slot 2 is now the last used one, so removing it moves nothing.
        m.removeFish(2);
        assertNull(m.fishes[2]);
        assertSame(d, m.fishes[1]);
    }

    @Test
    public void removeDecorMovesTheLastItemIntoTheGap() throws Exception {
        Main m = fresh(true);
        AquariumState a = m.aquarium;
        // Places types 4, 5 and 6 in slots 0 to 2 at x 40, 50 and 60.
        for (short type = 4; type < 7; type++) {
            a.decorIndex = (short) m.findFreeDecorSlot();
            a.decorType[a.decorIndex] = type;
            a.decorPos[a.decorIndex][0] = (short) (10 * type);
            a.decorCount++;
        }
        // Removing slot 0 moves type 6 and its x of 60 from slot 2 into it, giving 6, 5, -1; slot
        // 2 is then the next free one.
        m.removeDecor(0);
        a.decorCount--;
        assertArrayEquals(new short[] {6, 5, -1, -1}, new short[] {a.decorType[0], a.decorType[1], a.decorType[2],
            a.decorType[3]});
        assertEquals(60, a.decorPos[0][0]);
        assertEquals(2, m.findFreeDecorSlot());
        m.removeDecor(1);
        a.decorCount--;
        assertEquals(6, a.decorType[0]);
        assertEquals(-1, a.decorType[1]);
    }
}
