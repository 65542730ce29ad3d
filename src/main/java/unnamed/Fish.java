package unnamed;

/**
 * One fish of the tank: what it is, its stats, where it swims and its trail of bubbles. Stats run
 * from 0 to 10000, and a live fish (state 0) with a stat at 0 dies (state 1).
 */
public class Fish {

    // length of the bubble trail, the same for every fish
    public static int trailLength = 3;

    public String name = "";

    public short species;

    public long colorA;

    public long colorB;

    public char imageIndex;

    public long birthTime;

    public long ageDays;

    public short state = 0;

    public int hunger = 8000;

    public int cleanliness = 8000;

    public int mood = 8000;

    public short pose;

    public short stayTimer;

    public short posX;

    public short posY;

    public short targetX;

    public short targetY;

    public short speed;

    public short animTick;

    public short frameOffset;

    // mate while pairing, -1 for none
    public short partner = -1;

    // food pellet being chased, -1 for none
    public short pelletIndex = -1;

    public short[] trailX = new short[trailLength];

    public short[] trailY = new short[trailLength];

    /**
     * The trail bubbles start more than 100 px above the top, so the first frame restarts them at
     * the fish.
     */
    public Fish() {
        for (int i = 0; i < trailLength; i++) {
            trailY[i] = -101;
        }
    }
}
