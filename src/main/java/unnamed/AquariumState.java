package unnamed;

/**
 * The state of one tank: money, dirt, decor, background and the dialog or mode that is open, with
 * the shop's price lists and the layout tables that go with it. A new game starts from these
 * values; loadGame overwrites the saved ones.
 */
public class AquariumState {

    // fish slots, and the most decor items; removeDecor bounds its shift by slotCount
    public short slotCount = 10;

    public short maxDecor = 10;

    public short fishCount = 0;

    // dead fish still floating in the tank
    public short deadFish = 0;

    public long money = 50;

    public long lastMoney = 50;

    // price of each species, species 1 at index 0; there is no species 8, and 9 is the 3EYE fish
    public int[] fishCost = {20, 30, 45, 60, 80, 100, 150, 0, 200};

    // shop items: 0-3 filters, 4-14 decor types 0-10, 15 default background, 16 plain colour, 17
    // fading colour, 18 rainbow
    public int[] decorCost = {10, 50, 100, 200, 15, 15, 20, 20, 25, 30, 40, 40, 50, 60, 80, 0, 30, 50, 80};

    // dirt level: one pile each, up to maxLevel
    public short level = 0;

    public short maxLevel = 30;

    // pile positions, one row of x, y per level
    public short[][] pilePos = new short[maxLevel][2];

    // time of the last dirt update
    public long lastTick;

    // the dirt clock counts units of 2^timeShift ms in the game, and of 2^(timeShift+4) ms while
    // the game is closed
    public short timeShift = 16;

    // phase-4 passes that a dead fish floats before it is removed
    public short stayTime = 20;

    // filter icon: frame counter and frames per step (2 clean, 1 dirty, 0 or less stopped)
    public short filterTick = 0;

    public short filterSpeed = 2;

    public char filterLevel = 0;

    // 0 default, 1 plain colour, 2 fading colour, 3 rainbow
    public short bgMode = 0;

    public char bgR;

    public char bgG;

    public char bgB;

    // colour and mode shown while the colour slider is open, -1 when it is closed
    public int pendingMode = -1;

    public char pendingR;

    public char pendingG;

    public char pendingB;

    public short decorCount = 0;

    // decor types, -1 for a free slot, and their x, y
    public short[] decorType = new short[20];

    public short[][] decorPos = new short[20][2];

    // decor being picked or moved, -1 for none
    public short decorIndex = -1;

    public short decorStepX = 2;

    public short decorStepY = 1;

    // sponge timer: the pile being cleaned times 1000
    public short spongeTimer = 0;

    // fish shown in the info box, and the new fish being named, -1 for none
    public short selectedFish = -1;

    public short pendingFish = -1;

    // knocking pointer and the frames of knocking left
    public short dragX;

    public short dragY;

    public short effectTimer = 0;

    public boolean buyingFish = false;

    public boolean removingFish = false;

    public boolean addingDecor = false;

    public boolean removingDecor = false;

    public boolean changingBg = false;

    public boolean decorMenu = false;

    public boolean draggingFish = false;

    // per species, the eyes' x, y facing right and then facing left, -1 for no eyes
    public short[][] eyesOffset = {{17, 10, 0, 10}, {17, 10, 0, 10}, {17, 10, 0, 10}, {17, 10, 0, 10},
            {17, 10, 0, 10}, {17, 10, 0, 10}, {17, 10, 0, 10}, {-1, -1, -1, -1}, {17, 8, 0, 8}};

    // per species, the newborn mark's x, y from the fish centre, facing right and then facing left
    public short[][] newbornOffset = {{-16, -18, 16, -18}, {-16, -18, 16, -18}, {-16, -18, 16, -18},
            {-16, -18, 16, -18}, {-16, -18, 16, -18}, {-16, -18, 16, -18}, {-16, -18, 16, -18},
            {-16, -18, 16, -18}, {-16, -18, 16, -18}};

    public AquariumState() {
        for (int i = 0; i < decorType.length; i++) {
            decorType[i] = -1;
        }
    }
}
