/*
 * Runs one slot-racing session on a 128 by 128 screen. It builds two lane paths from a track file
 * and moves a state machine through loading, turn intro, countdown, racing, finish flag, turn
 * result, final result, pause menu, exit and error. The frontend calls update once per tick to
 * advance state and race time, keyPressed and keyReleased for input, and paint to draw. paint
 * holds the Graphics only for that call and endOfTick releases it. initData turns the file's list
 * of tile types into tile corners (trackTiles) and per-lane node paths (trackRail), which each Car
 * receives through setTrackData; across the two turns the player's car switches lanes. A failure
 * while constructing or loading moves to state 99, whose screen shows the last progress code kept
 * in initStatus.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlotRacingData {


    /** holds a referance to the Parent class as "this" of Slotracing *******/
    public SlotRacing parent;
    /** in which mode do we play*********/
    public int gameType;

    /**  ID of the used track ***************/
    public int trackID;
    /**  ID of the used Car ****************/
    public int playerCarID;
    /**  ID of the used Car ****************/
    public int otherCarID;
    /** the arrays holding the track data ****/
    private int[][] trackTiles;
    /**
     * Lane node paths built by initData: first index 0 is the left lane and 1 the right, the
     * second picks x, y, tile type or direction, and the third is the node number, so both lanes
     * always hold the same node count.
     */
    private int[][][] trackRail;
    /**
     * Both cars are built once in the constructor and reused for every turn; state 1 of update
     * decides which one follows which lane.
     */
    private Car[] cars = new Car[2];
    /**
     * playerCar and otherCar tell which car takes keys and which runs in mode 2, while leftCar and
     * rightCar tell which rail each follows; in turn 1 cars[0] is left and player, in turn 2 it is
     * right and still player.
     */
    private Car playerCar;
    private Car otherCar;
    private Car leftCar;
    private Car rightCar;
    /**
     * Copied into the second car's aiSkill by initData, so it has to be set before loading.
     */
    public int aiLevel = 0;
    /** .... the graphical objects... ******************************************/
    public DirectGraphics dg;
    /**
     * The floor pass in offscreen runs only while this is non-null.
     */
    private Image floorTile;

    /**
     * Valid only during paint: getGraphics stores it and endOfTick clears it, so the drawing
     * helpers depend on being called from paint.
     */
    public Graphics internal_graphics;
    public int key = -1;
    /**
     * Set true only at the end of a successful initData; racing ticks skip car updates while it is
     * false.
     */
    private boolean loaded = false;
    /**
     * Nodes per lane after initData; reset puts it back to 0.
     */
    private int maxNodes = 0;

    /** current state of the race ********/
    private int racingState = 0;
    /**
     * Tick counter raised by update on every tick that is neither paused nor in the pause menu;
     * the intro, countdown, green light and finish screens all time themselves against it.
     */
    private int time = 0;
    private int tick = 0;
    /**
     * Overwritten from the track file by initData; a car has finished when its lapCount reaches
     * maxLaps + 1.
     */
    public byte maxLaps = 3;

    private Sprite ampel;
    private Sprite flag;
    private Sprite numberFont;
    private Sprite textSprite;
    private Sprite arrowSprite;
    private Sprite carRed;
    private Sprite carBlue;
    /**
     * Progress code updated through loading and drawing and printed on the state 99 screen.
     */
    private int initStatus = 0;
    /**
     * Copy of racingState taken by update when loading fails.
     */
    private int errorState;
    /**
     * Current turn, 1 or 2; reset sets 1 and a key in the turn result state moves it to 2.
     */
    private int turn = 0;
    /**
     * Toggled by key 0 while racing; while true, update only refreshes lastTimeStamp and returns.
     */
    private boolean pause = false;
    /**
     * Set when a car completes its laps in turn 1 or turn 2: true if that car is the player's.
     */
    public boolean winTurn1 = false;
    public boolean winTurn2 = false;
    /**
     * Race time in milliseconds for the running turn, summed from wall-clock differences during
     * state 3.
     */
    private long currentTime;
    /**
     * Wall-clock reading of the previous counted tick; refreshed while paused and when the race
     * starts so waiting time is not added to currentTime.
     */
    private long lastTimeStamp;
    private long nextTimeStamp;
    /**
     * Turn times copied from currentTime by setState when racing ends.
     */
    public long timeTurn1;
    public long timeTurn2;
    public int trackOpen;
    Font smallFont;
    Font mediumFont;
    /**
     * Cursor of the layout walk in initData: node index, heading after and before the current
     * tile, and the last tile step.
     */
    int nodeNr = 0;
    int direction = 0;
    int oldDir = 0;
    int xOff = 0;
    int yOff = 0;
    //for offscreen routine
    int iFrame;
    /**
     * mil through floorTileY are scratch fields shared by drawTime and offscreen; xPos and yPos
     * also serve as the layout cursor in initData and are overwritten by drawing.
     */
    int mil = 0;
    int milShort = 0;
    int sec = 0;
    int min = 0;
    long tmpTime = 0;
    byte tmpTimeVal = 0;
    int dashOffset = 0;
    int tmpColor = 0;
    int offsetX = 0;
    int offsetY = 0;
    int tile = 0;
    int xPos = 0;
    int yPos = 0;
    int tileHeight = 0;
    int tileWidth = 0;
    Image tmpImage;
    /**
     * Pixel array of the curve tile, passed straight to DirectGraphics.drawPixels with a scan
     * length of 102 for a 102 by 102 tile.
     */
    short[] curbPic;
    int leftLap = 0;
    int rightLap = 0;
    String speedStr = "";
    /**
     * xSPos moves left for each drawn speed digit, while xSPosres keeps the start so the label
     * after the digits stays in one place.
     */
    int xSPos = 0;
    int xSPosres = 0;
    int ySPos = 0;
    int index;
    int floorTileXBegin = 0;
    int floorTileYBegin = 0;
    int floorTileX = 0;
    int floorTileY = 0;

    /**
     * Clears race progress and times and returns to turn 1, keeping cars, sprites and track
     * arrays. setState(0) lands on state 0 only when the current state is not 3; from state 3
     * setState would store a turn time and turn the request into an advance.
     */
    public void reset() {
        setState(0);
        loaded = false;
        maxNodes = 0;
        time = 0;
        turn = 1;
        winTurn1 = false;
        winTurn2 = false;

        currentTime = 0;
        lastTimeStamp = 0;
        nextTimeStamp = 0;
        timeTurn1 = 0;
        timeTurn2 = 0;
    }

    /**
     * Keeps the first Graphics it receives until endOfTick clears it, and wraps it in Nokia
     * DirectGraphics for drawPixels and sprite painting.
     */
    public void getGraphics(Graphics g) {
        if (internal_graphics == null) {
            internal_graphics = g;
            dg = DirectUtils.getDirectGraphics(internal_graphics);


        }

    }

    /**
     * Run at the end of paint so the next paint stores its own Graphics rather than keeping this
     * one.
     */
    public void endOfTick() {
        internal_graphics = null;
        dg = null;
    }
    /**
     * Rail steps per tile type, eight rows per type: row type * 8 + r * 4 + k, where k 0 and 1 are
     * the left lane's x and y and k 2 and 3 the right lane's, and r selects one of two headings.
     * For type 0, column 0 holds the first node's offset from the tile corner and column 1 the
     * step to its second node; curve rows for types 3 to 6 hold six steps in columns 1 to 6.
     * Example: type 1 with r 0 reads column 1 of rows 8 to 11 and gets a step of (0, -13) for both
     * lanes.
     */
    private short[][] nodes = {
       {7, 0},
       {13, -13},
       {27, 0},
       {13, -13},
       {27, 0},
       {0, 13},
       {7, 0},
       {0, 13},
       {7, 0},
       {13, -13},
       {27, 0},
       {13, -13},
       {27, 0},
       {0, 13},
       {7, 0},
       {0, 13},
       {0, 13},
       {7, 0},
       {0, 13},
       {27, 0},
       {13, -13},
       {7, 0},
       {13, -13},
       {27, 0},
       {95, -3, -9, -14, -22, -23, -23},
       {0, 24, 23, 20, 15, 9, 3},
       {75, -3, -7, -13, -16, -17, -18},
       {0, 19, 17, 16, 13, 7, 2},
       {0, 19, 17, 16, 13, 7, 3},
       {95, -3, -7, -13, -16, -17, -18},
       {0, 24, 23, 21, 15, 9, 3},
       {75, -3, -9, -15, -21, -23, -23},
       {7, 3, 9, 15, 21, 23, 23},
       {102, -24, -23, -21, -15, -9, -3},
       {27, 2, 7, 14, 16, 17, 18},
       {102, -19, -17, -16, -13, -8, -2},
       {102, -19, -17, -16, -13, -7, -3},
       {7, 3, 7, 13, 16, 17, 19},
       {102, -24, -23, -21, -15, -9, -3},
       {27, 3, 9, 15, 21, 23, 24},
       {102, -24, -23, -21, -15, -9, -3},
       {95, -3, -9, -15, -21, -23, -23},
       {102, -19, -17, -16, -13, -7, -3},
       {75, -3, -7, -13, -16, -17, -18},
       {27, 3, 8, 13, 15, 17, 18},
       {0, 19, 17, 16, 12, 7, 3},
       {7, 3, 9, 16, 20, 23, 23},
       {0, 24, 23, 21, 14, 9, 3},
       {0, 24, 23, 21, 15, 9, 3},
       {7, 3, 9, 15, 21, 23, 24},
       {0, 19, 17, 16, 13, 7, 3},
       {27, 3, 7, 13, 16, 17, 19},
       {7, -3, -7, -13, -16, -17, -18},
       {102, -19, -17, -16, -13, -7, -3},
       {27, -3, -9, -15, -21, -23, -23},
       {102, -24, -23, -21, -15, -9, -3}
    };

    /**
     * Horizontal step from the previous tile's corner to this one's, summed from an exit part
     * picked by the previous tile type and the heading that left it, and an entry part picked by
     * this tile's type and the heading leaving it. Example: after a type 2 tile left heading 1 the
     * step is 13, that tile's width. A type 2 tile leaving heading 3 sets the result to -13
     * instead of subtracting.
     */
    private int getXTileOffset(int prevTile, int tile, int prevDir, int dir) {

        int offset = 0;

        switch (prevTile) {
            case 3:
                if (prevDir == 1) {
                    offset = 67;
                } else if (prevDir == 0) {
                    offset = 67;
                }
                break;
            case 4:
                if (prevDir == 1) {
                    offset = 102;
                }
                break;
            case 5:
                if (prevDir == 2) {
                    offset = 102;
                } else if (prevDir == 1) {
                    offset = 102;
                }
                break;
            case 6:
                if (prevDir == 2) {
                    offset = 67;
                }
                break;
            case 2:
                if (prevDir == 1) {
                    offset = 13;
                }
                break;


        }

        switch (tile) {
            case 3:
                if (dir == 3) {
                    offset -= 67;
                }
                break;
            case 4:
                if (dir == 2) {
                    offset -= 102;
                }
                break;
            case 5:
                if (dir == 0) {
                    offset -= 102;
                }
                break;
            case 6:
                if (dir == 3) {
                    offset -= 67;
                }
                break;
            case 2:
                if (dir == 3) {
                    offset = -13;
                }
                break;
        }
        return offset;

    }

    /**
     * Vertical counterpart with the same two-part sum. Types 0 and 1 are 13 high: a straight after
     * a straight heading 2 steps +13, and heading 0 the exit part is 0 and the entry part -13, so
     * each straight steps -13.
     */
    private int getYTileOffset(int prevTile, int tile, int prevDir, int dir) {

        int offset = 0;
        switch (prevTile) {
            case 3:
                if (prevDir == 3) {
                    offset = 67;
                } else if (prevDir == 1) {
                    offset = -67;
                }
                break;
            case 4:
                if (prevDir == 0) {
                    offset = -102;
                } else if (prevDir == 3) {
                    offset = 102;
                } else if (prevDir == 2) {
                    offset = 102;
                }
                break;
            case 5:
                if (prevDir == 2) {
                    offset = 89;
                } else if (prevDir == 3) {
                    offset = 67;
                } else if (prevDir == 1) {
                    offset = 67;
                }
                break;
            case 6:
                if (prevDir == 0) {
                    offset = -102;
                } else if (prevDir == 1) {
                    offset = 102;
                } else if (prevDir == 2) {
                    offset = 102;
                }
                break;
            case 0:
            case 1:
                if (prevDir == 2) {
                    offset = 13;
                }
                break;
        }

        switch (tile) {
            case 3:
                if (dir == 0) {
                    offset -= 67;
                }
                break;
            case 4:
                if (dir == 1) {
                    offset -= 102;
                }
                break;
            case 5:
                if (dir == 0) {
                    offset -= 67;
                }
                break;
            case 6:
                if (dir == 3) {
                    offset -= 102;
                }
                break;
            case 0:
            case 1:
                if (dir == 0) {
                    offset -= 13;
                }
                break;
        }
        return offset;

    }

    /** Constructor... *****************/
    SlotRacingData(SlotRacing parentArg) {
        // Loads every shared asset up front; any exception jumps to state 99 and leaves the
        // remaining fields null, and several drawing paths test their sprite for null before use.
        System.gc();
        this.parent = parentArg;
        reset();
        trackOpen = 1;
        try {
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            textSprite = new Sprite("/images/text.png", 8); //font
            textSprite.setVisible(false);
            textSprite.setFrame(0);
            numberFont = new Sprite("/images/fond_1.png", 12);
            numberFont.setVisible(true);
            numberFont.setFrame(0);
            // loadImageBuffer leaves its result in the parent's picBuffer, picWidth and picHeight;
            // each result is taken before the next load and the shared fields are then cleared.
            parent.loadImageBuffer("/images/100001.dat");
            carRed = new Sprite(parent.picBuffer, parent.picWidth, parent.picHeight, 0, 7);
            parent.picBuffer = null;
            parent.picWidth = 0;
            parent.picHeight = 0;
            parent.loadImageBuffer("/images/100002.dat");
            carBlue = new Sprite(parent.picBuffer, parent.picWidth, parent.picHeight, 0, 7);
            parent.picBuffer = null;
            parent.picWidth = 0;
            parent.picHeight = 0;
            parent.loadImageBuffer("/images/kurve_ru.dat");
            // The curve is kept as a raw pixel array rather than a Sprite, since offscreen draws
            // it with drawPixels.
            curbPic = parent.picBuffer;
            parent.picBuffer = null;
            parent.picWidth = 0;
            parent.picHeight = 0;
            parent.loadImageBuffer("/images/dir.dat");
            arrowSprite = new Sprite(parent.picBuffer, parent.picWidth, parent.picHeight, 0, 2);
            parent.picBuffer = null;
            parent.picWidth = 0;
            parent.picHeight = 0;
            // Near the top right corner, half a frame below y 3; offscreen sets the same spot
            // again on every race frame.
            arrowSprite.setPosition(117, 3 + (arrowSprite.frame_height / 2));
            arrowSprite.setVisible(false);
            arrowSprite.setFrame(0);
            initStatus = 889;
            // Cars are only constructed here; initData gives them sprite and car data and state 1
            // of update assigns their lanes.
            cars[ 0] = new Car(this);

            cars[ 1] = new Car(this);

            initStatus = 896;
            initStatus = 929;
            System.gc();
            loaded = false;
        } catch (Exception e) {
            setState(99);

        }
    }

    /** change state of the game and reset changed flags....
     ****************/
    private void setState(int st) {
        // passing this value advances to the next state
        int nextState = 66;
        // Leaving state 3 stores currentTime as the running turn's time unless the target is 8,
        // the pause menu, which can return to 3. Any target other than 99 or 7 is then replaced by
        // an advance, so from 3 the reachable states are 4, 7, 8 and 99.
        switch (racingState) {
            /**State 3 is playing we calculate game over and changeing to next turn **/
            case 3:
                if (st != 8) {
                    if (turn == 1) {
                        timeTurn1 = currentTime;
                    } else {
                        timeTurn2 = currentTime;
                    }
                    if ((st != 99) & (st != 7)) {
                        st = nextState;
                    }
                }
                break;
            /** State 4 is finish... so everything is drawn
             and blinking text..**/
            case 4:
                break;
        }
        // 66 is a step marker and not a state: it moves to racingState + 1, e.g. 3 to 4 or 5 to 6;
        // any other value becomes the new state as given.
        if (st == nextState) {
            racingState++;
        } else {
            racingState = st;
        }
        // Entry actions: state 1 zeroes the race clock and tick counter, states 2 and 4 restart
        // the tick counter and 4 also rewinds the flag frame.
        switch (racingState) {
            case 0:
                break;
            case 1:
                currentTime = 0;
                time = 0;
                break;
            case 2:
                time = 0;
                break;
            case 3:
                break;
            case 4:
                iFrame = 0;
                time = 0;
                break;
            case 5:
                break;
            case 6:
                // Plays parent sound 5 on entering the final result.
                parent.playSound(5, 1);
                break;

            case 7:
                break;
            case 8:
                break;

        }
    }

    /** This is called by the frontend when the user hit a key or
     * the joystick *************************************************/
    public void keyPressed(int keyCode) {
        // Stored before the switch so key always holds the latest code, whichever state handles
        // it.
        key = keyCode;
        switch (racingState) {
            case 3:
                // Keys 2 and 8 and codes -1 and -2 go unchanged to playerCar.speedChange unless
                // paused; -7 opens state 8 without storing a turn time, and 0 toggles pause.
                switch (key) {
                    case Canvas.KEY_NUM2:
                    case -1:
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (!pause) {
                            playerCar.speedChange(key);
                        }
                        break;
                    case -7:
                        setState(8);

                        break;
                    case Canvas.KEY_NUM0:
                        pause = !pause;
                       
                        break;
                }
                break;
            case 4:
                // Keys are ignored until the flag has waved for more than 30 ticks; then the turn
                // result follows.
                if (time > 30) {
                    setState(66);
                }
                break;
            case 5:
                time = 0;
                // After turn 1 the turn becomes 2 and state 1 sets up the swapped lanes; after
                // turn 2 any key advances to the final result.
                if (turn == 1) {
                    turn++;
                    setState(1);
                } else {
                    setState(66);
                }


                break;
            case 6:
                // From the final result any key moves to 7, where update clears the race and hands
                // control to the parent.
                setState(66);

                break;
            case 8:
                // From the pause menu -7 returns straight to racing; since the current state is 8,
                // setState stores no time. -6 clears pause and goes to the exit state.
                if (key == -7) {
                    setState(3);
                } else if (key == -6) {// main menu
                    pause = false;
                    setState(7);
                }
                break;
        }
    }

    /**
     * Only records the code; no state in this class reacts to a release.
     */
    public void keyReleased(int keyCode) {
        key = keyCode;
    }

    /** Init or reload the data...... *******************/
    public boolean initData() {

        // Runs reset first, so each load starts from turn 1 with cleared times and flags.
        reset();

        try {
            initStatus = 1198;
            if (loaded) {
                throw new Exception("ALLREADY LOADED!");
            }
            initStatus = 1203;
            int headerPos = 0;
            // Track file layout: 4 bytes skipped, a count byte at byte 4 whose value times two is
            // skipped, one lap-count byte, then one byte per tile type. Example: with data[4] = 5,
            // headerPos goes 4, 14, 15, laps come from byte 15 and tiles start at byte 16, so a 40
            // byte file yields 24 tiles.
            byte[] data = parent.loadFileData("/data/" + trackID + ".dat");
            headerPos += 4; // skip track data ID
            headerPos += data[headerPos] * 2; //skip track title
            headerPos++;
            maxLaps = data[headerPos]; //get number of laps
            headerPos++;
            // Each row holds x, y and type; only the type is filled here, the corners come from
            // the layout walk below.
            trackTiles = new int[data.length - headerPos][3];
            for (int k = headerPos; k < data.length; k++) {
                trackTiles[k - headerPos][2] = data[k];
            }
            data = null;
            initStatus = 1229;
            // Node budget per lane: 2 for type 0, 1 for types 1 and 2, 6 for curve types 3 to 6,
            // none for other values. Example: one start tile, 10 straights and 4 curves need 2 +
            // 10 + 24 = 36 nodes.
            int railNodeCount = 0;
            for (index = 0; index < trackTiles.length; index++) {
                switch (trackTiles[index][2]) {
                    case 0:
                        railNodeCount += 2;
                        break;

                    case 1:
                    case 2:
                        railNodeCount += 1;
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        railNodeCount += 6;
                        break;
                }
            }
            initStatus = 1255;
            // Each lane gets the same length since every tile adds the same number of nodes to
            // both.
            trackRail = new int[2][][];
            trackRail[0] = new int[4][];
            trackRail[1] = new int[4][];
            trackRail[0][0] = new int[railNodeCount];
            trackRail[0][1] = new int[railNodeCount];
            trackRail[0][2] = new int[railNodeCount];
            trackRail[0][3] = new int[railNodeCount];
            trackRail[1][0] = new int[railNodeCount];
            trackRail[1][1] = new int[railNodeCount];
            trackRail[1][2] = new int[railNodeCount];
            trackRail[1][3] = new int[railNodeCount];
            initStatus = 1284;
            // The walk starts at the origin with heading 0.
            xPos = 0;
            yPos = 0;
            nodeNr = 0;
            direction = 0;
            oldDir = direction;
            xOff = 0;
            yOff = 0;
            for (index = 0; index < trackTiles.length; index++) {
                oldDir = direction;
                // A type 0 tile puts the cursor back to the origin, so the start tile's corner is
                // (0, 0). The first tile is expected to be type 0: any other type reads
                // trackTiles[index - 1] at index 0, which throws and ends in state 99.
                switch (trackTiles[index][2]) {
                    case 0:
                        xPos = 0;
                        yPos = 0;
                        break;

                    default:
                        // Curves turn the heading, each type mapping one incoming heading and
                        // treating every other as the second: type 3 turns 1 into 0 and others
                        // into 3, type 4 turns 3 into 2 and others into 1, type 5 turns 3 into 0
                        // and others into 1, type 6 turns 1 into 2 and others into 3.
                        switch (trackTiles[index][2]) {
                            case 3:
                                if (direction == 1) {
                                    direction = 0;
                                } else {
                                    direction = 3;
                                }
                                break;
                            case 4:
                                if (direction == 3) {
                                    direction = 2;
                                } else {
                                    direction = 1;
                                }
                                break;
                            case 5:
                                if (direction == 3) {
                                    direction = 0;
                                } else {
                                    direction = 1;
                                }
                                break;
                            case 6:
                                if (direction == 1) {
                                    direction = 2;
                                } else {
                                    direction = 3;
                                }
                                break;
                        }

                        // oldDir is the heading entering this tile and direction the heading
                        // leaving it; both go into the two-part step that moves the corner cursor.
                        xOff = getXTileOffset(trackTiles[index - 1][2], trackTiles[index][2], oldDir, direction);
                        yOff = getYTileOffset(trackTiles[index - 1][2], trackTiles[index][2], oldDir, direction);

                        xPos += xOff;
                        yPos += yOff;
                        break;
                }


                trackTiles[index][0] = xPos;
                trackTiles[index][1] = yPos;
                int r = 0;
                // Each node is the previous node plus a step from nodes, so lanes chain across
                // tiles; only the start tile places its first node from the tile corner.
                switch (trackTiles[index][2]) {
                    case 0:// Start finish
                        // left
                        trackRail[0][3][nodeNr] = direction;
                        // With the start corner at the origin, the first left node is (7, 13) and
                        // the first right node (27, 13); the second pair is one step of (0, -13)
                        // further, e.g. left (7, 0).
                        trackRail[0][2][nodeNr] = trackTiles[index][2];
                        trackRail[0][0][nodeNr] = xPos + nodes[ 0][ 0];
                        trackRail[0][1][nodeNr] = yPos + nodes[ 1][ 0];
                        // right
                        trackRail[1][3][nodeNr] = direction;
                        trackRail[1][2][nodeNr] = trackTiles[index][2];
                        trackRail[1][0][nodeNr] = xPos + nodes[ 2][ 0];
                        trackRail[1][1][nodeNr] = yPos + nodes[ 3][ 0];
                        nodeNr++;

                        // left
                        trackRail[0][3][nodeNr] = direction;
                        trackRail[0][2][nodeNr] = trackTiles[index][2];
                        trackRail[0][0][nodeNr] = trackRail[0][0][nodeNr - 1] + nodes[ 0][ 1];
                        trackRail[0][1][nodeNr] = trackRail[0][1][nodeNr - 1] + nodes[ 1][ 1];
                        trackRail[0][2][nodeNr] = trackTiles[index][2];
                        // right
                        trackRail[1][3][nodeNr] = direction;
                        trackRail[1][0][nodeNr] = trackRail[1][0][nodeNr - 1] + nodes[ 2][ 1];
                        trackRail[1][1][nodeNr] = trackRail[1][1][nodeNr - 1] + nodes[ 3][ 1];
                        trackRail[1][2][nodeNr] = trackTiles[index][2];

                        nodeNr++;
                        break;
                    case 6:
                    case 3:
                    case 5:
                    case 4:
                        // r picks which half of the type's eight rows applies, from the heading
                        // leaving the curve: for type 4, r is 0 when leaving heading 1, else 1.
                        if (trackTiles[index][2] == 4) {
                            if (direction == 1) {
                                r = 0;
                            } else {
                                r = 1;
                            }
                        } else if (trackTiles[index][2] == 3) {
                            if (direction == 0) {
                                r = 1;
                            } else {
                                r = 0;
                            }
                        } else if (trackTiles[index][2] == 6) {
                            if (direction == 3) {
                                r = 1;
                            } else {
                                r = 0;
                            }
                        } else if (trackTiles[index][2] == 5) {
                            if (direction == 0) {
                                r = 0;
                            } else {
                                r = 1;
                            }
                        }
                        // Six chained nodes per curve from columns 1 to 6; rows type * 8 + r * 4 +
                        // 0 to 3 give left x, left y, right x and right y, e.g. type 3 with r 1
                        // reads rows 28 to 31.
                        for (int a = 0; a < 6; a++) {
                            trackRail[0][3][nodeNr] = direction;
                            trackRail[0][2][nodeNr] = trackTiles[index][2];
                            trackRail[0][0][nodeNr] = trackRail[0][0][nodeNr - 1] + nodes[ trackTiles[index][2] * 8 + r * 4 + 0 + 0][1 + a];
                            trackRail[0][1][nodeNr] = trackRail[0][1][nodeNr - 1] + nodes[ trackTiles[index][2] * 8 + r * 4 + 0 + 1][1 + a];
                            // right
                            trackRail[1][3][nodeNr] = direction;
                            trackRail[1][2][nodeNr] = trackTiles[index][2];
                            trackRail[1][0][nodeNr] = trackRail[1][0][nodeNr - 1] + nodes[ trackTiles[index][2] * 8 + r * 4 + 2 + 0][1 + a];
                            trackRail[1][1][nodeNr] = trackRail[1][1][nodeNr - 1] + nodes[ trackTiles[index][2] * 8 + r * 4 + 2 + 1][1 + a];
                            nodeNr++;
                        }
                        break;
                    case 1:
                    case 2:
                        // Straights add one node: type 1 takes r 0 when heading 0 and type 2 when
                        // heading 1, else r 1; type 1 with r 1 steps (0, +13) and type 2 with r 0
                        // steps (+13, 0).
                        if (trackTiles[index][2] == 1) {

                            if (direction == 0) {
                                r = 0;
                            } else {
                                r = 1;
                            }
                        } else {
                            if (direction == 1) {
                                r = 0;
                            } else {
                                r = 1;
                            }
                        }

                        // left
                        trackRail[0][3][nodeNr] = direction;
                        trackRail[0][0][nodeNr] = trackRail[0][0][nodeNr - 1] + nodes[ trackTiles[index][2] * 8 + r * 4 + 0 + 0][1];
                        trackRail[0][1][nodeNr] = trackRail[0][1][nodeNr - 1] + nodes[ trackTiles[index][2] * 8 + r * 4 + 0 + 1][1];
                        trackRail[0][2][nodeNr] = trackTiles[index][2];
                        // right
                        trackRail[1][  3][nodeNr] = direction;
                        trackRail[1][0][nodeNr] = trackRail[1][0][nodeNr - 1] + nodes[ trackTiles[index][2] * 8 + r * 4 + 2 + 0][1];
                        trackRail[1][1][nodeNr] = trackRail[1][1][nodeNr - 1] + nodes[ trackTiles[index][2] * 8 + r * 4 + 2 + 1][1];
                        trackRail[1][2][nodeNr] = trackTiles[index][2];

                        nodeNr++;
                        break;
                }
            }

            // Matches the budget computed above, since both passes skip the same types.
            maxNodes = nodeNr;
            // closed circuit
            trackRail[0][0][nodeNr - 1] = trackRail[0][0][0];
            // The last node of each lane is moved onto the first, closing the circuit.
            trackRail[0][1][nodeNr - 1] = trackRail[0][1][0];
            trackRail[1][0][nodeNr - 1] = trackRail[1][0][0];
            trackRail[1][1][nodeNr - 1] = trackRail[1][1][0];
            initStatus = 1735;
            if (cars[ 0] != null) {

                // carRed for id 100001, carBlue for any other id; getData has to set the car's
                // loaded flag or the load fails.
                cars[ 0].getData(playerCarID == 100001 ? carRed : carBlue, playerCarID);

                if (!cars[ 0].loaded) {
                    throw new Exception("cannot load carID " + playerCarID);
                }
            }
            initStatus = 1751;
            if (cars[ 0] != null) {

                // The skill is set before getData for the opponent car.
                cars[ 1].aiSkill = aiLevel;
                cars[ 1].getData(otherCarID == 100001 ? carRed : carBlue, otherCarID);

                if (!cars[ 1].loaded) {
                    throw new Exception("cannot load carID " + otherCarID);
                }
            }
            initStatus = 1766;
            initStatus = 1772;
            System.gc();
            loaded = true;
            // After a successful load the calling thread sleeps for three seconds, so the tick
            // that called update does not return before then; an interrupt just ends the wait
            // early.
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // Any failure, including a short or malformed track file, lands in state 99 with
            // loaded still false.
            setState(99);
        }
        return loaded;
    }

    /**
     * Drops the track arrays and lane assignments; cars, sprites and the chosen ids stay, and
     * initData rebuilds the rest.
     */
    private void clearData() {
        leftCar = null;
        rightCar = null;
        playerCar = null;
        otherCar = null;
        trackTiles = null;
        trackRail = null;
        System.gc();
    }

    /**
     * 1 when the player's progress is at least the opponent's, so a tie counts as leading; the
     * race view and the turn result pick their place text from it.
     */
    private int getPos() {
        return playerCar.getPos() >= otherCar.getPos() ? 1 : 2;
    }

    public void update() {
        // Keeping lastTimeStamp fresh here means the first racing tick after a pause adds only one
        // tick's time, not the whole pause.
        if (pause || (racingState == 8)) {            
            lastTimeStamp = System.currentTimeMillis();

            return;

        }
        // Counted before the switch, so each state sees the tick number including this one.
        time++;
        switch (racingState) {
            case 0:
                // Loading runs inside this tick; on success the intro (1) follows with a fresh
                // tick count.
                initStatus = 1875;
                if (initData()) {
                    setState(66);
                    time = 0;
                } else {
                    setState(99);
                    errorState = racingState;

                }
                break;
            case 1:
                // Lane assignment repeats on every intro tick and resets both cars each time: in
                // turn 1 cars[0] is the player on the left rail, in turn 2 it is the player on the
                // right rail, so each car drives both lanes over the session.
                if ((turn == 1) | (turn == 2)) {
                    if (turn == 1) {
                        leftCar = cars[ 0];
                        leftCar.reset();
                        playerCar = leftCar;
                        rightCar = cars[ 1];
                        rightCar.reset();
                        otherCar = rightCar;
                    } else {
                        leftCar = cars[ 1];
                        leftCar.reset();
                        otherCar = leftCar;
                        rightCar = cars[ 0];
                        rightCar.reset();
                        playerCar = rightCar;
                    }
                    initStatus = 1922;
                    // Mode 0 for the player and 2 for the opponent; the rails and lap limit are
                    // set before racing can begin.
                    playerCar.mode = 0;
                    otherCar.mode = 2;
                    leftCar.setTrackData(trackRail[ 0]);
                    leftCar.maxLaps = maxLaps;
                    rightCar.setTrackData(trackRail[ 1]);
                    rightCar.maxLaps = maxLaps;
                }
                // After 30 ticks the intro advances to the countdown; a turn outside 1 and 2 goes
                // to the exit state.
                if (time >= 30) {
                    if ((turn == 1) | (turn == 2)) {
                        setState(66);
                    } else {
                        setState(7);
                    }
                }
                // The clock stays at zero through the whole intro.
                currentTime = 0;
                lastTimeStamp = 0;
                nextTimeStamp = 0;
                break;
            case 2:
                // 3.2.1.GO!
                initStatus = 1957;
                // Countdown of 20 ticks: offscreen shows light frame 0 below tick 10 and frame 1
                // from 10; at tick 20 racing starts with a fresh timestamp so no waiting time is
                // counted.
                if (time == 10) {
                } else if (time == 20) {
                    setState(66);
                    lastTimeStamp = System.currentTimeMillis();
                }
                break;
            case 3:
                initStatus = 1982;
                if (!loaded) {
                    break;
                }
                // Both cars move before the collision test, and the finish test reads the lap
                // counts they leave.
                leftCar.update();
                rightCar.update();
                leftCar.testCollision(rightCar);
                // A lap count of maxLaps + 1 ends the turn, e.g. 4 with three laps; the left car
                // is checked first, so if both reach it on one tick the left car decides the
                // result.
                if (leftCar.lapCount == maxLaps + 1) {
                    if (turn == 1) {
                        winTurn1 = (leftCar == playerCar);
                        // Sound 3 plays when the finishing car is the player's and sound 4
                        // otherwise.
                        if (winTurn1) {
                            parent.playSound(3, 1);
                        } else {
                            parent.playSound(4, 1);
                        }
                    } else {
                        winTurn2 = (leftCar == playerCar);
                        if (winTurn2) {
                            parent.playSound(3, 1);
                        } else {
                            parent.playSound(4, 1);
                        }
                    }
                   time = 0;
                    // Called while in state 3, so setState stores currentTime as this turn's time
                    // before moving to the finish flag; the finishing tick adds no time.
                    setState(66);

                } else if (rightCar.lapCount == maxLaps + 1) {
                    if (turn == 1) {
                        winTurn1 = (rightCar == playerCar);
                        if (winTurn1) {
                            parent.playSound(3, 1);
                        } else {
                            parent.playSound(4, 1);
                        }
                    } else {
                        winTurn2 = (rightCar == playerCar);
                        if (winTurn2) {
                            parent.playSound(3, 1);
                        } else {
                            parent.playSound(4, 1);
                        }
                    }
                    time = 0;
                    setState(66);

                } else {
                    // Adds the wall-clock milliseconds since the previous tick, e.g. stamps 1000
                    // and 1040 add 40.
                    nextTimeStamp = System.currentTimeMillis();
                    currentTime += (nextTimeStamp - lastTimeStamp);
                    lastTimeStamp = nextTimeStamp;
                }
                break;
            case 4:
                initStatus = 2070;
                // The flag frame advances every 5 ticks and wraps after 3, so one full wave takes
                // 20 ticks.
                if (time % 5 == 0) {
                    iFrame++;
                    if (iFrame >= 4) {
                        iFrame = 0;
                    }
                }
                break;
            case 7:
                initStatus = 2091;
                // Clears race data, then switches the parent to main state 4.
                clearData();
                parent.setMainState(4);
                initStatus = 2096;
                break;
        }

    }

    /**
     * True when (tmpX, tmpY) lies strictly within 64 of the centre on both axes, a 128 by 128 box;
     * e.g. a centre x of 64 accepts x from 1 to 127.
     */
    private boolean pointInScreen(int screenCenterX, int tmpX, int screenCenterY, int tmpY) {
        boolean ret = false;
        if (tmpX > screenCenterX - 64 && tmpX < screenCenterX + 64 && tmpY > screenCenterY - 64 && tmpY < screenCenterY + 64) {
            ret = true;
        }

        return ret;
    }

    /**
     * Draws lt milliseconds as minutes, seconds and hundredths, right to left from ax, with
     * numberFont frames 0 to 9 as digits and frame 10 between groups. Example: 83456 gives mil
     * 456, hundredths 45, then 83 s gives sec 23 and min 1, painted as 5, 4, frame 10, 3, 2, frame
     * 10, 1, 0, reading 01 23 45.
     */
    private void drawTime(long lt, int ax, int ay) {
        initStatus = 2137;
        mil = 0;
        milShort = 0;
        sec = 0;
        min = 0;

        tmpTime = lt;
        mil = (int) tmpTime % 1000;
        milShort = (mil / 10);
        tmpTime /= 1000;
        if (tmpTime > 0) {
            sec = (int) tmpTime % 60;
            tmpTime /= 60;
            if (tmpTime > 0) {
                min = (int) tmpTime;
            }
        }
        if (numberFont != null) {
            numberFont.setVisible(true);
            dashOffset = 0;
            // A time of exactly zero shifts every digit frame by 11.
            if (lt == 0) {
                dashOffset = 11;
            }
            this.xPos = ax;
            tmpTimeVal = (byte) (milShort % 10);
            numberFont.setFrame(tmpTimeVal + dashOffset);
            numberFont.setPosition(xPos, ay);
            numberFont.paint(internal_graphics, dg);
            // Digit steps are frame_width - 2 and the step onto each frame 10 is frame_width - 4,
            // so glyph boxes overlap by 2 or 4 pixels.
            xPos -= (numberFont.frame_width - 2);
            tmpTimeVal = (byte) (milShort / 10);
            numberFont.setFrame(tmpTimeVal + dashOffset);
            numberFont.setPosition(xPos, ay);
            numberFont.paint(internal_graphics, dg);
            xPos -= (numberFont.frame_width - 4);
            numberFont.setFrame(10);
            numberFont.setPosition(xPos, ay);
            numberFont.paint(internal_graphics, dg);
            xPos -= (numberFont.frame_width - 2);
            tmpTimeVal = (byte) (sec % 10);
            numberFont.setFrame(tmpTimeVal + dashOffset);
            numberFont.setPosition(xPos, ay);
            numberFont.paint(internal_graphics, dg);
            xPos -= (numberFont.frame_width - 2);
            tmpTimeVal = (byte) (sec / 10);
            numberFont.setFrame(tmpTimeVal + dashOffset);
            numberFont.setPosition(xPos, ay);
            numberFont.paint(internal_graphics, dg);
            xPos -= (numberFont.frame_width - 4);
            numberFont.setFrame(10);
            numberFont.setPosition(xPos, ay);
            numberFont.paint(internal_graphics, dg);
            xPos -= (numberFont.frame_width - 2);
            tmpTimeVal = (byte) (min % 10);
            numberFont.setFrame(tmpTimeVal + dashOffset);
            numberFont.setPosition(xPos, ay);
            numberFont.paint(internal_graphics, dg);
            xPos -= (numberFont.frame_width - 2);
            tmpTimeVal = (byte) (min / 10);
            numberFont.setFrame(tmpTimeVal + dashOffset);
            numberFont.setPosition(xPos, ay);
            numberFont.paint(internal_graphics, dg);

        }

    }

    /**
     * Returns null when Image.createImage throws.
     */
    public Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Paints a shadow copy one pixel down and right first so the main text lands on top, then
     * restores the caller's colour.
     */
    public void drawString(String st, Font f, int col, int col_shadow, int x, int y, int anch) {
        internal_graphics.setFont(f);
        int oc = internal_graphics.getColor();
        internal_graphics.setColor(col_shadow);
        internal_graphics.drawString(st, x + 1, y + 1, anch);
        internal_graphics.setColor(col);
        internal_graphics.drawString(st, x, y, anch);
        internal_graphics.setColor(oc);
    }

    public void drawString(String st, Font f, int col, int col_shadow, int x, int y) {
        drawString(st, f, col, col_shadow, x, y, (Graphics.TOP | Graphics.LEFT));
    }

    /**
     * Same shadow scheme with a fixed black shadow; col colours only the main line.
     */
    public void drawLine(int col, int x1, int y1, int x2, int y2) {
        int oc = internal_graphics.getColor();
        internal_graphics.setColor(0);
        internal_graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
        internal_graphics.setColor(col);
        internal_graphics.drawLine(x1, y1, x2, y2);
        internal_graphics.setColor(oc);


    }

    /**
     * Draws the current state into internal_graphics; states 2 to 4 share the race view, which
     * follows the player's car.
     */
    private void offscreen() {

        tmpColor = 0;


        switch (racingState) {
            case 0:
                // Loading text, frame 3, at the centre.
                if (textSprite != null) {
                    textSprite.setVisible(true);
                    textSprite.setPosition(64, 64);
                    textSprite.setFrame(3);
                    textSprite.paint(internal_graphics, dg);
                    textSprite.setVisible(false);
                }
                break;
            case 1:
                // The intro shows the turn's text frame, 1 or 2, above centre and frame 5 below
                // it.
                if ((turn == 1) | (turn == 2)) {
                    if (textSprite != null) {
                        textSprite.setVisible(true);
                        textSprite.setPosition(64, 64 - textSprite.frame_height);
                        textSprite.setFrame(1 + (turn - 1));
                        textSprite.paint(internal_graphics, dg);
                        textSprite.setPosition(64, 64 + textSprite.frame_height);
                        textSprite.setFrame(5);
                        textSprite.paint(internal_graphics, dg);
                        textSprite.setVisible(false);
                    }
                }
                break;

            case 2:
            case 3:
            case 4:

                initStatus = 2487;
                if (!loaded) {
                }

                // Camera offsets shift world coordinates so the player car's position lands at
                // screen point (64, 64).
                offsetX = -playerCar.getPositionX() + 64;
                offsetY = -playerCar.getPositionY() + 64;
                initStatus = 2501;
                // ***************** draw the floor tile ****************
                if (floorTile != null) {
                    // The floor starts 64 to the upper left of the car and, when not on a multiple
                    // of 50, steps back to the tile boundary and one more tile; e.g. with 50 wide
                    // tiles 230 - 64 = 166, 166 % 50 = 16, start 166 - 66 = 100. It is then drawn
                    // as 6 columns of 7 tiles.
                    floorTileXBegin = playerCar.getPositionX();
                    floorTileYBegin = playerCar.getPositionY();
                    floorTileXBegin -= 64;
                    floorTileYBegin -= 64;
                    if ((floorTileXBegin % 50) != 0) {
                        floorTileXBegin -= (floorTileXBegin % floorTile.getWidth()) + floorTile.getWidth();
                    }
                    if ((floorTileYBegin % 50) != 0) {
                        floorTileYBegin -= (floorTileYBegin % floorTile.getHeight()) + floorTile.getHeight();
                    }
                    floorTileX = floorTileXBegin;
                    floorTileY = floorTileYBegin;
                    for (int y = 0; y < 6; y++) {
                        floorTileY = floorTileYBegin;
                        internal_graphics.drawImage(floorTile, offsetX + floorTileX, offsetY + floorTileY, Graphics.TOP | Graphics.LEFT);
                        floorTileY += floorTile.getHeight();
                        internal_graphics.drawImage(floorTile, offsetX + floorTileX, offsetY + floorTileY, Graphics.TOP | Graphics.LEFT);
                        floorTileY += floorTile.getHeight();
                        internal_graphics.drawImage(floorTile, offsetX + floorTileX, offsetY + floorTileY, Graphics.TOP | Graphics.LEFT);
                        floorTileY += floorTile.getHeight();
                        internal_graphics.drawImage(floorTile, offsetX + floorTileX, offsetY + floorTileY, Graphics.TOP | Graphics.LEFT);
                        floorTileY += floorTile.getHeight();
                        internal_graphics.drawImage(floorTile, offsetX + floorTileX, offsetY + floorTileY, Graphics.TOP | Graphics.LEFT);
                        floorTileY += floorTile.getHeight();
                        internal_graphics.drawImage(floorTile, offsetX + floorTileX, offsetY + floorTileY, Graphics.TOP | Graphics.LEFT);
                        floorTileY += floorTile.getHeight();
                        internal_graphics.drawImage(floorTile, offsetX + floorTileX, offsetY + floorTileY, Graphics.TOP | Graphics.LEFT);
                        floorTileY += floorTile.getHeight();
                        floorTileX += floorTile.getWidth();
                    }
                }


                // ******************* draw background objects **********

                for (index = 0; index < 7; index++) {

                    // Tile types are drawn as layers 0 to 6 in order, so higher types paint over
                    // lower ones where they overlap; a layer with no tile of its type is skipped.
                    boolean layer = false;
                    for (int i = 0; i < trackTiles.length; i++) {
                        if (trackTiles[i][2] == index) {
                            layer = true;
                            break;
                        }
                    }
                    if (layer) {
                        for (int i = 0; i < trackTiles.length; i++) {
                            if (trackTiles[i][2] == index) {

                                tile = trackTiles[i][2];
                                // Sizes used for the visibility test: types 0 and 1 are 35 by 13,
                                // type 2 is 13 by 35, curves 102 by 102.
                                switch (tile) {
                                    case 0:
                                    case 1:
                                        tileWidth = 35;
                                        tileHeight = 13;
                                        break;
                                    case 2:
                                        tileWidth = 13;
                                        tileHeight = 35;
                                        break;

                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                        tileWidth = 102;
                                        tileHeight = 102;
                                        break;
                                }
                                xPos = offsetX + trackTiles[i][0];
                                yPos = offsetY + trackTiles[i][1];

                                // A tile is drawn when any of its four corners lies within 64 of
                                // the point formed by the offsets plus the player car's positionX
                                // / 10 and positionY / 10.
                                if (pointInScreen(offsetX + playerCar.positionX / 10, xPos, offsetY + playerCar.positionY / 10, yPos)//upper.l
                                        || pointInScreen(offsetX + playerCar.positionX / 10, xPos + tileWidth, offsetY + playerCar.positionY / 10, yPos) //upper.r
                                        || pointInScreen(offsetX + playerCar.positionX / 10, xPos, offsetY + playerCar.positionY / 10, yPos + tileHeight) // lower.l
                                        || pointInScreen(offsetX + playerCar.positionX / 10, xPos + tileWidth, offsetY + playerCar.positionY / 10, yPos + tileHeight) // lower.r
                                        ) {

                                    if (tile == 0 | tile == 1 | tile == 2) {
                                        // Loaded once per layer and kept in tmpImage, which fits
                                        // because every tile in a layer has the same type; it is
                                        // cleared after the layer so the next type loads its own
                                        // image.
                                        if (tmpImage == null) {
                                            switch (tile) {
                                                case 0:
                                                    tmpImage = loadImage("/images/ziel_v.png");
                                                    break;
                                                case 1:
                                                    tmpImage = loadImage("/images/gerade_v.png");
                                                    break;
                                                case 2:
                                                    tmpImage = loadImage("/images/gerade_h.png");
                                                    break;
                                            }
                                        }
                                        internal_graphics.drawImage(tmpImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        // All curves share one pixel array; the manipulation value
                                        // given to drawPixels sets the orientation per type, and
                                        // 24576 is 8192 plus 16384.
                                        int mirror = 0;
                                        if (tile == 3) {
                                            mirror = 0;
                                        } else if (tile == 4) {
                                            mirror = 24576;
                                        } else if (tile == 5) {
                                            mirror = 8192;
                                        } else if (tile == 6) {
                                            mirror = 16384;
                                        }
                                        // Pixels start at offset 0 with a scan length of 102,
                                        // drawn with transparency at the tile corner in format
                                        // 4444.
                                        dg.drawPixels(curbPic, true, 0, 102, xPos, yPos, 102, 102, mirror, 4444);

                                    }
                                }
                            }
                        }
                        tmpImage = null;
                    }
                }

                //*************************************** draw cars

                if (leftCar != null) {
                    // Cars are drawn after the tiles so they appear on top.
                    leftCar.draw(offsetX, offsetY);
                }

                if (rightCar != null) {
                    rightCar.draw(offsetX, offsetY);
                }



                //*************************************** draw GUI

                leftLap = (leftCar.lapCount);
                // Lap numbers are capped at maxLaps, so a car on lap count 4 of 3 shows 3; they
                // are painted beside the start tile, 10 px left of its corner and 44 px right of
                // it.
                if (leftLap > maxLaps) {
                    leftLap = maxLaps;
                }
                rightLap = (rightCar.lapCount);
                if (rightLap > maxLaps) {
                    rightLap = maxLaps;
                }
                if (numberFont != null) {
                    numberFont.setVisible(true);
                    numberFont.setFrame(leftLap);
                    numberFont.setPosition(trackTiles[ 0][ 0] - 10 + offsetX, trackTiles[ 0][ 1] + offsetY);
                    numberFont.paint(internal_graphics, dg);
                    numberFont.setFrame(rightLap);
                    numberFont.setPosition(trackTiles[ 0][ 0] + 35 + 9 + offsetX, trackTiles[ 0][ 1] + offsetY);
                    numberFont.paint(internal_graphics, dg);
                    numberFont.setVisible(true);
                    // Shows currentSpeed / 10, e.g. 1234 as 123, painting digits from the last one
                    // leftwards from x 25, one frame width apart.
                    speedStr = Integer.toString(playerCar.currentSpeed / 10);
                    xSPos = 25;
                    xSPosres = xSPos;
                    ySPos = 8;
                    for (index = speedStr.length() - 1; index >= 0; index--) {

                        numberFont.setFrame(Integer.parseInt(speedStr.substring(index, index + 1)));
                        numberFont.setPosition(xSPos, ySPos);
                        numberFont.paint(internal_graphics, dg);
                        xSPos -= (numberFont.frame_width);
                    }
                }
                speedStr = null;
                initStatus = 2905;

                tmpColor = internal_graphics.getColor();
                internal_graphics.setColor(0xffffff);
                // ************** linie
                internal_graphics.drawLine(115, 29, 115, 104);
                internal_graphics.drawLine(121, 29, 121, 104);

                internal_graphics.setColor(leftCar.color);
                // Marker rise is 75 times the car's getPos over nodes per lane times maxLaps; e.g.
                // 100 nodes, 3 laps and pos 150 give 37, so the 5 px marker's top is at 104 - 37 -
                // 3 = 64.
                internal_graphics.fillRect(113, 104 - (75 * leftCar.getPos() / (trackRail[ 0][ 0].length * maxLaps)) - 3, 5, 5);
                internal_graphics.setColor(rightCar.color);
                internal_graphics.fillRect(119, 104 - (75 * rightCar.getPos() / (trackRail[ 0][ 0].length * maxLaps)) - 3, 5, 5);

                internal_graphics.setColor(tmpColor);
                if (arrowSprite != null) {
                    arrowSprite.setPosition(117, 3 + (arrowSprite.frame_height / 2));
                    arrowSprite.setFrame(playerCar.getNextFrame());

                    // Frames at or beyond frame_Y_count are drawn from a lower frame with a mirror
                    // value: 3 becomes frame 1 with 8192 and 2 becomes frame 0 with 16384; any
                    // other frame draws unmirrored.
                    arrowSprite.mirrorFrame = arrowSprite.getFrame();
                    arrowSprite.mirror = 0;
                    if (arrowSprite.getFrame() >= arrowSprite.frame_Y_count) {
                        switch (arrowSprite.getFrame()) {
                            case 3:
                                arrowSprite.mirrorFrame = 1;
                                arrowSprite.mirror = 8192;
                                break;
                            case 2:
                                arrowSprite.mirrorFrame = 0;
                                arrowSprite.mirror = 16384;
                                break;
                        }
                    }

                    arrowSprite.setVisible(true);
                    arrowSprite.paint(internal_graphics, dg);
                }

                if (textSprite != null) {
                    textSprite.setVisible(true);
                    textSprite.setPosition(113, 119);
                    // Place text frame 1 when getPos gives 1, else 2; then frame 4 is painted 22
                    // px right of where the speed digits started.
                    if (getPos() == 1) {
                        textSprite.setFrame(1);
                    } else {
                        textSprite.setFrame(2);
                    }
                    textSprite.paint(internal_graphics, dg);
                    textSprite.setVisible(false);
                    initStatus = 3067;
                    textSprite.setVisible(true);
                    textSprite.setPosition(xSPosres + 22, ySPos);
                    textSprite.setFrame(4);
                    textSprite.paint(internal_graphics, dg);
                    textSprite.setVisible(false);
                }
                drawTime(currentTime, 59, 119);
                initStatus = 3102;
                // The light sprite is created on each frame it is shown and dropped after
                // painting.
                if (racingState == 2) {
                    initStatus = 3107;
                    ampel = new Sprite("/images/ampel.png", 3);
                    if (ampel != null) {
                        if (time < 10) {
                            ampel.setFrame(0);
                        } else if (time < 20) {
                           ampel.setFrame(1);
                        }
                        ampel.setVisible(true);
                        ampel.setPosition(15, 64);
                        ampel.paint(internal_graphics, dg);
                        ampel.setPosition(113, 64);
                        ampel.paint(internal_graphics, dg);
                        ampel.setVisible(false);
                        ampel = null;
                    }
                } else if (racingState == 4) {
                    initStatus = 3161;
                    flag = new Sprite("/images/fahne.png", 4);
                    if (flag != null) {
                        flag.setVisible(true);
                        flag.setPosition(64, 64);
                        flag.setFrame(iFrame);
                        flag.paint(internal_graphics, dg);
                    }
                    flag = null;
                } else {
                    initStatus = 3192;
                    // The tick counter runs on from the countdown's 20, so the third light frame
                    // and, unless paused, text frame 0 show until tick 30, about ten ticks into
                    // the race.
                    if (time <= 30) {
                        ampel = new Sprite("/images/ampel.png", 3);
                        if (ampel != null) {
                            ampel.setFrame(2);
                            ampel.setVisible(true);
                            ampel.setPosition(15, 64);
                            ampel.paint(internal_graphics, dg);
                            ampel.setPosition(113, 64);
                            ampel.paint(internal_graphics, dg);
                            ampel.setVisible(false);
                        }
                        ampel = null;
                        if (!pause) {

                            if (textSprite != null) {
                                textSprite.setVisible(true);
                                textSprite.setPosition(64, 64);
                                textSprite.setFrame(0);
                                textSprite.paint(internal_graphics, dg);
                                textSprite.setVisible(false);
                            }
                        }
                    } else {
                        if (ampel != null) {
                            ampel.setVisible(false);
                        }
                    }
                }
                // While paused, text frame 7 is painted over the centre.
                if (pause) {

                    if (textSprite != null) {
                        textSprite.setVisible(true);
                        textSprite.setFrame(7);
                        textSprite.setPosition(64, 64);
                        textSprite.paint(internal_graphics, dg);
                    }
                }
                break;
            case 5:
                if (textSprite != null) {
                    textSprite.setVisible(true);
                    textSprite.setPosition(64, 64 - textSprite.frame_height);
                    // Turn result: place text above centre and the finished turn's stored time
                    // below; getPos compares the cars where they stopped.
                    if (getPos() == 1) {
                        textSprite.setFrame(1);
                    } else {
                        textSprite.setFrame(2);
                    }
                    textSprite.paint(internal_graphics, dg);
                    textSprite.setVisible(false);
                }
                if (turn == 1) {
                    drawTime(timeTurn1, 92, 64 + textSprite.frame_height);
                } else {
                    drawTime(timeTurn2, 92, 64 + textSprite.frame_height);
                }
                initStatus = 3359;
                break;
            case 6:

                initStatus = 3363;
                if (textSprite != null) {
                    textSprite.setVisible(true);
                    textSprite.setPosition(64, 64 - textSprite.frame_height * 2);
                    textSprite.setFrame(6);
                    textSprite.paint(internal_graphics, dg);
                    textSprite.setPosition(64, 64);
                    // Final result: frame 6 at the top, then frame 1 only when both turns were won
                    // and frame 2 otherwise, with the sum of both turn times below.
                    if (winTurn1 & winTurn2) {
                        textSprite.setFrame(1);
                    } else {
                        textSprite.setFrame(2);
                    }
                    textSprite.paint(internal_graphics, dg);
                    textSprite.setVisible(false);
                }
                drawTime(timeTurn1 + timeTurn2, 92, 64 + textSprite.frame_height * 2);
                initStatus = 3414;
                break;
            case 8:
                // Pause menu: string 17 centred, string 23 at the bottom left and string 14 at the
                // bottom right, each with a black shadow.
                drawString(SlotRacing.getString(17), mediumFont, 0xffff00, 0x000000, 64 - mediumFont.stringWidth(SlotRacing.getString(17)) / 2, (64 - mediumFont.getHeight() / 2));
                drawString(SlotRacing.getString(23), mediumFont, 0xffff00, 0x000000, 5, 123 - mediumFont.getHeight());
                drawString(SlotRacing.getString(14), mediumFont, 0xffff00, 0x000000, 123 - mediumFont.stringWidth(SlotRacing.getString(14)), 123 - mediumFont.getHeight());

                break;
            case 99:
                // Error screen with the progress code from initStatus and the state stored in
                // errorState.
                tmpColor = internal_graphics.getColor();
                internal_graphics.setColor(0xffff00);
                internal_graphics.drawString("E R R O R !", 14, 54, Graphics.TOP | Graphics.LEFT);
                internal_graphics.drawString("Line " + initStatus, 0, 74, Graphics.TOP | Graphics.LEFT);
                internal_graphics.drawString("State " + errorState, 0, 104, Graphics.TOP | Graphics.LEFT);
                internal_graphics.setColor(tmpColor);

                break;
        }
    }

    /**
     * Keeps the backlight at level 100 on every paint and clears the view, green in states 2 to 4
     * and black otherwise. getGraphics has to run before anything reads internal_graphics, and
     * endOfTick after offscreen so the Graphics is not kept past this call.
     */
    public void paint(Graphics g) {
        DeviceControl.setLights(0, 100);

        tmpColor = 0;
        getGraphics(g);
        tmpColor = internal_graphics.getColor();

        switch (racingState) {
            case 2:
            case 3:
            case 4:
                internal_graphics.setColor(0x09a600);
                break;
            default:
                internal_graphics.setColor(0);
                break;
        }
        internal_graphics.fillRect(0, 0, 128, 128);
        internal_graphics.setColor(tmpColor);
        if (internal_graphics != null) {
            internal_graphics.setClip(0, 0, 128, 128);

            offscreen();

        }
        endOfTick();

    }
}
