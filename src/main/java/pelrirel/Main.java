/*
 * Runs a virtual aquarium game on a MIDlet. startApp creates the GameCanvas and starts a thread
 * that plays the intro and then the title screen, whose first two options enter runGame's frame
 * loop. Each game frame updates money, draws the scene and overlays, runs one phase of the
 * periodic events in onTick, and then handles one key, so all the methods share state through
 * aquarium, fishes and the many public fields below. loadGame reads the Aquarium store by record
 * number in the same order that saveGame writes it. Fish slots and decor slots are kept packed by
 * removeFish and removeDecor, but image slots are not, so each Fish keeps its own imageIndex.
 */
package pelrirel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import unnamed.AquariumState;
import unnamed.Fish;
import unnamed.GameCanvas;

/**
 * Runs the whole game on its own thread. startApp starts that thread, run hands over to mainLoop,
 * and the intro, title and game screens each loop until they finish, so startApp itself returns at
 * once.
 */
public class Main extends MIDlet implements Runnable {
  //The main class, where most of the drawing and logic functions are
  //It calls the canvas (GameCanvas class) to do most of the drawing

  public Display display;
  /**
   * startApp creates this once. A later startApp that finds it already set only makes it current
   * again.
   */
  public GameCanvas Cx;
  /**
   * Sized to slotCount by loadGame. Slots 0 to fishCount-1 are filled, and removeFish moves the
   * last fish into any gap, so most loops run to fishCount and read each slot without a null
   * check.
   */
  public Fish fishes[];

  public boolean firstRun=false;//used on title screen, true if this is the first time running this app

  /**
   * With 1+8+15 = 24, live fish images use slots 24 up to 24+slotCount-1, as handed out by
   * findFreeImageSlot. The seven shop preview images come right after them, from
   * itemBase+slotCount.
   */
  public short itemBase=1+8+15;//first slot on the images array for the fish images

  /**
   * Phases run from 0 to 10, so each job in onTick runs once every 11 frames.
   */
  public short tickPhase=0;//phase of the periodic events, incremented every frame and wraps after 10

  public AquariumState aquarium;

  /**
   * drawPauseMenu draws its marker band at centerY+2+16*pauseLine, so each row is 16 px apart.
   */
  public int pauseLine=0;//selected line on the pause menu, 0=sound 1=resume

/**
 * When buying, species selectedItem+1 is indexed through fishCost[selectedItem]. When adding, it
 * indexes decorCost. When removing, it is a fish slot or a decor slot.
 */
public short selectedItem=0;//id of the selected item on scroll selector

/**
 * Set when each dialog opens: 6 for buying (seven species), 18 for adding, and count minus one for
 * removing. The right key stops at this value.
 */
public short selectionMax=0;//max item id on scroll selector
public short dialogChoice=1;//current choice on the confirm selector, 1=accept 0=cancel
/**
 * Position of the slider on the gradient image in slot 9. The hue is sliderValue*360/width, so on
 * the 90 px gradient a value of 45 gives 45*360/90 = 180.
 */
public short sliderValue=50;

public int loadProgress=0;//current loading progress
/**
 * drawLoadingBar divides by this value, so it must be set above zero before the first bar is
 * drawn.
 */
public int loadTotal=0;//total steps of loading progress
public String loadingText="";//title of the loading progress bar

public short menuItem=0;//current menu option
/**
 * curPos and targetPos are sized from this value when the object is built, so changing it later
 * does not resize them.
 */
public short menuCount=9;//index of the last menu option
/**
 * While this is true, animateMenu raises menuAnim by 2 per frame up to 500, and then clears the
 * flag itself. While it is false, menuAnim falls by 2 to 0.
 */
public boolean menuOpen=false;
/**
 * The menu is drawn while this is above 0. The close paths clamp it to 40, so hiding the menu
 * takes 20 frames at 2 per frame.
 */
public int menuAnim=0;
/**
 * Vertical offset added to every icon: -40 puts the icons above the top edge and 0 shows them
 * fully. It follows -40+min(menuAnim,40).
 */
public int menuOffsetY=-40;
/**
 * Goes up 30 degrees per drawn menu frame, taken mod 360. It moves the selected icon around a
 * small circle.
 */
public int wheelAngle;

  /**
   * Built in loadGame, because the x positions depend on the canvas width.
   */
  public int menuLayout[][];//default menu layout, two rows, first contains the x coordinate,
  //second contains the y coordinate of menu icons
  public int curPos[][] = new int [menuCount+1][2];//current x and y positions
  public int targetPos[][] = new int [menuCount+1][2];//target x and y positions

  public short loopIndex;//loop counter of the menu animation
  /**
   * Index of the pile the sponge is on, set by updateDirt to spongeTimer/1000.
   */
  public short spongePile;

  public short spongeStep=70;//how much to subtract from the cleaning timer each frame

  public short pulseAngle;//angle of the sponge wobble
  public short targetX;//sponge target X
  public short targetY;//sponge target Y
  public short smoothX;//sponge smoothed X
  public short smoothY;//sponge smoothed Y

  public String textLines[]=new String[150];//array of text lines
  /**
   * wrapText sets this to 32 frames per line. drawTextLines takes one frame off only on frames
   * when it actually draws the bubble.
   */
  public int textFrames=0;//text bubble timer, defines life of the current text bubble for 'OK' button
  public int textLineCount=0;//number of text lines on the current bubble

  public int shownStat=0;//which stat bar is shown for the selected fish

  /**
   * Working copy shared by cycleRainbowColor and fadeColor. The phase that lasts between calls is
   * kept in mainColorPhase or altColorPhase.
   */
  public short colorPhase;

  //just used to save and retrieve the color phase for the two color effects
  public short altColorPhase=0;
  /**
   * The action panel's colour swatches use the main phase and the tank background uses the
   * alternate phase, so the two effects advance on their own.
   */
  public short mainColorPhase=0;

  /**
   * Channels worked out by the two colour effects just before packRgb.
   */
  public char colorR=0;
  public char colorG=0;
  public char colorB=0;

  /**
   * Loop counter of drawPiles, counting from pile 0 up to the current level.
   */
  public short pileIndex;
  /**
   * Left x of the terrain tile being drawn in drawBackground.
   */
  public short stripX;
  /**
   * The floor is drawn in 32 px tiles. Each tile is clipped to stripStep-7 = 25 px high, so the
   * lowest 7 rows of the image never show.
   */
  public short stripStep=32;
  /**
   * A char, so it can be passed straight to updateFish(char) and then used as an array index.
   */
  public char fishLoopIndex;

  /**
   * Also sizes the four bubble arrays below, which are built once from this value.
   */
  public short bubbleCount=5;//number of bubbles in a burst
  public boolean bubblesPopping=false;//draw hearts instead of coins on the burst
  public boolean bubblesSettled=true;//this is only true when there are no more bubbles on screen
  public short bubbleX[]=new short[bubbleCount];//each one of the bubblecount bubbles has one x
  public short bubbleY[]=new short[bubbleCount];//each one of the bubblecount bubbles has one y
  public short bubbleDX[]=new short[bubbleCount];//each one of the bubblecount bubbles has one x velocity
  public short bubbleVY[]=new short[bubbleCount];//each one of the bubblecount bubbles has one y velocity

  /**
   * Offset of the knocking hand, either 0 or 4 px. It flips every 32 ms, because it is bit 5 of
   * the clock shifted left by 2.
   */
  public short handShake;
  /**
   * Loop counter of drawDecor. It is separate from aquarium.decorIndex, which marks the decor item
   * being moved or chosen.
   */
  public short decorIndex;

  /**
   * dropPellets tests pellets 0, 1 and 2 by index, so pelletCount must stay at least 3.
   */
  public static int pelletCount=3;//number of food pellets dropped at once
  public int pelletX[]=new int[pelletCount];//x coordinates of each one of the pellets
  public int pelletY[]=new int[pelletCount];//y coordinates of each one of the pellets
  /**
   * Starting at 500 means no pellets are live at start. updatePellets does nothing until
   * dropPellets resets this to 0.
   */
  public int pelletTimer=500;//counts up to 500 while the pellets are in the water
  public static int particleCount=6;//number of bubbles in a rising bubble stream
  public int particleX[]=new int[particleCount];//x coordinates of each one of the particles
  public int particleY[]=new int[particleCount];//y coordinates of each one of the particles

  /**
   * Each number key sets this to 10, and each editText call lowers it until it reaches -20. When
   * it passes -10, the key group closes.
   */
  public int keyGroupTimer=0;
  /**
   * The starting value 60 matches no key, so the first key pressed appends a new letter instead of
   * cycling one.
   */
  public int lastKeyGroup=60;//last key group used on the text editing form, -1 for none
  /**
   * Both letter keys and right-key spacing work only while the name is shorter than this.
   */
  public int maxTextLength=10;//maximum length of text edit form

  /**
   * Body of the thread that startApp starts. When mainLoop returns, the MIDlet has already been
   * ended.
   */
  public void run(){
    mainLoop();
  }

  public void startApp() {
    try {
      // Plays note 1 for 1 ms at volume 1 through the MMAPI tone call. Any exception is swallowed,
      // so startup goes on without sound.
      Manager.playTone(1, 1, 1);
    }
    catch (Exception e) {}
    display=Display.getDisplay(this);
    // After a pause the host calls startApp again: the canvas and its game loop carry on.
    if (Cx!=null){
      display.setCurrent(Cx);
      return;
    }
    Cx=new GameCanvas();
    // If setCurrent throws, the exception is ignored and the game thread is still started.
    try{
      display.setCurrent(Cx);
    }catch(Exception ex){
    }
    // The game loops run on this thread so startApp can return. mainLoop ends the MIDlet itself
    // once the title screen exits.
    Thread thread = new Thread(this);
    // startApp returns as soon as the thread starts. All screens then run on this thread.
    thread.start();
  }

  /**
   * Runs on the game thread. The intro and the title screen each block until they finish, and then
   * destroyApp ends the MIDlet.
   */
  public void mainLoop(){
    Cx.setSize(Cx.getWidth(),Cx.getHeight());
    playIntro();
    showTitleScreen();
    destroyApp(true);
  }

  /**
   * Nothing is stopped on pause. When startApp is called again, its early return keeps the same
   * thread and canvas.
   */
  public void pauseApp() {}

  /**
   * Ignores the unconditional flag and always calls notifyDestroyed.
   */
  public void destroyApp(boolean u) {notifyDestroyed();}

  public static void quitApp(){}

  public void exitApp(){
    notifyDestroyed();
  }

  /**
   * Returns the first slot below decorCount whose type is -1, and otherwise returns decorCount,
   * the slot just past the packed list. Example: with types [0,5,2,-1] and decorCount 3 it returns
   * 3. It does not check maxDecor, so the caller must check decorCount<maxDecor first.
   */
  public final int findFreeDecorSlot(){
    for (int i=0;i<aquarium.decorCount;i++){
      if (aquarium.decorType[i]==-1){
        return i;
      }
    }
    return aquarium.decorCount;
  }

  public final void sortDecorByDepth(){//Makes sure decor items get stored in depth order so the foreground covers the background
    // Bubble sort by y, smallest first, run decorCount times. Each swap moves the type and both
    // coordinates together so that each slot stays whole. Equal y values keep their order.
    // Example: y values [90,40,60] become [40,60,90], and drawDecor then draws the lower items
    // later, over the higher ones.
    for (int s=0;s<aquarium.decorCount;s++){
      //bubble sort
      for (int j=0;j<aquarium.decorCount-1;j++){
        if (aquarium.decorPos[j][1] > aquarium.decorPos[j+1][1]){
          short objType= aquarium.decorType[j];
          short objPosX= aquarium.decorPos[j][0];
          short objPosY= aquarium.decorPos[j][1];
          aquarium.decorType[j]=aquarium.decorType[j+1];
          aquarium.decorPos[j][0]=aquarium.decorPos[j+1][0];
          aquarium.decorPos[j][1]=aquarium.decorPos[j+1][1];
          aquarium.decorType[j+1]=objType;
          aquarium.decorPos[j+1][0]=objPosX;
          aquarium.decorPos[j+1][1]=objPosY;
        }
      }
    }
  }

  public final void removeDecor(int index){//removes a decor object from the aquarium and fills the gap
    aquarium.decorType[index]=-1;
    // Slot index is overwritten by each later occupied slot in turn, up to the first -1 or
    // maxDecor. The slot ends up holding the last item in the run, and that item's old slot is
    // then freed. Example: types [3,7,1,-1] with index 0 give [7,...], then [1,...], and slot 2 is
    // cleared, so the result is [1,7,-1]. decorCount is left for the caller to lower, and the list
    // is not sorted again here.
    if (index+1<aquarium.slotCount){
      // If the next slot is already free, index was the last item, so nothing needs to move.
      if (aquarium.decorType[index+1]==-1){
        return;
      }
      int i=1;
      do{
        aquarium.decorType[index]=aquarium.decorType[index+i];
        aquarium.decorPos[index][0]=aquarium.decorPos[index+i][0];
        aquarium.decorPos[index][1]=aquarium.decorPos[index+i][1];
        i++;
        if (index+i>=aquarium.maxDecor){
          break;
        }
      }
      while (aquarium.decorType[index+i]!=-1);
      aquarium.decorType[index+(i-1)]=-1;
    }
  }

  public final void playIntro(){
    // p ends the loop. c is the right edge of a clip that grows by 2 px per frame, starting at
    // -16, and uncovers image 1 from left to right.
    int p=0;
    int c=-16;
    // spawnFish with index -1 only builds a tinted species image in slot 0 and does not create a
    // Fish. Species 7 gets the brown and green colour pair, and the others get two random hues, as
    // in the buy path.
    int f=1+Cx.getRnd(7);
    if (f<7){
      spawnFish(-1,f,Cx.hueToRgb(Cx.getRnd(400)),Cx.hueToRgb(Cx.getRnd(400)),0);
    }else{
       spawnFish(-1,f,Cx.packRgb(100+Cx.getRnd(50),50+Cx.getRnd(50),0),Cx.packRgb(0,100+Cx.getRnd(156),0),0);
    }
     Cx.loadImage(1,"/pics/microforum");
     Cx.loadImage(3,"/pics/bubble");
    while(p==0){
      Cx.clearScreen();
      // While c is still negative, the clip has no width, so only the fish and the bubbles can
      // appear.
      Cx.graphics.setClip(0,0,c,Cx.height);
      Cx.drawImage(1,Cx.centerX,Cx.centerY,Graphics.HCENTER+Graphics.VCENTER);
      if (c<=Cx.width+12){
        Cx.graphics.setClip(c-16,Cx.centerY-16,32,32);
        // The fish swims along the edge of the reveal in a 32x32 clip. Bit 9 of the clock shifts
        // the sheet by 0 or 32 px, which switches swim frames every 512 ms.
        Cx.drawImage(0,c-16-(int)(((System.currentTimeMillis()>>9)%2)*32),Cx.centerY-16,Graphics.TOP+Graphics.LEFT);
      }
      drawParticles(Cx.centerX,Cx.height);
      Cx.repaintNow();
      Cx.throttleFrame(60);
      // The loop runs until c passes width+100, which lets the reveal finish and the bubbles keep
      // rising a little longer.
      if (c<Cx.width+100){
        c+=2;
      }else{
        p=1;
      }
    }
    // Frees the three intro images and asks for a collection before the title screen loads its own
    // images into slots 1 and 2.
    Cx.images[0]=null;
    Cx.images[1]=null;
    Cx.images[3]=null;
    System.gc();
  }

  /**
   * Returns the first null slot below fishCount, and otherwise returns fishCount. Because
   * removeFish keeps the slots packed, this is normally fishCount. The caller fills that slot and
   * then raises fishCount itself.
   */
  public final short findFreeFishIndex(){//finds a free fish slot
    for (short s=0;s<aquarium.fishCount;s++){
      if (fishes[s]==null){
        return s;
      }
    }
    return aquarium.fishCount;

  }

  /**
   * Scans image slots itemBase to itemBase+fishCount-1 for one that removeFish has set to null,
   * and otherwise returns the slot just past them. Example: with itemBase 24 and three fish whose
   * images sit in 24, 26 and 27 after 25 was freed, it returns 25.
   */
  public final int findFreeImageSlot(){//finds an empty image slot for a fish, returns the location on the array where to load the fish image
    int s;
    for (s=0;s<aquarium.fishCount;s++){
      if (Cx.images[itemBase+s]==null){
        return itemBase+s;
      }
    }
    return itemBase+aquarium.fishCount;
  }

  public final void removeFish(int index){//frees the selected fish index and reorders the array
    // The image is freed by the fish's own imageIndex, so findFreeImageSlot can later give that
    // slot to another fish.
    Cx.images[fishes[index].imageIndex]=null;
    System.gc();
    // The mate of the removed fish is left unpaired.
    if (fishes[index].partner>-1){
      fishes[fishes[index].partner].partner=-1;
    }
    fishes[index]=null;
    // After this decrement, fishCount equals the old last slot index, which is the fish that will
    // move into the gap. The selection checks below compare against that value.
    aquarium.fishCount--;
    // The last fish moves into the gap below, and its info box and naming dialog follow it. An
    // info box on a removed last fish moves to the new last fish.
    if (aquarium.selectedFish==aquarium.fishCount){
      aquarium.selectedFish=(short)Math.min(index,aquarium.fishCount-1);
    }
    if (aquarium.pendingFish==aquarium.fishCount & index<aquarium.fishCount){
      aquarium.pendingFish=(short)index;
    }
    int i;
    if (index+1<aquarium.slotCount){
      if (fishes[index+1]==null){
        return;
      }
      // As in removeDecor, the gap is overwritten by each later fish in turn and ends up holding
      // the last one. The old last slot is then cleared. Example: fish A,B,C,D with index 1: slot
      // 1 takes C and then D, slot 3 is cleared, and the result is A,D,C.
      i=1;
      do{
        fishes[index]=fishes[index+i];
        i++;
        if (index+i>=aquarium.slotCount){
          break;
        }
      }
      while (fishes[index+i]!=null);
      fishes[index+(i-1)]=null;
      // The moved fish keeps its partner, so the partner's back reference is updated to the fish's
      // new slot.
      if (fishes[index].partner>-1){
        fishes[fishes[index].partner].partner=(short)index;
      }
    }
  }

  public final boolean spawnFish(int index,int fishID,long colorA, long colorB,int imageIndex){//add a new fish to the aquarium, a negative index only loads the image
    // Only a non-negative index checks capacity and builds the Fish record. The palette and image
    // loading below run in both cases.
    if (index>=0){
      if (aquarium.fishCount >= aquarium.slotCount){
        return false;//no space to add a new fish
      }
      Cx.stopSound(3);//play the birth sound
      if (Cx.soundPlayers[3]!=null){Cx.setSoundEnabled(3,true);}

      fishes[index]=null;

      fishes[index]=new Fish();
      fishes[index].name="";
      fishes[index].birthTime=System.currentTimeMillis();
      fishes[index].species=(short)fishID;
      fishes[index].colorA=colorA;
      fishes[index].colorB=colorB;
      fishes[index].imageIndex=(char)imageIndex;
      // A new fish starts 16 px left of centre near the top, and pickNewFishTarget then chooses
      // where it swims and how fast. fishCount is not changed here; callers raise it after a true
      // return.
      fishes[index].posX=(short)(Cx.centerX-16);
      fishes[index].posY=16;
      // trailLength is static, so this sets the trail length for every fish, not just the new one.
      Fish.trailLength=3;
      pickNewFishTarget((char)index);
    }
    // Builds three shades for each colour: dark is r/2+r/5 per channel (about 7/10), then the
    // base, then light at one and a half times the base, capped at 255. Example: red 200 gives
    // dark 100+40 = 140, base 200, and light min(300,255) = 255. Entries 6 to 8 are fixed to blue,
    // black and white.
    Cx.unpackRgb(colorA);
    Cx.setPaletteEntry(0,((Cx.red/2)+(Cx.red/5)),
                           ((Cx.green/2)+(Cx.green/5)),
                           ((Cx.blue/2)+(Cx.blue/5))); //A dark
    Cx.setPaletteEntry(1,Cx.red,Cx.green,Cx.blue);//A base
    Cx.setPaletteEntry(2,Cx.min(Cx.red+(Cx.red/2),255),
                             Cx.min(Cx.green+(Cx.green/2),255),
                             Cx.min(Cx.blue+(Cx.blue/2),255)); //A light
    Cx.unpackRgb(colorB);
    Cx.setPaletteEntry(3,((Cx.red/2)+(Cx.red/5)),
                           ((Cx.green/2)+(Cx.green/5)),
                           ((Cx.blue/2)+(Cx.blue/5))); //B dark
     Cx.setPaletteEntry(4,Cx.red,Cx.green,Cx.blue);//B base
    Cx.setPaletteEntry(5,Cx.min(Cx.red+(Cx.red/2),255),
                             Cx.min(Cx.green+(Cx.green/2),255),
                             Cx.min(Cx.blue+(Cx.blue/2),255)); //B light
    Cx.setPaletteEntry(6,0,0,255);//C
     Cx.setPaletteEntry(7,0,0,0);//D
     Cx.setPaletteEntry(8,255,255,255);//E

    //load image and apply palette
    Cx.loadPaletteImage(imageIndex,"/pics/fish"+Integer.toString(fishID)+".png",Cx.paletteBytes);

    // The species file is picked by number, for example fishID 3 loads /pics/fish3.png into slot
    // imageIndex. The method returns false only when the tank is full.
    return true;
  }

  public final void createGradientImage(int slot){//create rainbow gradient image
    Cx.images[slot]=null;
    Cx.images[slot]= Image.createImage(90,6);
    // Drawing is pointed at the new image here and pointed back at the frame buffer at the end.
    // Without that switch back, later frames would draw into the gradient.
    Cx.graphics=Cx.images[slot].getGraphics();
    // Column s gets hue s<<2. The image is 90 px wide, so only columns 0 to 89 stay on it,
    // covering hues 0 to 356.
    for (short s=0;s<360;s++){
      Cx.graphics.setColor(Cx.hueToRgb(s<<2));
      Cx.graphics.drawLine(s,0,s,5);
    }
    Cx.graphics.setColor(0);
    Cx.graphics.drawRect(0,0,89,5);
    Cx.graphics=Cx.buffer.getGraphics();
  }

  public final void loadSoundSetting(){//get the volume preference from the save game file
    // The volume is record 1 of the Sound store, and saveSoundSetting writes it back as that
    // store's only record.
    Cx.openRecords("Sound");
    if (Cx.readRecord(1)!="null"){
      Cx.soundVolume=Integer.parseInt(Cx.readRecord(1));
    }
    Cx.closeRecords();
  }

  public final void saveSoundSetting(){//saves the volume preference to the save game file
    // The store is deleted and opened again, so the volume written next is the only record in it.
    Cx.deleteRecords("Sound");
    Cx.openRecords("Sound");
    Cx.writeRecord(Integer.toString(Cx.soundVolume));
    Cx.closeRecords();
  }

  public final void loadGame(){//retrieve from the back-end all the aquarium settings and status
    String line;
    int j=0;
    long l;
    short s;
    int i;

    // Every load builds a new AquariumState and fish array, so no fish or decor from a previous
    // session in this run carries over. The fish array has slotCount entries.
    aquarium=new AquariumState();
    fishes=new Fish[aquarium.slotCount];
    Cx.openRecords("Aquarium");
    // On a first run nothing is read. The dirt clock starts now and textLines[43] is queued as a
    // bubble.
    if (firstRun){
      aquarium.lastTick=System.currentTimeMillis();
      wrapText(Cx.textLines[43]);
    }else{
      aquarium.lastTick=Long.parseLong(Cx.readRecord(1));
      aquarium.level=(short)Integer.parseInt(Cx.readRecord(2));
      // Dirt that built up while the game was closed: the elapsed ms shifted right by timeShift+4,
      // minus one, is added to the saved level and then clamped to 0..maxLevel. The shift is 4
      // larger than the one in updateDirt, so dirt builds 16 times more slowly while the game is
      // closed.
      aquarium.level+=((System.currentTimeMillis()-aquarium.lastTick)>>(aquarium.timeShift+4))-1;
      if (aquarium.level>aquarium.maxLevel){
        aquarium.level=aquarium.maxLevel;
      }
      if (aquarium.level<0){
        aquarium.level=0;
      }
      // The clock restarts at load time so that updateDirt does not count the offline time a
      // second time.
      aquarium.lastTick=System.currentTimeMillis();
      // j is the saved fish count. fishCount itself starts at 0 and goes up by one for each fish
      // spawned below.
      j=(short)Integer.parseInt(Cx.readRecord(3));
      aquarium.decorCount=(short)Integer.parseInt(Cx.readRecord(4));
      aquarium.filterLevel=(char)Integer.parseInt(Cx.readRecord(5));
      l=Long.parseLong(Cx.readRecord(6));
      Cx.unpackRgb(l);
      aquarium.bgR=(char)Cx.red;
      aquarium.bgG=(char)Cx.green;
      aquarium.bgB=(char)Cx.blue;
      aquarium.bgMode=Short.parseShort(Cx.readRecord(7));
      // The decor line holds type,x,y triples. Fields are numbered from 1 here, so triple i is at
      // fields 3i+1 to 3i+3.
      line=Cx.readRecord(8)+" ";
      // All 20 decor slots are set: the first decorCount come from the line, and the rest are
      // marked free with -1.
      for (i=0;i<20;i++){
        if (i<aquarium.decorCount){
          aquarium.decorType[i]=Short.parseShort(Cx.pickField(line,(i*3)+1,','));
          aquarium.decorPos[i][0]=Short.parseShort(Cx.pickField(line,(i*3)+2,','));
          aquarium.decorPos[i][1]=Short.parseShort(Cx.pickField(line,(i*3)+3,','));
        }else{
          aquarium.decorType[i]=-1;
        }
      }
      aquarium.money=Long.parseLong(Cx.readRecord(9));
      // Matching lastMoney to money means updateMoney shows no coin burst right after loading.
      aquarium.lastMoney=aquarium.money;
      // l is the time of the last save. It is used below to age the stats and to decide on the
      // income bonus.
      l=Long.parseLong(Cx.readRecord(10));
      // Fish lines start at record 11, one per fish, in saveGame's order: state, name, hunger,
      // cleanliness, mood, birthTime, species, colorA, colorB, stayTimer.
      for (i=0;i<j;i++){//records
        line=Cx.readRecord(11+i);
        //create a new fish
        s=findFreeFishIndex();
        if (spawnFish(s,
                    Short.parseShort(Cx.pickField(line,7,',')),
                    Long.parseLong(Cx.pickField(line,8,',')),
                    Long.parseLong(Cx.pickField(line,9,',')),
                    findFreeImageSlot())){
          aquarium.fishCount++;
          fishes[s].state=Short.parseShort(Cx.pickField(line,1,','));
          fishes[s].name=Cx.pickField(line,2,',');
          fishes[s].hunger=Short.parseShort(Cx.pickField(line,3,','));
          fishes[s].cleanliness=Short.parseShort(Cx.pickField(line,4,','));
          fishes[s].mood=Short.parseShort(Cx.pickField(line,5,','));
          fishes[s].birthTime=Long.parseLong(Cx.pickField(line,6,','));
          fishes[s].stayTimer=Short.parseShort(Cx.pickField(line,10,','));
          // A loaded fish starts at a random spot and picks a target, so the positions are not
          // saved.
          fishes[s].posX=(short)(Cx.getRnd(Cx.width<<1)-Cx.centerX);
          fishes[s].posY=(short)(Cx.getRnd(Cx.height-70)+35);
          pickNewFishTarget((char)s);
          // A fish still waiting as a corpse (stayTimer above 0) is counted in deadFish again and
          // put near the top at speed 1 and not moving.
          if (fishes[s].stayTimer>0){
            aquarium.deadFish++;
            fishes[s].speed=1;
            fishes[s].posX=(short)(Cx.getRnd(Cx.width-64)+32);
            fishes[s].posY=(short)(4+Cx.getRnd(2));
            fishes[s].targetX=fishes[s].posX;
            fishes[s].targetY=fishes[s].posY;
          }
          // Wear while the game was closed: one hunger point per 100 s and one cleanliness point
          // per 80 s since the save, with neither going below 0.
          fishes[i].hunger-=(System.currentTimeMillis()-l)/100000;//fish gets hungry while the game is closed
          if (fishes[i].hunger<0){
            fishes[i].hunger=0;
          }
          fishes[i].cleanliness-=(System.currentTimeMillis()-l)/80000;//and gets dirty
          if (fishes[i].cleanliness<0){
            fishes[i].cleanliness=0;
          }
        }
      }
      if (((System.currentTimeMillis()-l)/43200000)>0 && Cx.getRnd(10)>7){//if 12 hrs have passed then sometimes collect the income
        collectIncome();
      }
    }
    Cx.closeRecords();

    // Seven positions for the menu strip. Column 3 is the centre, 22 px down; columns 2 and 4 are
    // a quarter in from each side, 16 px down; columns 1 and 5 are on the edges at 0; columns 0
    // and 6 are 30 px off screen.
    menuLayout=new int[][]{{-30,0,Cx.quarterWidth,Cx.centerX,Cx.width-Cx.quarterWidth,Cx.width,Cx.width+30},
                           {-30,0,16,22,16,0,-30}, };
    // updateMenuTargets reads menuLayout, so it can only run after the table above is built.
    updateMenuTargets();
  }

  public final void saveGame(){//does the opposite of load game
    int i;
    String line="";
    // The store is deleted and opened again so that only the records written below remain. Their
    // order must match the record numbers that loadGame reads.
    Cx.deleteRecords("Aquarium");
    Cx.openRecords("Aquarium");
    loadProgress=0;
    // The bar is drawn once before each write, so it shows 0/10 first and 10/10 at the end.
    loadTotal=10;
    loadingText=Cx.textLines[46];

    drawLoadingBar();
    Cx.writeRecord(Long.toString(aquarium.lastTick));//lastTick
    drawLoadingBar();
    Cx.writeRecord(Integer.toString(aquarium.level));//level
    drawLoadingBar();
    Cx.writeRecord(Integer.toString(aquarium.fishCount));//fishCount
    drawLoadingBar();
    Cx.writeRecord(Integer.toString(aquarium.decorCount));//decorCount
    drawLoadingBar();
    Cx.writeRecord(Integer.toString(aquarium.filterLevel));//filterLevel
    drawLoadingBar();
    Cx.writeRecord(Long.toString(Cx.packRgb(aquarium.bgR,aquarium.bgG,aquarium.bgB)));//background color
    drawLoadingBar();
    Cx.writeRecord(Integer.toString(aquarium.bgMode));//background mode
    drawLoadingBar();
    // Each decor triple is written as type,x,y followed by a comma, which matches loadGame's field
    // numbering.
    for (i=0;i<aquarium.decorCount;i++){
      line=line+aquarium.decorType[i]+","+aquarium.decorPos[i][0]+","+aquarium.decorPos[i][1]+",";
    }
    drawLoadingBar();
    Cx.writeRecord(line);//decor line
    drawLoadingBar();
    Cx.writeRecord(Long.toString(aquarium.money));//money
    drawLoadingBar();
    // This save time is record 10. loadGame uses it to age hunger and cleanliness and to decide
    // whether to pay the income bonus.
    Cx.writeRecord(Long.toString(System.currentTimeMillis()));//current time on system clock
    // One record per fish follows. Its field order must match the pickField numbers in loadGame.
    for (i=0;i<aquarium.fishCount;i++){
      //fish line
      Cx.writeRecord(fishes[i].state +","+
                  fishes[i].name+","+
                  fishes[i].hunger+","+
                  fishes[i].cleanliness+","+
                  fishes[i].mood+","+
                  fishes[i].birthTime+","+
                  fishes[i].species+","+
                  fishes[i].colorA+","+
                  fishes[i].colorB+","+
                  fishes[i].stayTimer+","+" ");
    }
    Cx.closeRecords();
  }

  /**
   * Adds value to each chosen stat of every fish and clamps the result to 0..10000. Example:
   * selling a fish calls it with mood and -1000, so a fish at mood 600 drops to 0.
   */
  public final void adjustFishStats(boolean hunger,boolean cleanliness,boolean mood,int value){
    int i;
    for (i=0;i<aquarium.fishCount;i++){
      if (fishes[i]!= null){
        if (hunger){
          fishes[i].hunger+=value;
          if (fishes[i].hunger<0){
            fishes[i].hunger=0;
          }
          if (fishes[i].hunger>10000){
            fishes[i].hunger=10000;
          }
        }
        if (cleanliness){
          fishes[i].cleanliness+=value;
          if (fishes[i].cleanliness<0){
            fishes[i].cleanliness=0;
          }
          if (fishes[i].cleanliness>10000){
            fishes[i].cleanliness=10000;
          }
        }
        if (mood){
          fishes[i].mood+=value;
          if (fishes[i].mood<0){
            fishes[i].mood=0;
          }
          if (fishes[i].mood>10000){
            fishes[i].mood=10000;
          }
        }
      }
    }
  }

  public final void onTick(){//periodic events, one phase per frame
    tickPhase++;
    if (tickPhase>10){
      tickPhase=0;
    }
    if (tickPhase==0){
      // Phase 0 rewrites the bottom strip: it shows the money when the menu is hidden and no fish
      // is selected, and otherwise the selected fish's age, using textLines[34] for exactly one
      // day and [33] for any other count.
      if ((menuAnim<=0 & aquarium.selectedFish<0)){
        showMessage(Cx.textLines[12]+": "+aquarium.money);
        return;
      }
      if (aquarium.selectedFish>-1){
        if (fishes[aquarium.selectedFish].ageDays==1){
          showMessage(Cx.textLines[32]+fishes[aquarium.selectedFish].ageDays+Cx.textLines[34]);
        }else{
          showMessage(Cx.textLines[32]+fishes[aquarium.selectedFish].ageDays+Cx.textLines[33]);
        }
        return;
      }
    }else if (tickPhase==1){
      for (int i=0;i<aquarium.fishCount;i++){//update stats
        // Age is counted in whole days since birthTime, since 86400000 ms is one day.
        fishes[i].ageDays=(System.currentTimeMillis()-fishes[i].birthTime)/86400000;
        // Hunger drops by one point per pass, which is once every 11 frames.
        fishes[i].hunger--;
        if (fishes[i].hunger<0){
          fishes[i].hunger=0;
        }
        // Dirt grows faster at higher levels: level*4 plus getRnd(2), so level 3 takes at
        // least 12 per pass.
        fishes[i].cleanliness-=Cx.getRnd(2)+(aquarium.level<<2);
        if (fishes[i].cleanliness<0){
          fishes[i].cleanliness=0;
        }
        // Each fish compares its species with one randomly picked fish: a match adds 10 mood and a
        // mismatch takes 5. A fish alone in the tank loses 10 mood per pass.
        if (aquarium.fishCount>1){
          if (fishes[Cx.getRnd(aquarium.fishCount)].species==fishes[i].species){
            fishes[i].mood+=10;
          }else{
            fishes[i].mood-=5;
          }
        }else{
          fishes[i].mood-=10;
        }
        if (fishes[i].mood<0){
          fishes[i].mood=0;
        }else if (fishes[i].mood>10000){
          fishes[i].mood=10000;
        }
        // A live fish (state below 1) dies when any stat reaches 0. Its stats are zeroed, and it
        // drifts slowly to a random x at least 32 px inside the edges. It stays for stayTime
        // phase-4 passes before removal.
        if (fishes[i].state<1 &
          (fishes[i].hunger<=0 | fishes[i].cleanliness<=0 | fishes[i].mood<=0)){
          fishes[i].hunger=0;
          fishes[i].cleanliness=0;
          fishes[i].mood=0;
          fishes[i].state=1;//dies
          aquarium.deadFish++;
          fishes[i].speed=1;
          fishes[i].targetX=(short)(Cx.getRnd(Cx.width-64)+32);
          fishes[i].stayTimer=aquarium.stayTime;
          Cx.stopSound(2);
          Cx.setSoundEnabled(2,true);
        }
      }
    }else if (tickPhase==2){
      // Level 0-9 gives 2 and 10-19 gives 1. Level 20 or more gives 0 or less, which freezes the
      // filter icon in drawFilterIcon.
      aquarium.filterSpeed=(short)(2-aquarium.level/10);
    }else if (tickPhase==3){
      // Pose picks the eye frame that updateFish draws, 15 px per pose. Paired fish alternate
      // between 0 and 2, any stat at 0 gives 1, mood at or below 1000 alternates between 4 and 5,
      // any stat at or below 2000 gives 3, all stats above 9000 give 2, and otherwise the pose is
      // 0. The first rule that matches wins.
      for (int i=0;i<aquarium.fishCount;i++){//update poses
        if (fishes[i].partner>-1){
          if (fishes[i].pose==0){
            fishes[i].pose=2;
          }else{
            fishes[i].pose=0;
          }
        }else if (fishes[i].hunger<=0 | fishes[i].cleanliness<=0 | fishes[i].mood<=0){
          fishes[i].pose=1;
        }else if (fishes[i].mood<=1000){
          if (fishes[i].pose==4){
            fishes[i].pose=5;
          }else{
            fishes[i].pose=4;
          }
        }else if (fishes[i].hunger<=2000 | fishes[i].cleanliness<=2000 | fishes[i].mood<=2000){
          fishes[i].pose=3;
        }else if (fishes[i].hunger>9000 & fishes[i].cleanliness>9000 & fishes[i].mood>9000){
          fishes[i].pose=2;
        }else{
          fishes[i].pose=0;
        }
      }
    }else if (tickPhase==4){
      // The count is copied first because removeFish lowers fishCount and shifts fish down during
      // the loop. The null check handles the slots this leaves empty.
      short fishTotal=aquarium.fishCount;
      for (int fish=0;fish<fishTotal;fish++){//kick out dead fishes
        if (fishes[fish] != null){
          if (fishes[fish].state>0){
            // A dead fish's stayTimer goes down once per pass. When it reaches 0 the fish is
            // removed, and every fish, the dead one included, loses 1000 cleanliness and 1000 mood
            // first.
            if (fishes[fish].stayTimer>0){
              fishes[fish].stayTimer--;
            }else{
              adjustFishStats(false,true,true,-1000);
              removeFish(fish);
              aquarium.deadFish--;
            }
          }
        }
      }
    }else if (tickPhase==5){
      // Random income: on phase 5, getRnd(1000) has to return exactly 500.
      if (Cx.getRnd(1000)==500){
        collectIncome();
      }
    }else if (tickPhase==6){
      // Any open dialog or text bubble cancels pause, matching the guard in drawPauseMenu.
      if (textFrames>0 | aquarium.buyingFish | aquarium.removingFish | aquarium.addingDecor | aquarium.removingDecor | aquarium.changingBg | aquarium.pendingFish>-1){
        Cx.paused=false;//don't pause if a dialog is open
        pauseLine=0;
        return;
      }
    }else if (tickPhase==10){
      //fishes[x].partner keeps current partner for reproduction if both fishes with mood above 8000 and same specie
      for (int i=0;i<aquarium.fishCount;i++){
        // The first fish must have mood above 8000, cleanliness and hunger above 5000, no partner,
        // and be on screen. The second fish only needs mood above 8000, no partner, the same
        // species, and a position within 3 px on both axes.
        if ((fishes[i].mood>8000 & fishes[i].cleanliness>5000 & fishes[i].hunger>5000) &
           fishes[i].partner<0 ){
          if (fishes[i].posX>0 & fishes[i].posX<Cx.width){
          for (int  s=0;s<aquarium.fishCount;s++){
              if (s!=i & (fishes[s].mood>8000 & fishes[s].partner<0  )){
                if (fishes[i].species==fishes[s].species &
                   (Cx.abs(fishes[i].posX-fishes[s].posX)<4) & (Cx.abs(fishes[i].posY-fishes[s].posY)<4)){
                  // A new pair is placed 32 px apart and sent 64 px past the far side at speed 1.
                  // When they reach that target, pickNewFishTarget spawns their child.
                  fishes[i].partner=(short)s;
                  fishes[s].partner=(short)i;
                  fishes[s].posX=fishes[i].posX;
                  fishes[s].posY=fishes[i].posY;
                  if (fishes[i].posX>Cx.centerX){
                    fishes[s].posX=(short)((fishes[s].posX)-32);
                    fishes[i].targetX=-64;
                    fishes[s].targetX=-64;
                  }else{
                    fishes[s].posX=(short)((fishes[s].posX)+32);
                    fishes[i].targetX=(short)(Cx.width+64);
                    fishes[s].targetX=(short)(Cx.width+64);
                  }
                  fishes[i].speed=1;
                  fishes[s].speed=1;
                  fishes[i].targetY=(short)(Cx.getRnd(Cx.height-70)+35);
                  fishes[s].targetY=fishes[i].targetY;
                  // Both fish are set fully clean when they pair, so they can leave at once.
                  fishes[i].cleanliness=10000;
                  fishes[s].cleanliness=10000;
                  // Setting both loop counters to fishCount ends both loops, so at most one pair
                  // forms per pass.
                  i=aquarium.fishCount;
                  s=aquarium.fishCount;
                }
              }
            }
          }
        }
      }
    }
  }

  public final void showTitleScreen(){//does main title screen logic and drawing
    // p ends the loop. st stays 0 until the first fire press, which shows the option row. t is the
    // lowest option the cursor may reach.
    int p=0;
    int st=0;
    int t=0;
    // y is the row where the option text and its arrows are drawn, an eighth of the height below
    // the centre.
    short y=(short)(Cx.centerY+(Cx.quarterHeight>>1));
    Cx.chooseLevel(1,true);
    Cx.openRecords("Aquarium");
    if (Cx.readRecord(1)=="null"){//check if there's a save game, if not then this is the first time run
      firstRun=true;
    }
      Cx.closeRecords();
    loadSoundSetting();
    if (firstRun){t=1;}//without a save game the first option can't be chosen
    short cursor=(short)t;

    Cx.loadImage(1,"/pics/splash");
    Cx.loadImage(2,"/pics/title");
     Cx.loadSound(0,"/midi/theme.mid","audio/midi");
     Cx.loadSound(1,"/midi/money.mid","audio/midi");
     Cx.loadSound(2,"/midi/died.mid","audio/midi");
     Cx.loadSound(3,"/midi/birth.mid","audio/midi");
     Cx.loadSound(4,"/midi/knock.mid","audio/midi");
    Cx.startFrameTimer();
    // The theme is stopped once before the loop, and then turned on again each frame while the
    // game is not paused.
    Cx.stopSound(0);
    while (p==0){
      if (!Cx.paused){Cx.setSoundEnabled(0,true);}
      Cx.setFont(0,1,8);
      Cx.drawImage(1,Cx.centerX,Cx.centerY,Graphics.HCENTER+Graphics.VCENTER);
      Cx.drawImage(2,Cx.centerX,60,Graphics.HCENTER+Graphics.VCENTER);
      if (st==0){
        // The prompt blinks: it is shown for 512 ms and hidden for 512 ms, following bit 9 of the
        // clock.
        if (((System.currentTimeMillis()>>9)%2)==0){
          Cx.queueText(1,Cx.centerX,Cx.centerY+(Cx.quarterHeight>>1),Cx.textLines[47],Graphics.HCENTER+Graphics.TOP);
        }
      }
      if (st != 0){//show options text after the first key press
        Cx.graphics.setColor(255,255,255);
        if (cursor>t){
          Cx.drawHorizontalArrow(20,y+5,true);//left arrow
        }
        if (cursor<5){
          Cx.drawHorizontalArrow(Cx.width-20,y+5,false);//right arrow
        }
        // Cursor positions 0 to 5. Positions 0 and 1 show textLines[37] and [38], position 2 shows
        // the sound state from textLines[49] plus the sign of the volume, and positions 3 to 5 use
        // [37+cursor-1]. Example: cursor 4 shows textLines[40].
        if (cursor<2){
          Cx.queueText(1,Cx.centerX,y,Cx.textLines[37+cursor],Graphics.HCENTER+Graphics.TOP);
        }else if (cursor>2){
          Cx.queueText(1,Cx.centerX,y,Cx.textLines[37+cursor-1],Graphics.HCENTER+Graphics.TOP);
        }else if (cursor==2){
          Cx.queueText(1,Cx.centerX,y,Cx.textLines[49+Cx.sign(Cx.soundVolume)],Graphics.HCENTER+Graphics.TOP);
        }
        Cx.drawHint(0);
      }
      if (Cx.isFirePressed()){//press enter
        Cx.clearFire();
        if (st==0){
          st=1;
          Cx.helpVisible=true;
        }else{
          // Options 0 and 1 both enter runGame, and 1 first sets firstRun so that loadGame builds
          // a fresh tank. runGame only returns after saveGame, so afterwards a save exists and t
          // drops to 0. The title images are freed before the game and loaded again after it.
          if (cursor==0){
            Cx.stopSound(0);
            Cx.images[1]=null;
            Cx.images[2]=null;
            System.gc();
            runGame();
            Cx.loadImage(1,"/pics/splash");
            Cx.loadImage(2,"/pics/title");
            t=0;
            cursor=0;
          }else if (cursor==1){
            firstRun=true;
            Cx.stopSound(0);
            Cx.images[1]=null;
            Cx.images[2]=null;
            System.gc();
            runGame();
            Cx.loadImage(1,"/pics/splash");
            Cx.loadImage(2,"/pics/title");
            t=0;
            cursor=0;
          }else if (cursor==2){
            // Toggles the volume between 0 and 50. The value is written to the Sound store when
            // the title loop ends.
            if (Cx.soundVolume>0){
              Cx.stopSound(0);
              Cx.soundVolume=0;
            }else{
              Cx.soundVolume=50;
            }
          }else if (cursor==3){
            Cx.showList("/dat/i"+Cx.currentPage+".txt",0);
          }else if (cursor==4){
            Cx.showList("/dat/a"+Cx.currentPage+".txt",0);
          }else if (cursor==5){
            // Option 5 ends the loop, and mainLoop then ends the MIDlet.
            p=1;
          }
        }
      }else if (Cx.isLeftPressed()){
        Cx.clearLeft();
        Cx.helpVisible=true;
        // Left and right move the cursor only after the first fire press, and only within t..5.
        if (cursor>t & st !=0){
          cursor--;
        }
      }else if (Cx.isRightPressed()){
        Cx.clearRight();
        Cx.helpVisible=true;
        if (cursor<5 & st !=0){
          cursor++;
        }
      }
      Cx.repaintNow();
      Cx.throttleFrame(Cx.frameDelay);
    }
    // The volume is saved once here, when leaving the title screen, and not each time it is
    // toggled.
    saveSoundSetting();
    Cx.stopSound(0);
    Cx.images[1]=null;
    Cx.images[2]=null;
    System.gc();
  }

  public final void drawPauseMenu(){//show pause menu
    if (textFrames>0 | aquarium.buyingFish | aquarium.removingFish | aquarium.addingDecor | aquarium.removingDecor | aquarium.changingBg | aquarium.pendingFish>-1){//don't pause if a dialog is open
      return;
    }
    // The panel is the same 98x93 box as in drawActionPanel. The sound row is green when sound is
    // on and red when it is off.
    if (Cx.paused){
      Cx.dimScreen();
      Cx.graphics.setColor(255,255,255);
      Cx.roundRectOp(GameCanvas.FILL_RRECT,Cx.centerX-44-5,Cx.centerY-45-1,98,93,30,30);
      Cx.graphics.setColor(0,0,255);
      Cx.roundRectOp(GameCanvas.FILL_RRECT,Cx.centerX-44-4,Cx.centerY-45,96,91,30,30);
      Cx.graphics.setColor(255,255,255);
      Cx.queueText(0,Cx.centerX,Cx.centerY-40,Cx.textLines[48],Graphics.HCENTER+Graphics.TOP);
      if (Cx.soundVolume>0){
        Cx.graphics.setColor(50,255,50);
      }else{
        Cx.graphics.setColor(255,50,50);
      }
      Cx.queueText(0,Cx.centerX,Cx.centerY,Cx.textLines[49+Cx.sign(Cx.soundVolume)],Graphics.HCENTER+Graphics.TOP);
      Cx.graphics.setColor(255,255,50);
      Cx.queueText(0,Cx.centerX,Cx.centerY+16,Cx.textLines[51],Graphics.HCENTER+Graphics.TOP);
      // The marker is image 3 clipped to an 8 px band on the marked row and drawn 40 px higher, so
      // only rows 40 to 47 of the image show. Both markers are placed using the width of the sound
      // row's text, whichever row is marked.
      Cx.graphics.setClip(0,2+Cx.centerY+(16*pauseLine),Cx.width,8);
      Cx.drawImage(3,Cx.centerX-(Cx.textWidth(Cx.textLines[49+Cx.sign(Cx.soundVolume)])>>1)-10,2+Cx.centerY+(16*pauseLine)-40,Graphics.TOP+Graphics.LEFT);
      Cx.drawImage(3,Cx.centerX+(Cx.textWidth(Cx.textLines[49+Cx.sign(Cx.soundVolume)])>>1)+2,2+Cx.centerY+(16*pauseLine)-40,Graphics.TOP+Graphics.LEFT);
      resetClip();
    }
  }

  public final void runGame(){//main game logic, show game, load images, adjust menus
    int p=0;
    int s=0;
    // loadGame rebuilds aquarium and fishes before any image is loaded, and it also builds
    // menuLayout.
    loadGame();
    Cx.setFont(0,0,8);
    resetLoadProgress();
    loadingText=Cx.textLines[13];
    // 30 steps: 22 image files plus the gradient, then seven shop previews. Each drawLoadingBar
    // advances the bar by one step.
    loadTotal=30;
     Cx.loadImage(1,"/pics/back");
    drawLoadingBar();
     Cx.loadImage(2,"/pics/terrain");
    drawLoadingBar();
     Cx.loadImage(3,"/pics/bubble");
    drawLoadingBar();
     Cx.loadImage(4,"/pics/trash");
    drawLoadingBar();
     Cx.loadImage(5,"/pics/sponge");
    drawLoadingBar();
     Cx.loadImage(6,"/pics/menu");
    drawLoadingBar();
     Cx.loadImage(7,"/pics/filter");
    drawLoadingBar();
     Cx.loadImage(8,"/pics/heart");
    drawLoadingBar();
     createGradientImage(9);
    drawLoadingBar();
     Cx.loadImage(10,"/pics/object");
    drawLoadingBar();
     Cx.loadImage(11,"/pics/dummy");
    drawLoadingBar();
     Cx.loadImage(12,"/pics/hand");
    drawLoadingBar();
     Cx.loadImage(13,"/pics/point");
    drawLoadingBar();
     Cx.loadImage(14,"/pics/seaweef");
    drawLoadingBar();
     Cx.loadImage(15,"/pics/cliff");
    drawLoadingBar();
     Cx.loadImage(16,"/pics/titan");
    drawLoadingBar();
     Cx.loadImage(17,"/pics/coral");
    drawLoadingBar();
     Cx.loadImage(18,"/pics/coins");
    drawLoadingBar();
     Cx.loadImage(19,"/pics/light");
    drawLoadingBar();
     Cx.loadImage(20,"/pics/money");
    drawLoadingBar();
     Cx.loadImage(21,"/pics/eyes");
    drawLoadingBar();
     Cx.loadImage(22,"/pics/hungry");
    drawLoadingBar();
     Cx.loadImage(23,"/pics/humor");
    drawLoadingBar();
     // The previews for species 1 to 7 go after the live fish image slots, at
     // itemBase+slotCount+species-1, which is where the buy view draws them from using
     // selectedItem. All six hue-based species share one fixed colour pair here.
     spawnFish(-1,1,Cx.packRgb(251,105,30),Cx.packRgb(200,200,200),itemBase+aquarium.slotCount+0);
    drawLoadingBar();
     spawnFish(-1,2,Cx.packRgb(251,105,30),Cx.packRgb(200,200,200),itemBase+aquarium.slotCount+1);
    drawLoadingBar();
     spawnFish(-1,3,Cx.packRgb(251,105,30),Cx.packRgb(200,200,200),itemBase+aquarium.slotCount+2);
    drawLoadingBar();
     spawnFish(-1,4,Cx.packRgb(251,105,30),Cx.packRgb(200,200,200),itemBase+aquarium.slotCount+3);
    drawLoadingBar();
     spawnFish(-1,5,Cx.packRgb(251,105,30),Cx.packRgb(200,200,200),itemBase+aquarium.slotCount+4);
    drawLoadingBar();
     spawnFish(-1,6,Cx.packRgb(251,105,30),Cx.packRgb(200,200,200),itemBase+aquarium.slotCount+5);
    drawLoadingBar();
     spawnFish(-1,7,Cx.packRgb(146,129,61),Cx.packRgb(50,197,50),itemBase+aquarium.slotCount+6);
    drawLoadingBar();
    menuItem=0;
    Cx.helpVisible=false;
    Cx.slideOffset=-1;
    updateMenuTargets();

    //positions of the piles drawn for each level
    initPilePositions(aquarium.maxLevel);
    // The bubbles start below the screen, so updateBubbles skips them until money changes.
    resetBubbles(bubbleCount,(short)(Cx.width+20),(short)(Cx.height+20));
    Cx.startFrameTimer();
    Cx.clearScreen();

    // Each frame updates and draws the scene, then draws the overlays in stacking order, runs one
    // onTick phase, presents and throttles, and then handles one key.
    while (p==0){
      updateMoney();
      renderFrame();
      drawActionPanel();
      animateMenu();
      drawTextLines();
      drawPauseMenu();
      Cx.drawHint(9);
      onTick();
      Cx.repaintNow();
      Cx.throttleFrame(Cx.frameDelay);
      // A fire press while a text bubble is showing dismisses it. The press is used up only when
      // no decor is being chosen or moved; in those modes the same press also goes on to the
      // action below.
      if (Cx.isFirePressed() && (textFrames>0)){
        textFrames=0;
        if (aquarium.decorIndex==-1 && !aquarium.decorMenu){
          Cx.clearFire();
        }
      }
      if ((Cx.isFirePressed())){//fire
        if (Cx.paused){//pause is on
          Cx.clearFire();
          if (pauseLine==0){
            if (Cx.soundVolume>0){
              Cx.soundVolume=0;
            }else{
              Cx.soundVolume=50;
            }
          }else if (pauseLine==1){
            Cx.paused=false;
            pauseLine=0;
          }
        }else if (
            (menuOpen | (!menuOpen & menuAnim>0)) &(!aquarium.draggingFish & !aquarium.buyingFish & !aquarium.removingFish & aquarium.decorIndex<0 & !aquarium.decorMenu) & aquarium.pendingFish<0){//press open menu
              // Fire starts the menu action when the menu is open or still sliding away and no
              // other mode is active. The branches below set the flags for the mode that the
              // following frames handle.
              Cx.clearFire();
              menuOpen=false;
              menuAnim=2;
              if (menuItem==0){//buy fish
                Cx.helpVisible=true;
                aquarium.buyingFish=true;
                selectedItem=0;
                selectionMax=6;
                dialogChoice=1;
              }else if (menuItem==1){//remove fish
                Cx.helpVisible=true;
                // Removing a fish opens only when no corpses are waiting. Otherwise each waiting
                // corpse has its timer zeroed, so the next phase 4 removes them.
                if (aquarium.deadFish<=0){
                  aquarium.removingFish=true;
                  selectedItem=0;
                  selectionMax=(short)(aquarium.fishCount-1);
                  dialogChoice=1;
                  if (selectionMax<0){
                    aquarium.removingFish=false;
                    wrapText(Cx.textLines[27]);
                  }
                }else{
                  for (s=0;s<aquarium.fishCount;s++){
                    if (fishes[s].stayTimer>0){
                      fishes[s].stayTimer=0;
                    }
                  }
                  wrapText(Cx.textLines[26]);
                }
              }else if (menuItem==2){//add decor
                Cx.helpVisible=true;
                aquarium.addingDecor=true;
                selectedItem=0;
                selectionMax=18;
                dialogChoice=1;
              }else if (menuItem==3){//remove decor
                Cx.helpVisible=true;
                aquarium.removingDecor=true;
                selectedItem=0;
                selectionMax=(short)(aquarium.decorCount-1);
                dialogChoice=1;
                if (selectionMax<0){
                  aquarium.removingDecor=false;
                  wrapText(Cx.textLines[28]);
                }
              }else if (menuItem==4){//move decor
                Cx.helpVisible=true;
                if (aquarium.decorCount<=0){
                  aquarium.decorIndex=-1;
                  wrapText(Cx.textLines[28]);
                }else{
                  wrapText(Cx.textLines[30]);
                  aquarium.decorMenu=true;
                  aquarium.decorIndex=0;
                }
              }else if (menuItem==5){//show fish info
                Cx.helpVisible=true;
                if (aquarium.fishCount<1){
                  aquarium.selectedFish=-1;
                  wrapText(Cx.textLines[27]);
                }else{
                  aquarium.selectedFish=0;
                }
              }else if (menuItem==6){//drop food
                // dropPellets refuses a new drop while the last one is still in the water, and
                // shows a message instead.
                dropPellets(Cx.centerX);
              }else if (menuItem==7){//disturb fish
                Cx.helpVisible=true;
                aquarium.draggingFish=true;
                aquarium.dragX=(short)Cx.centerX;
                aquarium.dragY=(short)Cx.centerY;
              }else if (menuItem==8){//clean the tank
                if (aquarium.level>0){
                  // level*1000-1 makes updateDirt start at pile level-1 (timer/1000) and work
                  // down to pile 0. Example: level 3 gives 2999, so piles 2, 1 and 0 are cleaned;
                  // at spongeStep 70 that takes 43 frames.
                  aquarium.spongeTimer=(short)(aquarium.level*1000-1);
                }else{
                  wrapText(Cx.textLines[45]);
                }
              }else if (menuItem==9){//save & Exit
                Cx.helpVisible=true;
                // This is the only place that ends the game loop, so runGame always saves before
                // it returns.
                p=1;
                saveGame();
              }
              menuOpen=false;
              if (menuAnim>40){
                menuAnim=40;
              }
        }else{//some other fire related action
          if (aquarium.pendingFish<0){
            Cx.clearFire();
          }
          // Fire ends dragging and starts a 40-frame knock. drawEffects counts effectTimer down,
          // and while it runs updateFish scares free fish near dragX,dragY.
          if (aquarium.draggingFish){
            aquarium.draggingFish=false;
            aquarium.effectTimer=40;
          }else if (aquarium.buyingFish){
            if (dialogChoice==1){
              // The price is checked first, but money is only taken when spawnFish succeeds, so a
              // full tank costs nothing. Species 1 to 6 get random hues and species 7 gets the
              // brown and green pair.
              if (aquarium.money>=aquarium.fishCost[selectedItem]){
                aquarium.buyingFish=false;
                short newFish=findFreeFishIndex();//new fish index
                boolean gotFish;
                if (selectedItem+1<7){
                  gotFish=spawnFish(newFish,
                            selectedItem+1,
                            Cx.hueToRgb(Cx.getRnd(400)),
                            Cx.hueToRgb(Cx.getRnd(400)),
                            findFreeImageSlot());
                }else{
                  gotFish=spawnFish(newFish,
                            selectedItem+1,
                            Cx.packRgb(100+Cx.getRnd(50),50+Cx.getRnd(50),0),
                            Cx.packRgb(0,100+Cx.getRnd(156),0),
                            findFreeImageSlot());
                }
                if (gotFish){
                  aquarium.money-=aquarium.fishCost[selectedItem];
                  // The new fish opens the naming dialog through pendingFish, and every fish, the
                  // new one included, gains 2000 mood.
                  aquarium.pendingFish=newFish;
                  dialogChoice=1;
                  selectedItem=0;
                  selectionMax=0;
                  adjustFishStats(false,false,true,2000);
                  aquarium.fishCount++;
                }else{
                  wrapText(Cx.textLines[35]);
                }
              }else{
                wrapText(Cx.textLines[25]);
              }
            }else{
              aquarium.buyingFish=false;
            }
          }else if (aquarium.removingFish){//remove fish
            if (dialogChoice==1){
              aquarium.removingFish=false;
              // Selling refunds half the species price. Species are numbered from 1, so the price
              // sits at species-1.
              aquarium.money+=(aquarium.fishCost[fishes[selectedItem].species-1]/2);
              removeFish(selectedItem);
              adjustFishStats(false,false,true,-1000);
            }else{
              aquarium.removingFish=false;
            }
          }else if (aquarium.addingDecor){//add decor
            if (dialogChoice==1){
              if (aquarium.money>=aquarium.decorCost[selectedItem]){
                aquarium.addingDecor=false;
                // Items 0 to 3 set the filter level. Items 4 to 14 place decor type selectedItem-4
                // at the bottom centre, ready to move. Item 15 resets the background for free, 16
                // and 17 open the colour slider, and 18 buys the rainbow. Paid items raise every
                // fish's cleanliness by 50 times the price.
                if (selectedItem<4){//select filter
                  aquarium.filterLevel=(char)selectedItem;
                  aquarium.money-=aquarium.decorCost[selectedItem];
                  adjustFishStats(false,true,false,aquarium.decorCost[selectedItem]*50);
                }else if (selectedItem<15){//create new decor
                  if (aquarium.decorCount<aquarium.maxDecor){
                    // The new item becomes aquarium.decorIndex with decorMenu off, so the arrow
                    // keys then move it, and fire drops it and sorts again by depth.
                    aquarium.decorIndex=(short)findFreeDecorSlot();
                    aquarium.decorType[aquarium.decorIndex]=(short)(selectedItem-4);
                    aquarium.decorPos[aquarium.decorIndex][0]=(short)Cx.centerX;
                    aquarium.decorPos[aquarium.decorIndex][1]=(short)(Cx.height-16);
                    aquarium.decorCount++;
                    aquarium.money-=aquarium.decorCost[selectedItem];
                    adjustFishStats(false,true,false,aquarium.decorCost[selectedItem]*50);
                    wrapText(Cx.textLines[31]);
                  }else{
                    wrapText(Cx.textLines[36]);
                  }
                }else if (selectedItem==15){//default background
                  aquarium.bgMode=0;
                }else if (selectedItem==16){//choose a plain background color
                  Cx.helpVisible=true;
                  aquarium.changingBg=true;
                  aquarium.pendingMode=1;
                  // The slider starts in the middle of the gradient. pendingMode above -1 makes
                  // drawBackground show the chosen colour until fire confirms or cancels it.
                  sliderValue=(short)(Cx.getImageWidth(9)/2);
                  Cx.unpackRgb(Cx.hueToRgb(sliderValue*360/Cx.getImageWidth(9)));
                  aquarium.pendingR=(char)Cx.red;
                  aquarium.pendingG=(char)Cx.green;
                  aquarium.pendingB=(char)Cx.blue;
                }else if (selectedItem==17){//choose a fading background color
                  Cx.helpVisible=true;
                  aquarium.changingBg=true;
                  aquarium.pendingMode=2;
                  sliderValue=(short)(Cx.getImageWidth(9)/2);
                  Cx.unpackRgb(Cx.hueToRgb(sliderValue*360/Cx.getImageWidth(9)));
                  aquarium.pendingR=(char)Cx.red;
                  aquarium.pendingG=(char)Cx.green;
                  aquarium.pendingB=(char)Cx.blue;
                }else if (selectedItem==18){//rainbow background
                  aquarium.bgMode=3;
                  aquarium.money-=aquarium.decorCost[selectedItem];
                  adjustFishStats(false,true,false,aquarium.decorCost[selectedItem]*50);
                }
              }else{
                wrapText(Cx.textLines[25]);
              }
            }else{
              aquarium.addingDecor=false;
              aquarium.pendingMode=-1;
            }
          }else if (aquarium.removingDecor){//remove decor
            if (dialogChoice==1){
              aquarium.removingDecor=false;
              // The refund is half the price of decor type t, which sits at decorCost[t+4] because
              // items 0 to 3 are filters.
              aquarium.money+=(aquarium.decorCost[aquarium.decorType[selectedItem]+4]/2);
              adjustFishStats(false,true,false,500);
              // removeDecor fills the gap before decorCount is lowered, so its scan still sees the
              // old last item.
              removeDecor(selectedItem);
              aquarium.decorCount--;
              System.gc();
            }else{
              aquarium.removingDecor=false;
            }
          }else if (aquarium.changingBg){
            // On accept, the colour and mode are copied from the pending values and the price of
            // item 16 or 17 is charged. selectedItem still holds that item, because the slider
            // keys do not change it.
            aquarium.changingBg=false;
            if (dialogChoice==1){
              aquarium.bgR=aquarium.pendingR;
              aquarium.bgG=aquarium.pendingG;
              aquarium.bgB=aquarium.pendingB;
              aquarium.bgMode=(short)aquarium.pendingMode;
              aquarium.pendingMode=-1;
              aquarium.money-=aquarium.decorCost[selectedItem];
              adjustFishStats(false,true,false,aquarium.decorCost[selectedItem]*50);
            }else{
              aquarium.changingBg=false;
              aquarium.pendingMode=-1;
            }
          }else if (aquarium.decorIndex>-1 & !aquarium.decorMenu){//drop the moved decor
            // Dropping a moved item sorts the list again so that drawing order matches depth.
            aquarium.decorIndex=-1;
            sortDecorByDepth();
            adjustFishStats(false,true,false,400);
          }else if (aquarium.decorMenu){
            // Fire in the decor chooser leaves the chooser but keeps decorIndex, so the chosen
            // item goes into move mode.
            aquarium.decorMenu=false;
            wrapText(Cx.textLines[31]);
          }else if (aquarium.pendingFish>-1){//confirm the name of the new fish
            // Naming the new fish 3EYE replaces it with species 9 and random colours. Setting
            // dialogChoice to 1 keeps the naming dialog open for the replacement.
            if (fishes[aquarium.pendingFish].name.compareTo("3EYE")==0){
              removeFish(aquarium.pendingFish);
              spawnFish(aquarium.pendingFish,9,Cx.hueToRgb(Cx.getRnd(400)),Cx.hueToRgb(Cx.getRnd(400)),findFreeImageSlot());
              aquarium.fishCount++;
              dialogChoice=1;
            }
            // The naming dialog closes only when fire is pressed with the cancel row (dialogChoice 0)
            // marked. With accept marked, keys keep editing the name.
            if (dialogChoice==0){
              aquarium.pendingFish=-1;
            }
          }else if (aquarium.selectedFish>-1){
            aquarium.selectedFish=-1;
          }
          // Every fire outcome in this branch ends by showing the money in the bottom strip.
          showMessage(Cx.textLines[12]+": "+aquarium.money);
        }
      }else if (Cx.isUpPressed()){//press up
        // Up: in pause it marks the sound row; with nothing active it folds the menu away; in
        // dialogs it marks accept; in move mode it lifts decor only while y is below height-20,
        // which keeps decor in a narrow band near the floor.
        if (Cx.paused){
          Cx.clearUp();
          pauseLine=0;
        }else if (!aquarium.draggingFish & !aquarium.buyingFish & !aquarium.removingFish & !aquarium.addingDecor &
                  !aquarium.removingDecor & aquarium.decorIndex<0 & !aquarium.changingBg & !aquarium.decorMenu &
                  aquarium.pendingFish<0 & aquarium.selectedFish<0){//close menu
          Cx.clearUp();
          menuOpen=false;
          if (menuAnim>40){
            menuAnim=40;
          }
        }else if (aquarium.draggingFish){
          if (aquarium.dragY>0){
            aquarium.dragY-=2;
          }
        }else if (aquarium.buyingFish | aquarium.removingFish | aquarium.addingDecor | aquarium.removingDecor | aquarium.changingBg | aquarium.pendingFish>-1){
          dialogChoice=1;
        }else if (aquarium.decorIndex>-1 & !aquarium.decorMenu){//move decor up
          if (aquarium.decorPos[aquarium.decorIndex][1]>Cx.height-20){
            aquarium.decorPos[aquarium.decorIndex][1]-=aquarium.decorStepY;
          }
        }else if (aquarium.decorMenu){
          Cx.clearUp();
          if (aquarium.decorIndex>0){
            aquarium.decorIndex--;
          }
        }else if (aquarium.selectedFish>-1){
          Cx.clearUp();
          if (aquarium.selectedFish>0){
            aquarium.selectedFish--;
          }
        }
      }else if (Cx.isDownPressed()){//press down
        // Down mirrors up: it marks resume, opens the menu, marks cancel, sinks decor until y
        // reaches height-10, or moves the chooser and fish selection forward.
        if (Cx.paused){
          Cx.clearDown();
          pauseLine=1;
        }else if (!aquarium.draggingFish & !aquarium.buyingFish & !aquarium.removingFish & !aquarium.addingDecor &
                  !aquarium.removingDecor & aquarium.decorIndex<0 & !aquarium.changingBg & !aquarium.decorMenu &
                  aquarium.pendingFish<0 & aquarium.selectedFish<0){//open menu
          Cx.clearDown();
          Cx.helpVisible=true;
          menuOpen=true;
          showMessage(Cx.textLines[menuItem+1]);
          // On a first run, opening the menu also shows textLines[44] once, and then clears
          // firstRun.
          if (firstRun){
            wrapText(Cx.textLines[44]);
            firstRun=false;
          }
        }else if (aquarium.draggingFish){
          if (aquarium.dragY<Cx.height){
            aquarium.dragY+=2;
          }
        }else if (aquarium.buyingFish | aquarium.removingFish | aquarium.addingDecor | aquarium.removingDecor | aquarium.changingBg | aquarium.pendingFish>-1){
          dialogChoice=0;
        }else if (aquarium.decorIndex>-1 & !aquarium.decorMenu){//move decor down
          if (aquarium.decorPos[aquarium.decorIndex][1]<Cx.height-10){
            aquarium.decorPos[aquarium.decorIndex][1]+=aquarium.decorStepY;
          }
        }else if (aquarium.decorMenu){
          Cx.clearDown();
          if (aquarium.decorIndex<aquarium.decorCount-1){
            aquarium.decorIndex++;
          }
        }else if (aquarium.selectedFish>-1){
          Cx.clearDown();
          if (aquarium.selectedFish<aquarium.fishCount-1){
            aquarium.selectedFish++;
          }
        }
      }else if (Cx.isLeftPressed() & aquarium.pendingFish<0){//press left
        // Left and right are checked only when no fish is being named. In pause, either one
        // toggles the sound while the sound row is marked.
        if (Cx.paused){
          Cx.clearLeft();
          if (pauseLine==0){
            if (Cx.soundVolume>0){
              Cx.soundVolume=0;
            }else{
              Cx.soundVolume=50;
            }
          }
        }else if (!aquarium.draggingFish & !aquarium.buyingFish & !aquarium.removingFish & !aquarium.addingDecor &
                  !aquarium.removingDecor & aquarium.decorIndex<0 & !aquarium.decorMenu & !aquarium.changingBg &
                  aquarium.selectedFish<0){//previous menu option
          // With nothing active, left opens the menu and steps back one item. updateMenuTargets
          // then moves the nearby icons to their new places.
          Cx.clearLeft();
          Cx.helpVisible=true;
          menuOpen=true;
          if (menuItem>0){
            menuItem--;
          }
          updateMenuTargets();
          showMessage(Cx.textLines[menuItem+1]);
        }else if (aquarium.draggingFish){
          if (aquarium.dragX>0){
            aquarium.dragX-=2;
          }
        }else if (aquarium.buyingFish | aquarium.removingFish | aquarium.addingDecor | aquarium.removingDecor){
          Cx.clearLeft();
          if (selectedItem>0){
            selectedItem--;
          }
        }else if (aquarium.decorIndex>-1 & !aquarium.decorMenu){//move decor left
          if (aquarium.decorPos[aquarium.decorIndex][0]>0){
            aquarium.decorPos[aquarium.decorIndex][0]-=aquarium.decorStepX;
          }
        }else if (aquarium.decorMenu){
          Cx.clearLeft();
          if (aquarium.decorIndex>0){
            aquarium.decorIndex--;
          }
        }else if (aquarium.changingBg){
          // The slider stops at 2 on the left. Each step recomputes the preview colour from the
          // hue formula.
          if (sliderValue>2){
            sliderValue--;
            Cx.unpackRgb(Cx.hueToRgb(sliderValue*360/Cx.getImageWidth(9)));
            aquarium.pendingR=(char)Cx.red;
            aquarium.pendingG=(char)Cx.green;
            aquarium.pendingB=(char)Cx.blue;
          }
        }else if (aquarium.selectedFish>-1){
          Cx.clearLeft();
          if (aquarium.selectedFish>0){
            aquarium.selectedFish--;
          }
        }
      }else if (Cx.isRightPressed() & aquarium.pendingFish<0){//press right
        if (Cx.paused){
          Cx.clearRight();
          if (pauseLine==0){
            if (Cx.soundVolume>0){
              Cx.soundVolume=0;
            }else{
              Cx.soundVolume=50;
            }
          }
        }else if (!aquarium.draggingFish & !aquarium.buyingFish & !aquarium.removingFish & !aquarium.addingDecor &
                  !aquarium.removingDecor & aquarium.decorIndex<0 & !aquarium.decorMenu & !aquarium.changingBg &
                  aquarium.selectedFish<0){//next menu option
          Cx.clearRight();
          Cx.helpVisible=true;
          menuOpen=true;
          if (menuItem<menuCount){
            menuItem++;
          }
          updateMenuTargets();
          showMessage(Cx.textLines[menuItem+1]);
        }else if (aquarium.draggingFish){
          if (aquarium.dragX<Cx.width){
            aquarium.dragX+=2;
          }
        }else if (aquarium.buyingFish | aquarium.removingFish | aquarium.addingDecor | aquarium.removingDecor){
          Cx.clearRight();
          if (selectedItem<selectionMax){
            selectedItem++;
          }
        }else if (aquarium.decorIndex>-1 & !aquarium.decorMenu){//move decor right
          if (aquarium.decorPos[aquarium.decorIndex][0]<Cx.width){
            aquarium.decorPos[aquarium.decorIndex][0]+=aquarium.decorStepX;
          }
        }else if (aquarium.decorMenu){
          Cx.clearRight();
          if (aquarium.decorIndex<aquarium.decorCount-1){
            aquarium.decorIndex++;
          }
        }else if (aquarium.changingBg){
          // The slider stops at width-3 on the right, because the test is below width-2.
          if (sliderValue<Cx.getImageWidth(9)-2){
            sliderValue++;
            Cx.unpackRgb(Cx.hueToRgb(sliderValue*360/Cx.getImageWidth(9)));
            aquarium.pendingR=(char)Cx.red;
            aquarium.pendingG=(char)Cx.green;
            aquarium.pendingB=(char)Cx.blue;
          }
        }else if (aquarium.selectedFish>-1){
          Cx.clearRight();
          if (aquarium.selectedFish<aquarium.fishCount-1){
            aquarium.selectedFish++;
          }
        }
      }else if (Cx.isKeyDown(Cx.KEY_STAR)){//press star
        // Star turns pause on. onTick phase 6 turns it off again within 11 frames if a dialog or
        // text bubble is open.
        Cx.clearKey(Cx.KEY_STAR);
        pauseLine=0;
        Cx.paused=true;
      }
    }
    // Leaving the game resets the clip, stops sounds 1 to 3 and clears every image slot. The title
    // screen then loads its own two images again.
    Cx.graphics.setClip(0,0,Cx.width,Cx.height);
    Cx.stopSound(1);
    Cx.stopSound(2);
    Cx.stopSound(3);
    for (int i=0;i<Cx.images.length;i++){
      Cx.images[i]=null;
    }
    System.gc();
  }

  /**
   * Each fish adds hunger/4000 + cleanliness/4000 + mood/4000 using integer division, so at most 2
   * per stat. Nothing is paid unless the total is above 1. Example: one fish at 9000, 5000 and
   * 3000 gives 2+1+0 = 3.
   */
  public final void collectIncome(){//collect income based on the Stats of the fishes
    int income=0;
     for (int i=0;i<aquarium.fishCount;i++){
      income+=((fishes[i].hunger/4000)+(fishes[i].cleanliness/4000)+(fishes[i].mood/4000));
    }
    if (income>1){
      aquarium.money+=income;
      wrapText(Cx.textLines[42]+income+" "+Cx.textLines[12]);
    }
  }

  public final void updateMenuTargets(){//position the menu button targets, those are the default x,y coords where it will go if it's not in the active selector
    int i;
    for (i=0;i<=menuCount;i++){
      // Only items within three of menuItem get a new target: item i goes to layout column
      // 3+i-menuItem. Example: with menuItem 4, items 1 to 7 go to columns 0 to 6 and item 4 takes
      // the centre. Items further away keep their old targets.
      if ((menuItem<4+i) & (menuItem>-4+i)){
        targetPos[i][0]=menuLayout[0][(-menuItem+(3+i))];
        targetPos[i][1]=menuLayout[1][(-menuItem+(3+i))];
      }
    }
  }

  public final void updateMoney(){//if the money changed, release coin bubbles and play the money sound
    if (aquarium.money==aquarium.lastMoney){
      return;
    }
    // A loss starts the coin burst near the bottom centre, and a gain starts it just above the
    // top.
    if (aquarium.money<aquarium.lastMoney){
      resetBubbles(bubbleCount,(short)Cx.centerX,(short)(Cx.height-10) );
    }else if (aquarium.money>aquarium.lastMoney){
      resetBubbles(bubbleCount,(short)Cx.centerX,(short)(-10) );
    }
      Cx.stopSound(1);
    if (!Cx.isCurrentPlaying()){
      Cx.setSoundEnabled(1,true);
    }
    aquarium.lastMoney=aquarium.money;
  }


  public final void drawActionPanel(){//draw action selector popups
    if ((aquarium.buyingFish | aquarium.removingFish | aquarium.addingDecor | aquarium.removingDecor | aquarium.changingBg | aquarium.pendingFish>-1)){
      Cx.graphics.setColor(255,255,255);
      Cx.roundRectOp(GameCanvas.FILL_RRECT,Cx.centerX-44-5,Cx.centerY-45-1,98,93,30,30);
      Cx.graphics.setColor(0,0,255);
      Cx.roundRectOp(GameCanvas.FILL_RRECT,Cx.centerX-44-4,Cx.centerY-45,96,91,30,30);
      Cx.graphics.setColor(255,255,0);
      // The arrows show whether selectedItem can still move left or right within 0..selectionMax.
      if (selectedItem>0){
        Cx.drawHorizontalArrow(Cx.centerX-38,Cx.centerY,true);//left arrow
      }
      if (selectedItem<selectionMax){
        Cx.drawHorizontalArrow(Cx.centerX+38,Cx.centerY,false);//right arrow
      }
      if (aquarium.buyingFish){//buy fish
        Cx.queueText(0,Cx.centerX,Cx.centerY-43,Cx.textLines[11],Graphics.HCENTER+Graphics.TOP);
        if (aquarium.money>=aquarium.fishCost[selectedItem]){
          Cx.graphics.setColor(0,255,0);
        }else{
          Cx.graphics.setColor(255,0,0);
        }
        Cx.queueText(0,Cx.centerX,Cx.centerY-27,aquarium.fishCost[selectedItem]+" "+Cx.textLines[12],Graphics.HCENTER+Graphics.TOP);
        Cx.queueText(0,Cx.centerX,Cx.centerY+18,Cx.textLines[14],Graphics.HCENTER+Graphics.TOP);
        // The buy view draws preview image itemBase+slotCount+selectedItem in a 32x32 clip. The
        // price is green when affordable and red when not.
        Cx.graphics.setClip(Cx.centerX-16,Cx.centerY-16,32,32);
        Cx.drawImage(itemBase+aquarium.slotCount+selectedItem,Cx.centerX-16,Cx.centerY-16,Graphics.TOP+Graphics.LEFT);
        resetClip();
        Cx.graphics.setColor(255,150,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY+34,Cx.textLines[15],Graphics.HCENTER+Graphics.TOP);
      }else if (aquarium.removingFish){//remove fish
        Cx.queueText(0,Cx.centerX,Cx.centerY-43,fishes[selectedItem].name,Graphics.HCENTER+Graphics.TOP);
        Cx.graphics.setColor(255,0,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY-27,(aquarium.fishCost[fishes[selectedItem].species-1]/2)+" "+Cx.textLines[12],Graphics.HCENTER+Graphics.TOP);
        Cx.queueText(0,Cx.centerX,Cx.centerY+18,Cx.textLines[17],Graphics.HCENTER+Graphics.TOP);
        Cx.graphics.setClip(Cx.centerX-16,Cx.centerY-16,32,32);
        Cx.drawImage(fishes[selectedItem].imageIndex,Cx.centerX-16,Cx.centerY-16,Graphics.TOP+Graphics.LEFT);
        resetClip();
        Cx.graphics.setColor(255,150,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY+34,Cx.textLines[15],Graphics.HCENTER+Graphics.TOP);
      }else if (aquarium.addingDecor){//add decor
        Cx.queueText(0,Cx.centerX,Cx.centerY-43,Cx.textLines[11],Graphics.HCENTER+Graphics.TOP);
        if (aquarium.money>=aquarium.decorCost[selectedItem]){
          Cx.graphics.setColor(0,255,0);
        }else{
          Cx.graphics.setColor(255,0,0);
        }
        Cx.queueText(0,Cx.centerX,Cx.centerY-27,aquarium.decorCost[selectedItem]+" "+Cx.textLines[12],Graphics.HCENTER+Graphics.TOP);
        Cx.queueText(0,Cx.centerX,Cx.centerY+18,Cx.textLines[14],Graphics.HCENTER+Graphics.TOP);
        Cx.graphics.setClip(Cx.centerX-16,Cx.centerY-16,32,32);
        // Items 0 to 3 show a 32 px frame of the terrain sheet, 4 to 9 a frame of the object
        // sheet, 10 to 14 one large image each from slot 14, and 15 to 18 a 20x20 swatch under
        // image 19.
        if (selectedItem<4){
          Cx.drawImage(2,Cx.centerX-16-(32*selectedItem),Cx.centerY-16,Graphics.TOP+Graphics.LEFT);//filters
        }else if (selectedItem<10){
          Cx.drawImage(10,Cx.centerX-16-(32*(selectedItem-4)),Cx.centerY-16,Graphics.TOP+Graphics.LEFT);//decor
        }else if (selectedItem<15){
          Cx.drawImage(14+(selectedItem-10),Cx.centerX,Cx.centerY+16,Graphics.HCENTER+Graphics.BOTTOM);//large decor
        }else if (selectedItem<19){
          if (selectedItem==15){
            Cx.graphics.setColor(80,80,80);
          }else if (selectedItem==16){
            Cx.graphics.setColor(255,255,0);
          }else if (selectedItem==17){
            // The swatches for items 17 and 18 move the main colour phase on by 10 each frame they
            // are drawn.
            Cx.graphics.setColor(fadeColor((short)10,(char)255,(char)255,(char)0,true));
          }else{
            Cx.graphics.setColor(cycleRainbowColor((short)10,true));
          }
          Cx.drawPrimitive(GameCanvas.FILL_RECT,Cx.centerX-10,Cx.centerY-7,20,20);
          Cx.drawImage(19,Cx.centerX,Cx.centerY,Graphics.HCENTER+Graphics.VCENTER);
        }
        resetClip();
        Cx.graphics.setColor(255,150,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY+34,Cx.textLines[15],Graphics.HCENTER+Graphics.TOP);
      }else if (aquarium.removingDecor){//remove decor
        Cx.queueText(0,Cx.centerX,Cx.centerY-43,Cx.textLines[16],Graphics.HCENTER+Graphics.TOP);
        Cx.graphics.setColor(0,255,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY-27,(aquarium.decorCost[aquarium.decorType[selectedItem]+4]/2)+" "+Cx.textLines[12],Graphics.HCENTER+Graphics.TOP);
        Cx.queueText(0,Cx.centerX,Cx.centerY+18,Cx.textLines[17],Graphics.HCENTER+Graphics.TOP);
        Cx.graphics.setClip(Cx.centerX-16,Cx.centerY-16,32,32);
        // The removal preview follows the decor type: types 0 to 5 are frames of the object sheet,
        // and 6 to 10 are the large images from slot 14.
        if (aquarium.decorType[selectedItem]<6){
          Cx.drawImage(10,Cx.centerX-16-(32*aquarium.decorType[selectedItem]),Cx.centerY-16,Graphics.TOP+Graphics.LEFT);
        }else if (aquarium.decorType[selectedItem]<11){
          Cx.drawImage(14+(aquarium.decorType[selectedItem]-6),Cx.centerX,Cx.centerY+16,Graphics.HCENTER+Graphics.BOTTOM);
        }
        resetClip();
        Cx.graphics.setColor(255,150,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY+34,Cx.textLines[15],Graphics.HCENTER+Graphics.TOP);
      }else if (aquarium.changingBg){//change bg
        Cx.drawImage(9,Cx.centerX,Cx.centerY-30,Graphics.HCENTER+Graphics.VCENTER);
        Cx.graphics.setColor(255,255,255);
        // Both arrows sit at sliderValue measured from the left edge of the gradient, which is
        // drawn centred at centerY-30.
        Cx.drawVerticalArrow(Cx.centerX-1-(Cx.getImageWidth(9)>>1)+sliderValue,Cx.centerY-38,false);
        Cx.drawVerticalArrow(Cx.centerX-1-(Cx.getImageWidth(9)>>1)+sliderValue,Cx.centerY-22,true);
        Cx.queueText(0,Cx.centerX,Cx.centerY-5,Cx.textLines[19],Graphics.HCENTER+Graphics.TOP);
        Cx.graphics.setColor(0,255,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY+18,Cx.textLines[18],Graphics.HCENTER+Graphics.TOP);
        Cx.graphics.setColor(255,150,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY+34,Cx.textLines[15],Graphics.HCENTER+Graphics.TOP);
      }else if (aquarium.pendingFish>-1){//name fish
        if (dialogChoice==1){
          // While accept is marked, the name is passed through editText every frame, so key
          // presses change it as they happen.
          fishes[aquarium.pendingFish].name=editText(fishes[aquarium.pendingFish].name);
          if (((System.currentTimeMillis()>>8)%2)==0){
            Cx.graphics.setColor(255,255,0);
            Cx.drawHorizontalArrow(Cx.centerX-38,Cx.centerY,false);//left arrow
            Cx.drawHorizontalArrow(Cx.centerX+38,Cx.centerY,true);//right arrow
          }
        }
        Cx.graphics.setColor(255,0,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY-36,Cx.textLines[20],Graphics.HCENTER+Graphics.TOP);

        Cx.graphics.setColor(255,255,255);
        if (fishes[aquarium.pendingFish].name==""){
          Cx.queueText(0,Cx.centerX,Cx.centerY-5,Cx.textLines[21],Graphics.HCENTER+Graphics.TOP);
        }else{
          // The underscore blinks every 256 ms, and only once the key group has closed, when the
          // next key will append a new character.
          if (((System.currentTimeMillis()>>8)%2)==0 && lastKeyGroup==-1 && dialogChoice>0){
            Cx.queueText(0,Cx.centerX-32,Cx.centerY-5,fishes[aquarium.pendingFish].name+"_",Graphics.TOP+Graphics.LEFT);
          }else{
            Cx.queueText(0,Cx.centerX-32,Cx.centerY-5,fishes[aquarium.pendingFish].name,Graphics.TOP+Graphics.LEFT);
          }
        }

        Cx.graphics.setColor(0,255,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY+18,Cx.textLines[19],Graphics.HCENTER+Graphics.TOP);

        Cx.graphics.setColor(255,150,0);
        Cx.queueText(0,Cx.centerX,Cx.centerY+34,Cx.textLines[18],Graphics.HCENTER+Graphics.TOP);
      }
      // The marker row is at centerY+34-16*dialogChoice, so 1 marks the row at +18 and 0 marks the
      // row at +34.
      Cx.graphics.setClip(0,2+(Cx.centerY+34)-(16*dialogChoice),Cx.width,8);
      // As in the pause menu, image 3 is drawn 40 px above an 8 px band, so only rows 40 to 47
      // show as the markers.
      Cx.drawImage(3,Cx.centerX-36,2+(Cx.centerY+34)-(16*dialogChoice)-40,Graphics.TOP+Graphics.LEFT);
      Cx.drawImage(3,Cx.centerX+28,2+(Cx.centerY+34)-(16*dialogChoice)-40,Graphics.TOP+Graphics.LEFT);
      resetClip();
    }
  }

  public final void resetLoadProgress(){//resets the bar from 0 to 100% loading progress
    loadProgress=0;
  }

  public final void drawLoadingBar(){//draw loading progress

    Cx.running=true;
    Cx.graphics.setColor(0);
    Cx.drawPrimitive(GameCanvas.FILL_RECT,20,Cx.centerY-10,Cx.width-40,20);
    Cx.graphics.setColor(255,0,0);
    // The fill is (width-40)*loadProgress/loadTotal. Example: width 176 with 5 of 10 steps done
    // fills 136*5/10 = 68 px.
    Cx.drawPrimitive(GameCanvas.FILL_RECT,20,Cx.centerY-10,((Cx.width-40)*loadProgress)/loadTotal,20);
    Cx.graphics.setColor(255,255,255);
    Cx.drawPrimitive(GameCanvas.DRAW_RECT,20,Cx.centerY-10,Cx.width-40,20);
    Cx.graphics.setColor(255,255,0);
    Cx.drawBitmapText(Cx.centerX,Cx.centerY-2,loadingText,0,true);
    Cx.repaintNow();
    // The counter goes up after drawing, so the first call shows an empty bar.
    loadProgress++;
  }

  public final void animateMenu(){//show/hide menu with animation
    if (menuOpen){
      if (menuAnim<500){
        menuAnim+=2;
        menuOffsetY=-40+Cx.min(menuAnim,40);
      }else{
        // The menu stays open until menuAnim reaches 500, which is 250 frames, and then closes by
        // itself.
        menuOpen=!menuOpen;
      }
    }else if (menuAnim>0){
      menuAnim-=2;
      menuOffsetY=-40+Cx.min(menuAnim,40);
    }
    if ((Cx.running)&(menuAnim>0)){
      wheelAngle+=30;
      wheelAngle=Cx.mod(wheelAngle,360);
      for (loopIndex=0;loopIndex<=menuCount;loopIndex++){//move menu icons towards their targets
        // Each icon moves a quarter of its remaining distance per frame (>>2), so it slows down as
        // it arrives.
        curPos[loopIndex][0]+=((targetPos[loopIndex][0]-curPos[loopIndex][0])>>2);
        curPos[loopIndex][1]+=((targetPos[loopIndex][1]-curPos[loopIndex][1])>>2);
      }
      // Only menuItem and up to two items on each side are drawn, and the bounds checks skip
      // neighbours past either end.
      if ((menuItem>1)){
        drawMenuIcon(menuItem-2,curPos[menuItem-2][0],curPos[menuItem-2][1]+menuOffsetY);
      }
      if ((menuItem>0)){
        drawMenuIcon(menuItem-1,curPos[menuItem-1][0],curPos[menuItem-1][1]+menuOffsetY);
      }
      // The selected icon is offset by sin>>6 and cos>>6 of wheelAngle, so it traces a small
      // circle.
      drawMenuIcon(menuItem,curPos[menuItem][0]+(Cx.sin(wheelAngle)>>6),curPos[menuItem][1]+menuOffsetY+(Cx.cos(wheelAngle)>>6));
      if ((menuItem<menuCount)){
        drawMenuIcon(menuItem+1,curPos[menuItem+1][0],curPos[menuItem+1][1]+menuOffsetY);
      }
      if ((menuItem<menuCount-1)){
        drawMenuIcon(menuItem+2,curPos[menuItem+2][0],curPos[menuItem+2][1]+menuOffsetY);
      }
      resetClip();
    }
  }

  public final void showMessage(String text){//show slide text above keyboard checkers
    Cx.running=true;
    // The bottom 8 rows are drawn directly. resetClip leaves out the bottom 9 rows, so scene
    // drawing does not cover this strip.
    Cx.graphics.setClip(0,Cx.height-8,Cx.width,8);
    Cx.graphics.setColor(0);
    Cx.drawPrimitive(GameCanvas.FILL_RECT,0,Cx.height-8,Cx.width,8);
    Cx.graphics.setColor(255,255,0);
    Cx.drawBitmapText(Cx.centerX,Cx.height-7,text,0,false);
    resetClip();
  }

  public final void resetClip(){
    // Everything except the bottom 9 rows, which keeps showMessage's strip from being painted over
    // by later scene drawing.
    Cx.graphics.setClip(0,0,Cx.width,Cx.height-9);
  }

  public final void drawFilterIcon(){//draws the animated filter icon on the top right
    if (Cx.running){
      Cx.graphics.setClip(Cx.width-29,0,29,36);
      if (aquarium.filterSpeed>0){
        // (filterTick>>1)%2 picks one of two 29 px frames: speed 2 swaps frames every frame, and
        // speed 1 every other frame. filterTick wraps at 600 to stay small.
        Cx.drawImage(7,Cx.width-58-(29*((aquarium.filterTick>>1)%2)),0,Graphics.TOP+Graphics.LEFT);
      }else{
        Cx.drawImage(7,Cx.width-29,0,Graphics.TOP+Graphics.LEFT);
      }
      resetClip();
    }
    // filterTick moves on every call, even when nothing is drawn.
    aquarium.filterTick+=aquarium.filterSpeed;
    if (aquarium.filterTick>600){
      aquarium.filterTick-=600;
    }
  }

  public final void drawMenuIcon(int type,int x,int y){//draws one menu icon
    // Icons are 28 px frames laid out in a row in image 6. Frame type is shown by shifting the
    // sheet left by 28*type inside a 28x28 clip centred on x,y. Example: type 3 is drawn at
    // x-14-84.
    Cx.graphics.setClip(x-14,y-14,28,28);
    Cx.drawImage(6,x-14-(28*type),y-14,Graphics.TOP+Graphics.LEFT);
  }

  public final void updateDirt(){//draws the sponge while cleaning, otherwise lets the dirt build up
    if (aquarium.spongeTimer>0){
      // spongeTimer/1000 is the pile being cleaned, counting down. The sponge circles that pile once
      // per 720 ms (millis>>1 mod 360), and its drawn position moves halfway to the target each
      // frame.
      spongePile=(short)(aquarium.spongeTimer /1000);
      pulseAngle=(short)(((System.currentTimeMillis()>>1)%360));
      targetX=(short)(((aquarium.pilePos[spongePile][0]<<7)+(Cx.sin(pulseAngle)*16))>>7);
      targetY=(short)(((aquarium.pilePos[spongePile][1]<<7)-(Cx.cos(pulseAngle)*16))>>7);
      smoothX+=(targetX-smoothX)>>1;
      smoothY+=(targetY-smoothY)>>1;
      if (smoothX<0){smoothX=0;}
      if (smoothX>Cx.width){smoothX=(short)Cx.width;}
      Cx.drawImage(5,smoothX,smoothY,Graphics.HCENTER+Graphics.VCENTER);
      // While cleaning, level is the current pile plus one, so drawPiles shows only the piles not
      // yet wiped, and they disappear one after another.
      aquarium.level=(short)(spongePile+1);
      aquarium.spongeTimer-=spongeStep;
      // When the timer runs out the tank is clean, and the dirt clock restarts from now.
      if (aquarium.spongeTimer<=0){
        aquarium.level=0;
        aquarium.lastTick=System.currentTimeMillis();
      }
    }else{
    // Without cleaning, once at least one unit of 2^timeShift ms has passed, the level gains the
    // unit count minus one, is clamped to 0..maxLevel, and the clock restarts. Example: 3 units
    // add 2 levels.
    if (System.currentTimeMillis()-aquarium.lastTick>>aquarium.timeShift>0){
        aquarium.level+=(System.currentTimeMillis()-aquarium.lastTick>>aquarium.timeShift)-1;
        if (aquarium.level>aquarium.maxLevel){
          aquarium.level=aquarium.maxLevel;
        }
        if (aquarium.level<0){
          aquarium.level=0;
        }
        aquarium.lastTick=System.currentTimeMillis();
      }
    }
  }

  public final void wrapText(String value){//breaks a text in lines
    int maxWidth=Cx.width-20;
    Cx.helpVisible=true;
    int i;
    String tempText="";
    String tempAux="";
    int start=0;
    int num=1;
    int end=0;
    // All 150 lines are cleared, so a shorter text leaves nothing over from the previous one.
    for (i=0;i<150;i++){
      textLines[i]="";
    }
    tempText=null;
    textLineCount=0;
    // Each word before a space is added with a leading space. A new line starts first if adding it
    // would pass width-20. The loop ends when indexOfNth runs out of spaces and returns 0, which
    // is below start.
    end=indexOfNth(value,1,' ');
    while (start<end){
      tempText=value.substring(start,end);//get a word
      tempAux=textLines[textLineCount]+" "+tempText;
      if (Cx.textWidth(tempAux)>maxWidth){//line length reached
        textLineCount++;
      }
      textLines[textLineCount]+=" "+tempText;
      start=end+1;
      num++;
      end=indexOfNth(value,num,' ');
    }
    // The rest, from the last space (space included) to the end, goes on last. Example: "A BC D"
    // builds " A BC" in the loop and then adds " D". A text without spaces becomes a single line.
    tempText=value.substring(indexOfNth(value,num-1,' '),value.length());//get the remaining word
    tempAux=textLines[textLineCount]+tempText;
    if (Cx.textWidth(tempAux)>maxWidth){//line length reached
      textLineCount++;
    }
    textLines[textLineCount]+=tempText;
    textLineCount++;
    // The bubble lasts 32 frames per line, so a 3-line text stays up for 96 drawn frames unless
    // fire closes it.
    textFrames=(textLineCount<<5);
  }

  public final int indexOfNth(String valueStr,int nthIndex,char searchChar){//get word position
    int endpos=0;
    int occurs=0;
    int i=0;
    // Returns the index of the nth match, or 0 when there are fewer than n matches or n is not
    // positive.
    while (i<valueStr.length()&occurs<nthIndex){
      if (valueStr.charAt(i)==searchChar){
        occurs++;
        if (occurs==nthIndex){
          endpos=i;
        }
      }
      i++;
    }
    return endpos;
  }

  public final void drawTextLines(){//show text bubble
    if (textFrames<=0 |
        aquarium.buyingFish |
        aquarium.removingFish |
        aquarium.addingDecor |
        aquarium.removingDecor |
        aquarium.changingBg |
        aquarium.pendingFish>-1){
      return;
    }
    Cx.graphics.setColor(255,255,255);
    // The box is centred using half the line count rounded down, with 12 px per line. Example: 3
    // lines give a top at centerY-12-11 and a height of 48.
    Cx.roundRectOp(GameCanvas.FILL_RRECT,2,Cx.centerY-12*(textLineCount>>1)-11,Cx.width-4,(12*textLineCount)+12,20,20);
    Cx.graphics.setColor(0,0,255);
    Cx.roundRectOp(GameCanvas.FILL_RRECT,3,Cx.centerY-12*(textLineCount>>1)-10,Cx.width-6,(12*textLineCount)+10,20,20);
    Cx.graphics.setColor(255,255,0);
    for (int i=0;i<textLineCount;i++){
      Cx.queueText(1,Cx.centerX,-(12*(textLineCount>>1))+Cx.centerY-5+(i*12),textLines[i],Graphics.HCENTER+Graphics.TOP);
    }
    textFrames--;
  }

  public final void updateFish(char index){//draws a single fish in a frame process method, direction, position and behaviour
    if (fishes[index]==null){return;}
    // Drawing is skipped when the fish is more than 16 px past either side, but the movement and
    // food logic below still runs.
    if (Cx.running && (fishes[index].posX>-16 & fishes[index].posX<(Cx.width+16))){
        Cx.graphics.setClip(fishes[index].posX-16,fishes[index].posY-16,32,32);
        // A target to the right uses the first 64 px of the sheet, and any other target uses the
        // next 64 (the -64 shift). frameOffset 0 or 32 picks the swim frame inside each half.
        if (fishes[index].posX<fishes[index].targetX){
          Cx.drawImage(fishes[index].imageIndex,fishes[index].posX-16-fishes[index].frameOffset,fishes[index].posY-16,Graphics.TOP+Graphics.LEFT);
          // eyesOffset holds, per species (counted from 1, hence -1), the eye x,y when facing
          // right and then when facing left. -1 means no eye overlay.
          if (aquarium.eyesOffset[fishes[index].species-1][0]>-1){//draw eyes
            Cx.graphics.setClip(fishes[index].posX-16+aquarium.eyesOffset[fishes[index].species-1][0],
                                  fishes[index].posY-16+aquarium.eyesOffset[fishes[index].species-1][1],
                                  15,
                                  8);
            Cx.drawImage(21,
                           fishes[index].posX-16+aquarium.eyesOffset[fishes[index].species-1][0]-(fishes[index].pose*15),
                           fishes[index].posY-16+aquarium.eyesOffset[fishes[index].species-1][1],
                           Graphics.TOP+Graphics.LEFT);
          }
          // The newborn overlay shows while (now-birthTime)>>8 is below 100, which is the first
          // 25.6 s of life.
          if ((System.currentTimeMillis()-fishes[index].birthTime)>>8<100){
            Cx.graphics.setClip(fishes[index].posX+ aquarium.newbornOffset[fishes[index].species-1][0]-Cx.sign(fishes[index].frameOffset),
                                   fishes[index].posY+ aquarium.newbornOffset[fishes[index].species-1][1],
                                   12,
                                   12);
            Cx.drawImage(11,fishes[index].posX+ aquarium.newbornOffset[fishes[index].species-1][0]-Cx.sign(fishes[index].frameOffset),
                fishes[index].posY+aquarium.newbornOffset[fishes[index].species-1][1],
                Graphics.TOP+Graphics.LEFT);
          }
        }else{
          Cx.drawImage(fishes[index].imageIndex,fishes[index].posX-16-64-fishes[index].frameOffset,fishes[index].posY-16,Graphics.TOP+Graphics.LEFT);
          if (aquarium.eyesOffset[fishes[index].species-1][2]>-1){
            Cx.graphics.setClip(fishes[index].posX-16+aquarium.eyesOffset[fishes[index].species-1][2],
                                    fishes[index].posY-16+aquarium.eyesOffset[fishes[index].species-1][3],
                                    15,
                                    8);
            Cx.drawImage(21,fishes[index].posX-16+aquarium.eyesOffset[fishes[index].species-1][2]-(fishes[index].pose*15),
                                fishes[index].posY-16+aquarium.eyesOffset[fishes[index].species-1][3]-8,
                                Graphics.TOP+Graphics.LEFT);
          }
          if ((System.currentTimeMillis()-fishes[index].birthTime)>>8<100){
            Cx.graphics.setClip(fishes[index].posX+ aquarium.newbornOffset[fishes[index].species-1][2]+Cx.sign(fishes[index].frameOffset),
            fishes[index].posY+aquarium.newbornOffset[fishes[index].species-1][3],
            12,
            12);
            Cx.drawImage(11,fishes[index].posX+ aquarium.newbornOffset[fishes[index].species-1][2]+Cx.sign(fishes[index].frameOffset)-12,
                fishes[index].posY+aquarium.newbornOffset[fishes[index].species-1][3],
                Graphics.TOP+Graphics.LEFT);
          }
        }
        if (fishes[index].partner>-1){//draw heart if the fish is on reproduction mode
          Cx.graphics.setClip(fishes[index].posX-8,fishes[index].posY-32,16,16);
          // The heart climbs through four 16 px frames of image 8, one every 256 ms.
          Cx.drawImage(8,fishes[index].posX-8,fishes[index].posY-32-(16*(int)((System.currentTimeMillis()>>8)%4)),Graphics.TOP+Graphics.LEFT);
        }
        resetClip();
        // Status icons are drawn only for living fish, only when no fish is selected, and only for
        // unpaired fish. Hunger is checked before dirt, and dirt before mood.
        if (fishes[index].state <1){
          if (fishes[index].hunger<=2000 & aquarium.selectedFish <0 & fishes[index].partner <0){//draw hungry icon
            Cx.drawImage(22,fishes[index].posX,fishes[index].posY-32,Graphics.HCENTER+Graphics.VCENTER);
          }else if (fishes[index].cleanliness<=2000 & aquarium.selectedFish <0 & fishes[index].partner <0){//draw dirty icon
            Cx.drawImage(23,fishes[index].posX,fishes[index].posY-32,Graphics.HCENTER+Graphics.VCENTER);
          }else if (fishes[index].mood<=2000 & aquarium.selectedFish <0 & fishes[index].partner <0){//draw angry icon
            Cx.drawImage(23,fishes[index].posX,fishes[index].posY-32,Graphics.HCENTER+Graphics.VCENTER);
          }
        }
    }
    //fish animation
    fishes[index].animTick+=Cx.getRnd(2+fishes[index].speed);
    if (fishes[index].animTick>10){
      fishes[index].animTick=0;
      fishes[index].frameOffset+=32;
      if (fishes[index].frameOffset>32){
        fishes[index].frameOffset=0;
      }
    }
    // Dead fish stay on frame 0.
    if (fishes[index].state >0){//dead
      fishes[index].frameOffset=0;
    }
    //fish target
    fishes[index].posX+=Cx.sign(fishes[index].targetX-fishes[index].posX)*fishes[index].speed;
    if (fishes[index].pelletIndex<0){
      fishes[index].posY+=Cx.sign(fishes[index].targetY-fishes[index].posY)*Cx.getRnd(2);
    }else{
      fishes[index].posY+=Cx.sign(fishes[index].targetY-fishes[index].posY);
    }

    // A living fish picks a new target once it is within speed of targetX, or when it has stopped
    // (speed 0) and reached targetY.
    if (fishes[index].state <1){
      if ((fishes[index].posX>(fishes[index].targetX-fishes[index].speed)) &&
          (fishes[index].posX<(fishes[index].targetX+fishes[index].speed))){
        pickNewFishTarget(index);
      }
      if (fishes[index].posY== fishes[index].targetY && fishes[index].speed==0){
        pickNewFishTarget(index);
      }
    }else{
      // Dead fish float near the top, between y 4 and 5.
      fishes[index].targetY=(short)(4+Cx.getRnd(2));
    }
    // During a knock, every free living fish checks its distance to the knock point.
    if (aquarium.effectTimer >0){
      if (fishes[index].partner<0 & fishes[index].state < 1){
        scareFish(index,aquarium.dragX,aquarium.dragY);
      }
    }
    if (fishes[index].pelletIndex>-1){
      if (Cx.abs(fishes[index].posX-pelletX[fishes[index].pelletIndex])<=16 &
        Cx.abs(fishes[index].posY-pelletY[fishes[index].pelletIndex])<=6){
        // A fish eats within 16 px across and 6 px down. The pellet is moved to height+20, out of
        // view and out of reach of other fish, and dropPellets also reads that as eaten.
        fishes[index].frameOffset=32;
        pelletY[fishes[index].pelletIndex]=Cx.height+20;
        fishes[index].pelletIndex=-1;
        // A meal adds 1500 hunger points, up to the cap of 10000.
        fishes[index].hunger+=1500;
        if (fishes[index].hunger>10000){
          fishes[index].hunger=10000;
        }
      }else{
        // While chasing, targetY follows the pellet as it sinks, staying 6 px above it.
        if (pelletY[fishes[index].pelletIndex]<Cx.height){
          fishes[index].targetY=(short)(pelletY[fishes[index].pelletIndex]-6) ;
        }
      }
    }else if ((fishes[index].partner<0 & fishes[index].state <1) && pelletTimer<500){
      // While food is in the water, a free fish picks a random pellet. If that pellet is already
      // eaten it switches to the last pellet still on screen, then gets a new random speed of at
      // least 1 and a targetX 12 px short of the pellet on its own side.
      fishes[index].pelletIndex=(short)Cx.getRnd(pelletCount);
      if (pelletY[fishes[index].pelletIndex]>Cx.height){
        for (int i=0;i<pelletCount;i++){
          if (pelletY[i]<Cx.height){
            fishes[index].pelletIndex=(short)i;
          }
        }
      }
      fishes[index].speed=(short)(Cx.getRnd(3)+1);
      if (fishes[index].posX<pelletX[fishes[index].pelletIndex]){
        fishes[index].targetX=(short)(pelletX[fishes[index].pelletIndex]-12);
      }else{
        fishes[index].targetX=(short)(pelletX[fishes[index].pelletIndex]+12);
      }
    }
    // Only living fish with state 0 leave a bubble trail.
    if (fishes[index].state ==0){
      drawFishParticles(index);
    }
  }

  public final void pickNewFishTarget(char index){//define where the fish will go next, a pair that reached its target has a baby
    // The selected fish gets a target inside the screen so its info box stays in view. Other fish
    // pick getRnd(width<<1)-centerX, which can send them off either side.
    if (aquarium.selectedFish != index){
      fishes[index].targetX=(short)(Cx.getRnd((Cx.width<<1)) -Cx.centerX);
    }else{
      fishes[index].targetX=(short)(Cx.getRnd(Cx.width-64)+32);
    }
    fishes[index].targetY=(short)(Cx.getRnd(Cx.height-70)+35);
    // Species 7 and above use getRnd(2) instead of getRnd(4), so they move more slowly. Speed 0
    // holds x still until targetY is reached.
    if (fishes[index].species<7){
          fishes[index].speed= (short)Cx.getRnd(4);
      }else{
      fishes[index].speed= (short)Cx.getRnd(2);
    }
    // A paired fish reaching its target spawns a child of its species, coloured with its own
    // colorB and its partner's colorA. The child opens the naming dialog at once.
    if (fishes[index].partner>-1){
      short child=findFreeFishIndex();
      if (spawnFish(child,
                  fishes[index].species,
                  fishes[index].colorB,
                  fishes[fishes[index].partner].colorA,
                  findFreeImageSlot())){
        aquarium.pendingFish=child;
        dialogChoice=1;
        selectedItem=0;
        selectionMax=0;
        fishes[child].posX=fishes[index].posX;
        fishes[child].posY=fishes[index].posY;
        fishes[child].targetX=(short)Cx.centerX;
        fishes[child].targetX=32;
        aquarium.fishCount++;
        // The pair splits, both drop to mood 7000 so they do not pair again straight away, and the
        // burst draws hearts from the edge the pair swam to.
        fishes[fishes[index].partner].mood=7000;
        fishes[index].mood=7000;
        fishes[fishes[index].partner].partner=-1;
        fishes[index].partner=-1;
        bubblesPopping=true;
        if (fishes[index].posX>Cx.width){
          resetBubbles(bubbleCount,(short)(Cx.width-16),fishes[index].posY );
          return;
        }
        resetBubbles(bubbleCount,(short)16,fishes[index].posY );
        return;
      }
      // If the tank is full the pair still splits, and textLines[35] is shown as it is for a
      // failed purchase.
      fishes[fishes[index].partner].partner=-1;
      fishes[index].partner=-1;
      wrapText(Cx.textLines[35]);
    }
  }

  public final void scareFish(char index,short px,short py){//if cursor is nearby, the fish get scared
    // Within 32 px of the point on both axes, the fish flees off the opposite side at speed 8, and
    // its cleanliness rises by 1000, capped at 10000.
    if ((Cx.abs(fishes[index].posX-px)<32)&
        (Cx.abs(fishes[index].posY-py)<32)){
      if (fishes[index].posX<px){
        fishes[index].targetX=(short)-Cx.getRnd(50);
      }else{
        fishes[index].targetX=(short)(Cx.width+Cx.getRnd(50));
      }
      fishes[index].targetY=(short)(Cx.getRnd(Cx.height-70)+35);
      fishes[index].speed=8;
      fishes[index].cleanliness+=1000;
      if (fishes[index].cleanliness>10000){
        fishes[index].cleanliness=10000;
      }
    }
  }

  public final int cycleRainbowColor(short timeline,boolean isPrimary){//cycles thru the rainbow colors
    if (isPrimary){
      colorPhase=mainColorPhase;
    }else{
      colorPhase=altColorPhase;
    }

    // timeline is the step per call. The phase restarts at 0 once it reaches 1792, instead of
    // wrapping the remainder.
    colorPhase+=timeline;
    if (colorPhase >=1792){
      colorPhase=0;
    }
    // Seven bands of 256 steps: red to magenta, magenta to blue, blue to cyan, cyan to green,
    // green to yellow, yellow to black, and black back to red. Example: phase 300 is in the second
    // band and gives red 511-300 = 211, green 0, blue 255.
    if (colorPhase <256){
      colorR=255;
      colorG=0;
      colorB=(char)colorPhase;
    }else if (colorPhase <512){
      colorR=(char)(511-colorPhase);
      colorG=0;
      colorB=255;
    }else if (colorPhase <768){
      colorR=0;
      colorG=(char)(colorPhase-512);
      colorB=255;
    }else if (colorPhase <1024){
      colorR=0;
      colorG=255;
      colorB=(char)(1023-colorPhase);
    }else if (colorPhase <1280){
      colorR=(char)(colorPhase-1024);
      colorG=255;
      colorB=0;
    }else if (colorPhase <1536){
      colorR=(char)(1535-colorPhase);
      colorG=(char)(1535-colorPhase);
      colorB=0;
    }else{
      colorR=(char)(colorPhase-1536);
      colorG=0;
      colorB=0;
    }
    if (isPrimary){
      mainColorPhase=colorPhase;
    }else{
      altColorPhase=colorPhase;
    }
    return Cx.packRgb(colorR,colorG,colorB);
  }

  public final int fadeColor(short timeline,char red,char green,char blue,boolean isPrimary){//does fade in | fade out time shift effect to any color
    //each of the two callers keeps its own phase
    if (isPrimary){
      colorPhase=mainColorPhase;
    }else{
      colorPhase=altColorPhase;
    }

    // Shares the same stored phase with cycleRainbowColor, so a phase of 512 or more left by the
    // rainbow restarts at 0 here.
    colorPhase+=timeline;
    if (colorPhase >=512){
      colorPhase=0;
    }
    // The colour scales up from black over phases 0 to 255 and back down over 256 to 511. Example:
    // channel 255 at phase 128 gives 128, and at phase 400 gives 511-400 = 111.
    if (colorPhase <=255){//fade in
      colorR=(char)((red*colorPhase)/255);
      colorG=(char)((green*colorPhase)/255);
      colorB=(char)((blue*colorPhase)/255);
    }else if (colorPhase <512){//fade out
      colorR=(char)((red*(511-colorPhase))/255);
      colorG=(char)((green*(511-colorPhase))/255);
      colorB=(char)((blue*(511-colorPhase))/255);
    }
    if (isPrimary){
      mainColorPhase=colorPhase;
    }else{
      altColorPhase=colorPhase;
    }
    return Cx.packRgb(colorR,colorG,colorB);
  }

  public final void initPilePositions(int pileCount){//positions the piles drawn for each level along the bottom of the tank
    int s;
    int startX=Cx.centerX;
    for (s=0;s<pileCount;s++){
      // Piles go in rows of three at x 0, centerX and 2*centerX. Odd rows are shifted left by a
      // quarter of the pile width, and each row sits half a pile height higher. Example: pile 4 is
      // at centerX minus a quarter width, one row up.
      aquarium.pilePos[s][0]=(short)((startX*(s%3))-((Cx.getImageWidth(4)>>2)*Cx.mod(s/3,2))+Cx.getRnd(4));
      aquarium.pilePos[s][1]=(short)((Cx.height-16)-((s/3)*(Cx.getImageHeight(4)>>1))+Cx.getRnd(4));
      // A small random offset is added, and both coordinates are then made odd.
      if ((aquarium.pilePos[s][0]%2)==0){aquarium.pilePos[s][0]++;}
      if ((aquarium.pilePos[s][1]%2)==0){aquarium.pilePos[s][1]++;}
    }
  }

  public final void drawPiles(){//draws the sponge and one pile for each level
    if (Cx.running){
    resetClip();
    // updateDirt runs first because it sets the level that counts the piles drawn below.
    updateDirt();
    pileIndex=0;
    // One pile is drawn per level, from pile 0 upward, using the positions from initPilePositions.
    while (pileIndex<aquarium.level){
      Cx.drawImage(4,aquarium.pilePos[pileIndex][0],aquarium.pilePos[pileIndex][1],Graphics.HCENTER+Graphics.VCENTER);
      pileIndex++;
    }
      resetClip();
    }
  }

  /**
   * The call order sets the layering: background, filter, decor behind the fish, fish, pellets,
   * decor in front, dirt and sponge, bubbles, info box, then the pointer and the hand on top.
   */
  public final void renderFrame(){//draw main aquarium screen and stuff
    drawBackground();
    drawFilterIcon();
    drawDecor(true);
    drawFishes();
    updatePellets();
    drawDecor(false);
    drawPiles();
    updateBubbles();
    drawFishInfo(aquarium.selectedFish);
    drawEffects();
  }

  public final void drawFishes(){//draw all the fishes
    for (fishLoopIndex=0;fishLoopIndex<aquarium.fishCount;fishLoopIndex++){//draw fishes
      updateFish(fishLoopIndex);//draw a single fish
    }
  }

  public final void drawBackground(){//draw the background
    if (Cx.running){
    resetClip();
    // A pending colour is previewed first. Otherwise mode 0 is a fixed blue, 1 the saved colour, 2
    // the saved colour pulsing, and 3 the rainbow. Modes 2 and 3 step the alternate phase by 2 per
    // frame.
    if (aquarium.pendingMode>-1){
      Cx.graphics.setColor(aquarium.pendingR,aquarium.pendingG,aquarium.pendingB);
    }else if (aquarium.bgMode==0){
      Cx.graphics.setColor(3,101,241);
    }else if (aquarium.bgMode==1){
      Cx.graphics.setColor(aquarium.bgR,aquarium.bgG,aquarium.bgB);
    }else if (aquarium.bgMode==2){
      Cx.graphics.setColor(fadeColor((short)2,aquarium.bgR,aquarium.bgG,aquarium.bgB,false));
    }else if (aquarium.bgMode==3){
      Cx.graphics.setColor(cycleRainbowColor((short)2,false));
    }
    Cx.drawPrimitive(GameCanvas.FILL_RECT,0,0,Cx.width,Cx.height);
    Cx.drawImage(1,Cx.centerX,Cx.centerY,Graphics.HCENTER+Graphics.VCENTER);
    for (stripX=0;stripX<Cx.width;stripX+=stripStep){
      Cx.graphics.setClip(stripX,Cx.height-stripStep,stripStep,stripStep-7);
      // Each 32 px tile shows frame filterLevel of the terrain sheet, by shifting the sheet left
      // by filterLevel tile widths.
      Cx.drawImage(2,stripX-(aquarium.filterLevel*stripStep),Cx.height-stripStep,Graphics.TOP+Graphics.LEFT);
    }
    resetClip();
    }
  }

  public final void drawFishInfo(short index){//show info of current fish above it
    if (!Cx.running){return;}
    if (index<0){return;}
    resetClip();
    //draw quickinfo of current selected fish
    Cx.setFont(0,1,8);
    Cx.graphics.setColor(255,255,255);
    Cx.queueText(1,fishes[index].posX,fishes[index].posY-28,fishes[index].name,Graphics.HCENTER+Graphics.TOP);
    shownStat=(fishes[index].hunger+fishes[index].cleanliness+fishes[index].mood)/6001;
    // The stat shown changes every 2048 ms, cycling through hunger, cleanliness and mood, with
    // labels from textLines[22] to [24].
    shownStat=(int)((System.currentTimeMillis()>>11)%3);
    Cx.queueText(1,fishes[index].posX,fishes[index].posY+18,Cx.textLines[22+shownStat],Graphics.HCENTER+Graphics.TOP);
    Cx.setFont(0,0,8);
    Cx.graphics.setColor(255,0,0);
    // The bar is 50 px wide on red. The green fill is stat/200 px, so a full 10000 fills 50 px.
    Cx.drawPrimitive(GameCanvas.FILL_RECT,fishes[index].posX-25,fishes[index].posY+30,50,5);
    Cx.graphics.setColor(0,255,0);
    if (shownStat==0){
      Cx.drawPrimitive(GameCanvas.FILL_RECT,fishes[index].posX-24,fishes[index].posY+30,fishes[index].hunger/200,5);
    }else if (shownStat==1){
      Cx.drawPrimitive(GameCanvas.FILL_RECT,fishes[index].posX-24,fishes[index].posY+30,fishes[index].cleanliness/200,5);
    }else if (shownStat==2){
      Cx.drawPrimitive(GameCanvas.FILL_RECT,fishes[index].posX-24,fishes[index].posY+30,fishes[index].mood/200,5);
    }
    Cx.graphics.setColor(0);
    Cx.drawPrimitive(GameCanvas.DRAW_RECT,fishes[index].posX-25,fishes[index].posY+30,50,5);
    Cx.graphics.setColor(255,255,0);
    Cx.queueText(1,Cx.centerX,2,Cx.textLines[52],Graphics.HCENTER+Graphics.TOP);
  }

  public final void resetBubbles(short amount,short px,short py){//create new bubbles
    // Each bubble starts at py-1 near px, with an upward speed of at least 6 and a small sideways
    // drift. amount must not be more than bubbleCount.
    for (int i=0;i<amount;i++){
      bubbleY[i]=(short)(py-1);
      bubbleX[i]=(short)(px+Cx.getRnd(10)-5);
      bubbleVY[i]=(short)(-(Cx.getRnd(13)+6));
      bubbleDX[i]=(short)(Cx.getRnd(5)-2);
    }
  }

  public final void updateBubbles(){//draw moving bubbles when adding or other stuff
    if (!Cx.running){return;}
    bubblesSettled=true;
    // A bubble moves only while it is above the bottom edge. bubblesSettled stays true only if
    // none are.
    for (int i=0;i<bubbleCount;i++){
      if (bubbleY[i]<Cx.height){
        bubblesSettled=false;
        // Gravity adds 2 to the speed each frame. Example: a start speed of -10 moves -8, -6, -4
        // and -2, rising 20 px, and then falls.
        bubbleVY[i]+=2;
        bubbleY[i]+=bubbleVY[i];
        bubbleX[i]+=bubbleDX[i];
        resetClip();
        Cx.graphics.clipRect(bubbleX[i]-8,bubbleY[i]-8 ,16,16);
        if (bubblesPopping){
          // The frame is one of four 16 px rows, picked from the bubble's height (y>>2 mod 4), so
          // bubbles animate as they move.
          Cx.drawImage(8,bubbleX[i],(bubbleY[i]-8)-(Cx.mod(bubbleY[i]>>2,4)*16),Graphics.HCENTER+Graphics.TOP);
        }else{
          Cx.drawImage(20,bubbleX[i],(bubbleY[i]-8)-(Cx.mod(bubbleY[i]>>2,4)*16),Graphics.HCENTER+Graphics.TOP);
        }
        resetClip();
      }
    }
    if (bubblesSettled & bubblesPopping){//remove the popping effect after the bubbles stop moving
      bubblesPopping=false;
    }
  }

  public final void drawEffects(){//draw the pointer and the knocking hand
    if (!Cx.running){return;}
    if (aquarium.draggingFish){//draw pointer cursor
      Cx.drawImage(13,aquarium.dragX,aquarium.dragY,Graphics.HCENTER+Graphics.VCENTER);
    }
    if (aquarium.effectTimer>0){//draw knocking hand
      // The hand is drawn 50 px left of the knock point and shakes by handShake on both axes.
      handShake=(short)((System.currentTimeMillis()>>5)%2 <<2);
      Cx.drawImage(12,aquarium.dragX-50-handShake,aquarium.dragY+handShake,Graphics.TOP+Graphics.LEFT);
      aquarium.effectTimer--;
        // The knock sound is switched on every frame of the effect and stopped on its last frame.
        Cx.setSoundEnabled(4,true);

      if (aquarium.effectTimer<=0){
          Cx.stopSound(4);
      }
    }
  }

  public final void drawDecor(boolean bg){//draws the decor items behind (bg) or in front of the fishes
    if (!Cx.running){return;}
    decorIndex=0;
    while (decorIndex<aquarium.decorCount){
      // Items at or above height-15 are drawn in the back pass and the rest in the front pass, so
      // items low in the tank cover the fish.
      if (aquarium.decorPos[decorIndex][1]<=Cx.height-15 & bg | aquarium.decorPos[decorIndex][1]>Cx.height-15 & !bg){
        // The selected item blinks every 512 ms and gets four arrows, red in the chooser and
        // yellow while moving.
        if (aquarium.decorIndex>-1 & aquarium.decorIndex==decorIndex){//blink and mark the decor being moved
          if (((System.currentTimeMillis()>>9)%2)==0){
            if (aquarium.decorType[decorIndex]<6){
              Cx.graphics.setClip(aquarium.decorPos[decorIndex][0]-16,aquarium.decorPos[decorIndex][1]-32,32,32);
              Cx.drawImage(10,aquarium.decorPos[decorIndex][0]-16-aquarium.decorType[decorIndex]*32,aquarium.decorPos[decorIndex][1]-32,Graphics.TOP+Graphics.LEFT);
              resetClip();
            }else if (aquarium.decorType[decorIndex]<11){
              Cx.drawImage(14+(aquarium.decorType[decorIndex]-6),aquarium.decorPos[decorIndex][0],aquarium.decorPos[decorIndex][1],Graphics.HCENTER+Graphics.BOTTOM);
            }
          }
          if (aquarium.decorMenu){
            Cx.graphics.setColor(255,0,0);
          }else{
            Cx.graphics.setColor(255,255,0);
          }
          Cx.drawHorizontalArrow(aquarium.decorPos[decorIndex][0]-16,aquarium.decorPos[decorIndex][1]-16,true);
          Cx.drawHorizontalArrow(aquarium.decorPos[decorIndex][0]+16,aquarium.decorPos[decorIndex][1]-16,false);
          Cx.drawVerticalArrow(aquarium.decorPos[decorIndex][0],aquarium.decorPos[decorIndex][1]-32,true);
          Cx.drawVerticalArrow(aquarium.decorPos[decorIndex][0],aquarium.decorPos[decorIndex][1],false);
        }else if (aquarium.decorType[decorIndex]<6){
          Cx.graphics.setClip(aquarium.decorPos[decorIndex][0]-16,aquarium.decorPos[decorIndex][1]-32,32,32);
          Cx.drawImage(10,aquarium.decorPos[decorIndex][0]-16-aquarium.decorType[decorIndex]*32,aquarium.decorPos[decorIndex][1]-32,Graphics.TOP+Graphics.LEFT);
          resetClip();
        }else if (aquarium.decorType[decorIndex]<11){
          Cx.drawImage(14+(aquarium.decorType[decorIndex]-6),aquarium.decorPos[decorIndex][0],aquarium.decorPos[decorIndex][1],Graphics.HCENTER+Graphics.BOTTOM);
        }
        // Decor type 2 also gives off the rising bubble stream from near its top left.
        if (aquarium.decorType[decorIndex]==2){//this decor gives off bubbles
          drawParticles(aquarium.decorPos[decorIndex][0]-8,aquarium.decorPos[decorIndex][1]-32);
        }
      }
      decorIndex++;
    }
  }

  public final void updatePellets(){//manage and show the food pellets while the timer runs
    if (pelletTimer<500){
      pelletTimer++;
      // The drop runs for 500 frames. At frame 300 the food adds one level of dirt if the level is
      // still below maxLevel.
      if (pelletTimer==300  & aquarium.level<aquarium.maxLevel){
        aquarium.level++;
      }
      for (int i=0;i<pelletCount;i++){
        if (Cx.running){
          Cx.graphics.setColor(100,50,0);
          Cx.drawPrimitive(GameCanvas.FILL_RECT,pelletX[i]-3,pelletY[i]-2,5,3);
          Cx.drawPrimitive(GameCanvas.FILL_RECT,pelletX[i]-2,pelletY[i]-3,3,5);
          Cx.graphics.setColor(150,50,0);
          Cx.drawPrimitive(GameCanvas.FILL_RECT,pelletX[i]-2,pelletY[i]-2,3,3);
        }
        // Pellets sink and drift at random until they are 20 px above the bottom. Eaten pellets
        // sit below the screen and stop moving.
        if (pelletY[i]<Cx.height-20){
          pelletY[i]+=Cx.getRnd(2);
          pelletX[i]+=Cx.getRnd(3)-1;
        }
      }
    }
  }

  public final void dropPellets(int px){//drop new food pellets
    // A new drop is allowed once the timer has run out, or once all three pellets have been eaten
    // and moved below the screen.
    if (pelletTimer>=500 | (pelletY[0]>Cx.height & pelletY[1]>Cx.height & pelletY[2]>Cx.height)){
      pelletTimer=0;
      for (int i=0;i<pelletCount;i++){
        // The three pellets are spread a quarter width apart around px, with a little random
        // jitter, and start just above the top.
        pelletX[i]=px+ (Cx.quarterWidth*(i-1) ) +Cx.getRnd(4);
        pelletY[i]=-20 + Cx.getRnd(15);
      }
    }else{
      wrapText(Cx.textLines[29]);
    }
  }

  public final void drawParticles(int px,int py){//draw a stream of rising bubbles
    int i;
    for (i=0;i<particleCount;i++){
      // A particle starts again near px,py once it rises above y 0. All particles start at 0, so
      // they begin at the top and rise off screen before their first reset.
      if (particleY[i]<0){
        particleX[i]=px+Cx.getRnd(7)-3;
        particleY[i]=py+Cx.getRnd(5);
      }
      Cx.graphics.setClip(particleX[i],particleY[i],8,8);
      Cx.drawImage(3,particleX[i],particleY[i]-(8*i),Graphics.TOP+Graphics.LEFT);
      // Higher indices rise faster: 1+i/2 plus a random extra. Image 3 is shifted up by 8*i, so
      // each index shows its own 8 px frame.
      particleY[i]-=(1+(i>>1)+Cx.getRnd(i));
      particleX[i]+=(Cx.getRnd(3)-1);
    }
    resetClip();
  }

  public final void drawFishParticles(char index){//draw the bubbles trailing a fish

    int i;
    for (i=0;i<Fish.trailLength;i++){
      // Same scheme as drawParticles, but with the fish's own trail. A bubble starts again 16 px
      // ahead of the fish, toward its target, once it passes y -100.
      if (fishes[index].trailY[i]<-100){
        fishes[index].trailX[i]=(short)(fishes[index].posX+(Cx.getRnd(10)-5)+Cx.sign(fishes[index].targetX-fishes[index].posX)*16);
        fishes[index].trailY[i]=(short)(fishes[index].posY+Cx.getRnd(5));
      }
      Cx.graphics.setClip(fishes[index].trailX[i],fishes[index].trailY[i],8,8);
      Cx.drawImage(3,fishes[index].trailX[i],fishes[index].trailY[i]-(8*i),Graphics.TOP+Graphics.LEFT);
      fishes[index].trailY[i]-=(1+(i>>1)+Cx.getRnd(i));
      fishes[index].trailX[i]+=(Cx.getRnd(3)-1);
    }
    resetClip();
  }

  /**
   * Multi-tap entry. A number key outside the current group appends the key's first character; the
   * same key within the group replaces the last character with the next one in its cycle. Example:
   * pressing 2 repeatedly gives A, B, C, 2. Returns the text unchanged when no handled key is
   * down.
   */
  public final String editText(String myText){//parses keypresses and returns the modified label
    String t="";
    String s="";
    int u=0;
    String temp;
    u=myText.length();
    // t is everything except the last character and s is the last character. A cycling key
    // rebuilds the text as t plus the next character.
    if (u>0){
      t=myText.substring(0,u-1);//exclude last character
      s=myText.substring(u-1,u);//just get the last character
    }
    // A key press sets keyGroupTimer to 10. Twenty calls later it reaches -10 and the group closes,
    // so the next press appends.
    if (keyGroupTimer >-20){
      keyGroupTimer--;
      if (keyGroupTimer ==-10){
        lastKeyGroup=-1;
      }
    }
      // Up or key code -8 deletes one character and closes the key group. Both keys are cleared,
      // so one press deletes only once.
      if (Cx.isKeyDown(Cx.keyUp)||Cx.isKeyDown(-8)){//delete the last character
      Cx.clearKey(Cx.keyUp);
      Cx.clearKey(-8);
      lastKeyGroup=-1;
      if (u>1){
        return myText.substring(0,u-1);
      }else{
        return "";
      }
    }else if (u<maxTextLength){
      // Key 0 appends a space. Pressed again within the group, it switches between a space and 0.
      if (Cx.isKeyDown(Cx.KEY_NUM0)){
        Cx.clearKey(Cx.KEY_NUM0);
        keyGroupTimer =10;
        if (lastKeyGroup!=0){
          lastKeyGroup=0;
          temp=t+s;
          return (temp+" ");
        }else{
          if (s.compareTo(" ")==0){
            return t+"0";
          }
          return t+" ";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM1)){
        Cx.clearKey(Cx.KEY_NUM1);
        keyGroupTimer =10;
        // Key 1 cycles through ".", "1" and a space. After the space it returns to ".".
        if (lastKeyGroup!=1){
          lastKeyGroup=1;
          temp=t+s;
          return (temp+".");
        }else{
          if (s.compareTo(".")==0){
            return t+"1";
          }else if (s.compareTo("1")==0){
            return t+ " ";
          }
          return t+ ".";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM2)){
        Cx.clearKey(Cx.KEY_NUM2);
        keyGroupTimer =10;
        if (lastKeyGroup!=2){
          lastKeyGroup=2;
          temp=t+s;
          return (temp+"A");
        }else{
          if (s.compareTo("A")==0){
            return t+"B";
          }else if (s.compareTo("B")==0){
            return t+"C";
          }else if (s.compareTo("C")==0){
            return t+"2";
          }else if (s.compareTo("2")==0){
            return t+"\u00c7";
          }
          return t+"A";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM3)){
        Cx.clearKey(Cx.KEY_NUM3);
        keyGroupTimer =10;
        if (lastKeyGroup!=3){
          lastKeyGroup=3;
          temp=t+s;
          return (temp+"D");
        }else{
          if (s.compareTo("D")==0){
            return t+"E";
          }else if (s.compareTo("E")==0){
            return t+"F";
          }else if (s.compareTo("F")==0){
            return t+"3";
          }
          return t+"D";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM4)){
        Cx.clearKey(Cx.KEY_NUM4);
        keyGroupTimer =10;
        if (lastKeyGroup!=4){
          lastKeyGroup=4;
          temp=t+s;
          return (temp+"G");
        }else{
          if (s.compareTo("G")==0){
            return t+"H";
          }else if (s.compareTo("H")==0){
            return t+"I";
          }else if (s.compareTo("I")==0){
            return t+"4";
          }
          return t+"G";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM5)){
          Cx.clearKey(Cx.KEY_NUM5);
          keyGroupTimer =10;
        if (lastKeyGroup!=5){
          lastKeyGroup=5;
          temp=t+s;
          return (temp+"J");
        }else{
          if (s.compareTo("J")==0){
            return t+"K";
          }else if (s.compareTo("K")==0){
            return t+"L";
          }else if (s.compareTo("L")==0){
            return t+"5";
          }
          return t+"J";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM6)){
        Cx.clearKey(Cx.KEY_NUM6);
        keyGroupTimer =10;
        if (lastKeyGroup!=6){
          lastKeyGroup=6;
          temp=t+s;
          return (temp+"M");
        }else{
          if (s.compareTo("M")==0){
            return t+"N";
          }else if (s.compareTo("N")==0){
            return t+"O";
          }else if (s.compareTo("O")==0){
            return t+"6";
          }else if (s.compareTo("6")==0){
            return t+"\u00d1";
          }
          return t+"M";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM7)){
        Cx.clearKey(Cx.KEY_NUM7);
        keyGroupTimer =10;
        if (lastKeyGroup!=7){
          lastKeyGroup=7;
          temp=t+s;
          return (temp+"P");
        }else{
          if (s.compareTo("P")==0){
            return t+"Q";
          }else if (s.compareTo("Q")==0){
            return t+"R";
          }else if (s.compareTo("R")==0){
            return t+"S";
          }else if (s.compareTo("S")==0){
            return t+"7";
          }
          return t+"P";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM8)){
        Cx.clearKey(Cx.KEY_NUM8);
        keyGroupTimer =10;
        if (lastKeyGroup!=8){
          lastKeyGroup=8;
          temp=t+s;
          return (temp+"T");
        }else{
          if (s.compareTo("T")==0){
            return t+"U";
          }else if (s.compareTo("U")==0){
            return t+"V";
          }else if (s.compareTo("V")==0){
            return t+"8";
          }
          return t+"T";
        }
      }else if (Cx.isKeyDown(Cx.KEY_NUM9)){
        Cx.clearKey(Cx.KEY_NUM9);
        keyGroupTimer =10;
        if (lastKeyGroup!=9){
          lastKeyGroup=9;
          temp=t+s;
          return (temp+"W");
        }else{
          if (s.compareTo("W")==0){
            return t+"X";
          }else if (s.compareTo("X")==0){
            return t+"Y";
          }else if (s.compareTo("Y")==0){
            return t+"Z";
          }else if (s.compareTo("Z")==0){
            return t+"9";
          }
          return t+"W";
        }
      }else if (Cx.isKeyDown(Cx.keyRight)){
        Cx.clearKey(Cx.keyRight);
        lastKeyGroup=-1;
        if (u<maxTextLength){
          // Pads with spaces and cuts to one more character, which appends a single space and
          // closes the key group.
          temp=myText+"                          ";
          return temp.substring(0,u+1);
        }
      }
    }
    // Reached when no handled key is down, or when a letter key is pressed at the length limit.
    return myText;
  }
}
