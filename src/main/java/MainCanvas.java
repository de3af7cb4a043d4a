/*
 * Runs a pseudo-3D road racing game on a full-screen 176×208 canvas. The constructor starts a
 * thread whose run() loads sprites and then loops about every 45 ms: it updates the screen named
 * by state, then repaints, while paint() reads the same field to choose what to draw. Key events
 * only set bits in keyFlags; the loop reads those bits and often clears them, so a held key acts
 * once. setState() is the one place that switches screens, resets per-screen counters and loads or
 * frees resources. drawRoad() projects track tiles through tables built in the constructor,
 * turning distance, lateral and speed into road slices, sprites and collisions.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Extends the platform FullCanvas, so soft keys arrive as plain key codes. It runs its own loop as
 * a Runnable and receives commands from the name-entry and instructions forms it puts on screen.
 */
public class MainCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Screen size the layout assumes; every position below is a fixed pixel for it.
     */
    static final int SCREEN_W = 176, SCREEN_H = 208;
    static final int MID_X = SCREEN_W / 2;
    static final int ROAD_Y = SCREEN_H / 2;

    /**
     * Horizontal period of the scrolling backdrop. backdropOffset is kept within -WRAP_W..WRAP_W,
     * and a second copy of each layer is drawn WRAP_W away to fill the side left uncovered.
     */
    final static int WRAP_W = 250;
    final static int SCROLL_STEP = 4;
    final static int SPRITE_W = 81;
    /**
     * Height of one frame in the car and crash strips; a quarter of it (12 px) is the height of
     * one digit cell in digitImage.
     */
    final static int FRAME_H = 48;
    final static int LANE_COUNT = 10;
    final static int CAR_X = 47;
    final static int CAR_Y = 144;
    /**
     * Horizontal span of the car used by hitTest; it lies inside the car sprite drawn from CAR_X
     * over SPRITE_W pixels.
     */
    final static int HIT_LEFT = 63, HIT_RIGHT = 111;
    final static int HUD_ROW = 37;
    final static int GAP_H = 68;
    final static Font mainFont;
    final static Font largeFont;
    /**
     * Soft key codes, matched directly in handleKey before game actions are consulted.
     */
    final static int LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7;

    final static int LINE_H = 6, CHAR_W = 7;
    final static int DIGIT_W = 7, DIGIT_SPACING = LINE_H + 6;

    /**
     * Track tiles per leg. Tiles whose index is a multiple of this draw a gate and use the
     * alternate colours.
     */
    final static int LEG_LENGTH = 500;
    /**
     * Track length in tiles. distance is measured in 1/128 tile, so one lap is 1500 * 128 = 192000
     * units, the value at which run() wraps it.
     */
    final static int MAX_DIST = 1500;
    /**
     * Milliseconds per leg; the countdown adds 999 so the clock first shows 75.
     */
    final static int MAX_TIME = 75000;
    final static int MAX_LEVEL = 10;
    final static int MAX_POINTS = 12;
    /**
     * Number of road slices drawn. projectionTable needs one row more, because each slice spans a
     * row and the next one.
     */
    final static int MAX_SEGMENTS = 13;
    final static int MAX_TRACKS = 17;
    /**
     * Car position along the track in 1/128 tile: distance >> 7 is the current tile and the low 7
     * bits are the progress within it.
     */
    int distance;
    /**
     * Sideways offset of the car. It shifts the projected road, so positive values (left key) move
     * the road right on screen; run() clamps it according to the tile type.
     */
    int lateral;
    /**
     * Distance units added per tick, kept in the range 0 to 68.
     */
    short speed;
    /**
     * Horizontal scroll of the backdrop layers; updateBumps moves it while a curve runs.
     */
    short backdropOffset;
    /**
     * Car frame group: 0 straight, 1 right key, 2 left key.
     */
    short steer;
    short frame;
    short stage;
    /**
     * Ticks left of the obstacle crash animation. While it is non-zero, steering and throttle are
     * ignored and the car brakes.
     */
    short crashTimer;
    /**
     * Legs entered in this race. It becomes 1 at the start and grows each time distance >> 7
     * crosses a multiple of LEG_LENGTH or the lap wraps; above 3 the race finishes.
     */
    short checkpoint;
    /**
     * Random permutation of the five collectable icon types, giving the order they must be picked
     * up; iconIndex points at the next one.
     */
    byte[] iconOrder = new byte[5];
    int iconIndex;
    /**
     * Absolute time in ms at which the leg runs out. While paused it holds the remaining
     * milliseconds instead.
     */
    long deadline;
    /**
     * Time carried over from the previous leg at a checkpoint. It is left out of the next
     * checkpoint's bonus and of its time extension.
     */
    long carriedMillis;
    Image logoImage1;
    Image logoImage2;
    Image backgroundImage;
    Image hillImage;
    Image skyImage;
    Image carImage;
    Image crashImage;
    Image digitImage;
    Image iconImage;
    Image timerIcon;
    Image lifeIcon;
    Image speedBar;
    Image spareImage;
    /**
     * Road sprites. Rows 0-4 are the collectable icons loaded by run(), and rows 5-7 are the
     * current level's obstacles. Each row has nine size bands, and band 0 is used for the nearest
     * rows.
     */
    Image[][] tileImages = new Image[8][9];
    /**
     * Curve state driven by updateBumps. bumpProgress counts steps (-1 means idle), bumpLength is
     * the ramp length, bumpGap the hold length, bumpDir the direction (±1) and bumpDelay the ticks
     * until the next step.
     */
    short bumpProgress;
    short bumpLength;
    short bumpDir;
    short bumpGap;
    short bumpDelay;
    /**
     * Sideways shift per depth. drawRoad adds bumps[13 - i] / (i + 4) to row i, so far rows bend
     * more than near ones.
     */
    short[] bumps = new short[16];
    /**
     * Colour rows indexed by stage; drawRoadSegment picks entries 0-3 of a row.
     */
    static final int[][] trackColors;
    static final int[] roadStripeColors;
    static final int[][] groundColors;
    static final int[] waterColors;
    static final int[] menuColors;
    static final short[] bumpSpeeds;
    static final short[][] bumpLevels;
    int score;
    /**
     * markerData index of the last sprite that collided, so a sprite that stays in range over
     * several frames scores or crashes only once.
     */
    int lastHitMarker;
    /**
     * Selected title menu entry, 0-4; it also indexes strings directly for the label.
     */
    int menuIndex;
    /**
     * Rank slot from HighScoreStore.getRank; commandAction stores the entered name and score
     * there.
     */
    int editIndex;
    Random random = new Random();
    /**
     * Two bits per tile (see readTile), loaded for each level.
     */
    byte[] trackData;
    /**
     * Five bytes per tile, one for each sprite position across the road; a value v > 0 places
     * tileImages[v - 1] and 0 places nothing.
     */
    byte[] markerData;
    /**
     * Perspective lookup filled in the constructor. It is indexed by how far a road row lies ahead
     * of the car in 1/128 tile and holds [0] scale in 1/256, [1] screen y and [2] road width.
     */
    short[][] segmentTable = new short[4000][3];
    /**
     * Road centre x, y and width of each road row for the current frame; row 0 is the farthest.
     */
    int[][] projectionTable = new int[32][3];
    int keyFlags;
    int state;
    /**
     * Frame counter of the current screen. It drives animations, the countdown and the 30-tick
     * delays after a race. setState zeroes it, except when entering STATE_OPTIONS or STATE_TITLE.
     */
    int tickCounter;
    /**
     * Non-zero while a fall animation plays: 1 is a crash into a narrow section, 2 is leaving a
     * TILE_BRIDGE road, 3 is missing the lanes of a split road. eventTick counts its frames.
     */
    int roadEvent;
    int eventTick;
    final static int KEY_LEFT = 1;
    final static int KEY_RIGHT = 2;
    final static int KEY_UP = 4;
    final static int KEY_DOWN = 8;
    final static int KEY_FIRE = 16;
    final static int KEY_SOFT_LEFT = 32;
    final static int KEY_SOFT_RIGHT = 64;
    final static int TILE_ROAD = 0;
    final static int TILE_TUNNEL = 1;
    final static int TILE_BRIDGE = 2;
    final static int TILE_SPLIT = 3;
    final static int STATE_PLAY = 1;
    final static int STATE_TITLE = 3;
    final static int STATE_STAGE_SELECT = 4;
    final static int STATE_TIME_UP = 5;
    final static int STATE_OPTIONS = 6;
    final static int STATE_PAUSED = 7;
    final static int STATE_START = 8;
    final static int STATE_FINISHED = 9;
    final static int STATE_LOADING = 10;
    final static int STATE_NAME_ENTRY = 11;
    final static int STATE_SCORES = 12;
    final static int STATE_LEVEL_INTRO = 13;
    final static int STATE_INSTRUCTIONS = 14;
    String[] strings;
    /**
     * Indices into strings, which are loaded from /z. STR_LEVEL_NAMES is the first of four stage
     * names, and entries 0-4 double as the title menu labels.
     */
    static final int STR_PLAY = 0, STR_OPTIONS = 1, STR_SCORES = 2, STR_HELP = 3, STR_MENU = 4, STR_SOUND = 5, STR_TIME_UP = 7, STR_OK = 8, STR_SOFT_LEFT = 9, STR_LOADING = 10, STR_FINISHED = 11, STR_NAME_TITLE = 12, STR_LEVEL_NAMES = 13, STR_BACK = 17, STR_LOCKED = 18, STR_INTRO = 19, STR_EMPTY_NAME = 20;
    int scoreLeft;
    int scoreRight;
    int messageTimer;
    String message;
    /**
     * True until run() has loaded the sprites. While it is set, the title screen shows only the
     * splash image.
     */
    boolean loading = true;
    /**
     * Cleared by hideNotify so the loop does not paint while the canvas is hidden.
     */
    boolean repaintEnabled = true;
    /**
     * Set by hideNotify during a race; the game thread then pauses the race between two ticks.
     */
    boolean pausePending;
    /**
     * 128-entry wave in 1/256 units: 256 at index 0, 0 at 32, -256 at 64, then back up to 255 at
     * index 127. It swings the floating menu sprites sideways.
     */
    static final short[] sineTable;
    /**
     * Size factor in 1/256 for each phase of a floating sprite. Phases 0-63 give 128 to 256 and
     * phases 64-127 give 64 to 128, so the front half of the cycle draws larger.
     */
    short[] sizeTable = new short[128];
    /**
     * Eight floating sprites on the menu background: [0] phase 0-127, [1] colour index, [2]
     * sideways swing radius, [3] y, [4] phase step 1-3.
     */
    short[][] sparkleTable = new short[8][5];
    static final int[] sparkleColors;
    /**
     * Draw order of sparkleTable entries, re-sorted every frame by drawBackground.
     */
    short[] sparkleOrder = new short[sparkleTable.length];

    static {
        // Font.getFont(0, 1, 0) is the system face, bold, medium size; the second font is the same
        // at large size.
        mainFont = Font.getFont(0, 1, 0);
        largeFont = Font.getFont(0, 1, 16);
        trackColors = new int[][]{{-5870030, -3369902, -11257831, -9876438}, {-11516346, -8359824, -14081503, -12437447},
                {-2060256, -1003456, -9221872, -8693471}, {-9404272, -8348752, -12892588, -12231576},
                {8417376, 9470064}};
        roadStripeColors = new int[]{-1, -65536, -6710887, -6750208};
        groundColors = new int[][]{{9455652, 12607536}, {7348224, 10497280}, {15773760, 13402896}, {3178624, 2581860},
                {32848, 41058}};
        waterColors = new int[]{6532305, 4478361, 6532305, 3244742, 6532305};
        menuColors = new int[]{15658734, 1114180, 15658734, 8926088, 15658751};
        bumpSpeeds = new short[]{3221, 2167};
        bumpLevels = new short[][]{{2370, 3171}};
        sineTable = new short[]{256, 255, 254, 253, 251, 248, 244, 241, 236, 231, 225, 219, 212, 205, 197, 189, 181, 171, 162,
                152, 142, 131, 120, 109, 97, 86, 74, 62, 49, 37, 25, 12, 0, -12, -25, -37, -49, -62, -74, -86, -97,
                -109, -120, -131, -142, -152, -162, -171, -181, -189, -197, -205, -212, -219, -225, -231, -236, -241,
                -244, -248, -251, -253, -254, -255, -256, -255, -254, -253, -251, -248, -244, -241, -236, -231, -225,
                -219, -212, -205, -197, -189, -181, -171, -162, -152, -142, -131, -120, -109, -97, -86, -74, -62, -49,
                -37, -25, -12, 0, 12, 25, 37, 49, 62, 74, 86, 97, 109, 120, 131, 142, 152, 162, 171, 181, 189, 197, 205,
                212, 219, 225, 231, 236, 241, 244, 248, 251, 253, 254, 255};
        sparkleColors = new int[]{16711680, 16711935, 255, 16776960, 65280};
    }

    public MainCanvas() {
        super();
        int guard = SoundManager.abortFlag;
        System.out.println(mainFont.getHeight() + " " + largeFont.getHeight());
        int itemIndex = 0;

        // perspective table: screen scale, row y and road width per depth step
        for (itemIndex = 0; itemIndex < 3999; itemIndex++) {
            // Depth d = itemIndex + 1 gives scale = 83200 / d, y = scale / 4 + 88 (but never above
            // row 100) and width = 300 * scale / 256. Example: itemIndex 1791, the farthest depth
            // drawn, gives scale 46, y 99 raised to 100, and width 53.
            int scale = 332800 / ((itemIndex + 1) * 4);
            segmentTable[itemIndex][0] = (short) scale;
            segmentTable[itemIndex][1] = (short) Math.max(100, (scale * 64 >> 8) + 88);
            segmentTable[itemIndex][2] = (short) (300 * scale >> 8);
            if (guard != 0) {
                break;
            }
        }
        // Four 32-entry ramps: up from 128 in steps of 4, down from 256 in steps of 4, down from
        // 128 in steps of 2, up from 64 in steps of 2.
        for (itemIndex = 0; itemIndex < 32; itemIndex++) {
            sizeTable[itemIndex] = (short) (128 + itemIndex * 4);
            sizeTable[itemIndex + 32] = (short) (256 - itemIndex * 4);
            sizeTable[itemIndex + 64] = (short) (128 - itemIndex * 2);
            sizeTable[itemIndex + 96] = (short) (64 + itemIndex * 2);
            if (guard != 0) {
                break;
            }
        }
        // Random start for each floating sprite. y starts anywhere from 0 to 271, so they do not
        // all enter together.
        for (itemIndex = 0; itemIndex < sparkleTable.length; itemIndex++) {
            sparkleTable[itemIndex][0] = (short) (Math.abs(random.nextInt()) % 128);
            sparkleTable[itemIndex][1] = (short) (Math.abs(random.nextInt()) % sparkleColors.length);
            sparkleTable[itemIndex][2] = (short) (Math.abs(random.nextInt()) % 88);
            sparkleTable[itemIndex][3] = (short) (Math.abs(random.nextInt()) % 272);
            sparkleTable[itemIndex][4] = (short) (Math.abs(random.nextInt()) % 3 + 1);
            sparkleOrder[itemIndex] = (short) itemIndex;
            if (guard != 0) {
                break;
            }
        }
        // strings stays null if /z cannot be read.
        try {
            strings = loadStrings("/z");
        } catch (Exception exception) {
        }
        HighScoreStore.loadSettings();
        HighScoreStore.loadScores();
        // Runs while loading is still true, so it also loads the splash image shown until run()
        // has finished loading sprites.
        setState(STATE_TITLE);
        // From here the game thread runs the loop; all state changes after this happen on it or in
        // event callbacks.
        new Thread(this).start();
    }

    String[] loadStrings(String resourceName) throws Exception {
        int guard = SoundManager.abortFlag;
        // Format: a big-endian int count followed by that many strings in DataInputStream.readUTF
        // format.
        DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resourceName));
        int stringCount = inputStream.readInt();
        String[] items = new String[stringCount];
        for (int j = 0; j < stringCount; j++) {
            items[j] = inputStream.readUTF();
            if (guard != 0) {
                break;
            }
        }
        inputStream.close();
        inputStream = null;
        System.gc();
        return items;
    }

    // run-length decoding: a byte with the high bit set adds to the repeat count of the next plain byte
    byte[] readCompressed(DataInputStream inputStream) throws Exception {
        int guard = SoundManager.abortFlag;
        // Input is a short byte count, then the packed bytes. Each byte with bit 7 set adds its
        // low 7 bits to the run length. The next byte without bit 7 is written that many times, or
        // once if no count came before it. Example: 0x83 0x05 writes 5, 5, 5; 0x81 0x82 0x07
        // writes three 7s. Literal values are therefore 0-127.
        int length = inputStream.readShort();
        byte[] packed = new byte[length];
        inputStream.readFully(packed);
        // Fixed size matching markerData, 1500 tiles times five positions = 7500. Bytes not
        // written stay 0, meaning no sprite.
        byte[] output = new byte[7500];
        int repeatCount = 0;
        int outIndex = 0;
        for (int inIndex = 0; inIndex < packed.length; ) {
            byte b = packed[inIndex++];
            if ((b & 128) != 0) {
                repeatCount += b & 127;
                if (guard != 0) {
                    break;
                }
            }
            else {
                if (repeatCount <= 0) {
                    repeatCount = 1;
                }
                while (repeatCount > 0) {
                    output[outIndex++] = b;
                    repeatCount--;
                    if (guard != 0) {
                        break;
                    }
                }
                repeatCount = 0;
            }
        }
        packed = null;
        return output;
    }

    void loadLevel(String resourceName) throws Exception {
        int guard = SoundManager.abortFlag;
        // The old level arrays are released and collected before the new ones are allocated, so
        // the two are never held together.
        trackData = null;
        markerData = null;
        System.gc();
        try {
            Thread.sleep(250L);
        } catch (Exception exception) {
        }
        System.gc();
        // Level resource layout, read in this order: three backdrop layers; a short length plus
        // the raw two-bit track; the run-length markers; then 3 x 9 obstacle images for tileImages
        // rows 5-7.
        DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resourceName));
        backgroundImage = readImage(inputStream, true);
        hillImage = readImage(inputStream, true);
        skyImage = readImage(inputStream, true);
        int length = inputStream.readShort();
        // At least 1500 / 4 = 375 bytes are needed for readTile to cover the whole lap.
        trackData = new byte[length];
        inputStream.readFully(trackData);
        markerData = readCompressed(inputStream);

        for (int i = 0; i < 3; i++) {
            if (guard != 0) {
                break;
            }
            for (int j = 0; j < 9; j++) {
                tileImages[i + 5][j] = readImage(inputStream, true);
                if (guard != 0) {
                    break;
                }
            }
        }
        inputStream.close();
        inputStream = null;
        System.gc();
        try {
            Thread.sleep(5L);
        } catch (Exception exception) {
        }
    }

    void shuffleIcons() {
        int guard = SoundManager.abortFlag;
        byte[] values = new byte[5];
        int itemIndex = 0;
        for (itemIndex = 0; itemIndex < 5; itemIndex++) {
            values[itemIndex] = (byte) itemIndex;
            if (guard != 0) {
                break;
            }
        }
        for (itemIndex = 0; itemIndex < 5; itemIndex++) {
            if (guard != 0) {
                break;
            }
            // Picks a random slot and steps forward to the next unused one, marking used slots -1,
            // so each of 0-4 lands in iconOrder exactly once. Example: it draws 2, then 2 again,
            // which is taken, so it takes 3.
            int j = Math.abs(random.nextInt()) % 5;
            while (values[j] == -1) {
                j = (j + 1) % 5;
                if (guard != 0) {
                    break;
                }
            }
            iconOrder[itemIndex] = values[j];
            values[j] = -1;
        }
        // The collection sequence starts again from its first icon.
        iconIndex = 0;
    }

    void setState(int newState) {
        int guard = SoundManager.abortFlag;
        // Music 5 restarts when the title is entered from any screen except options, scores or
        // instructions.
        boolean musicChanged = newState == STATE_TITLE && state != STATE_OPTIONS && state != STATE_SCORES && state != STATE_INSTRUCTIONS;
        // Clearing the flags stops a key held during the switch from acting on the new screen.
        keyFlags = 0;
        state = newState;
        // tickCounter keeps counting into the options and title screens, so their animations carry
        // on without a jump.
        if (newState != STATE_OPTIONS && newState != STATE_TITLE) {
            tickCounter = 0;
        }
        messageTimer = 0;
        message = null;
        switch (state) {
            case STATE_TITLE:
                // Level data is dropped and the title logos are read from /m. The third image, the
                // splash, is read only while loading is true.
                backgroundImage = null;
                trackData = null;
                markerData = null;
                System.gc();
                try {
                    DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/m"));
                    logoImage1 = readImage(inputStream, true);
                    logoImage2 = readImage(inputStream, true);
                    if (loading) {
                        backgroundImage = readImage(inputStream, true);
                    }
                    inputStream.close();
                    inputStream = null;
                } catch (Exception exception) {
                }
                menuIndex = 0;
                break;
            case STATE_STAGE_SELECT:
            case STATE_SCORES:
                // Stage select and scores both open on stage 0 with its /s0 picture.
                stage = 0;
                try {
                    DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/s0"));
                    backgroundImage = readImage(inputStream, false);
                    inputStream.close();
                } catch (Exception exception) {
                }
                break;
            case STATE_OPTIONS:
                menuIndex = 0;
                break;
            case STATE_PAUSED:
                // Turns the absolute deadline into remaining milliseconds. run() adds the current
                // time back on resume, so time spent paused is not counted.
                deadline -= System.currentTimeMillis();
                break;
            case STATE_START: {
                // Resets all race state. It then draws one LOADING frame synchronously by
                // switching state around repaint()/serviceRepaints(), because the level load that
                // follows blocks the game thread.
                distance = 0;
                lateral = 0;
                speed = 0;
                score = 0;
                roadEvent = 0;
                lastHitMarker = -1;
                crashTimer = 0;
                scoreLeft = -200;
                scoreRight = 200;
                for (int i = 0; i < bumps.length; i++) {
                    bumps[i] = 0;
                    if (guard != 0) {
                        break;
                    }
                }
                checkpoint = 0;
                steer = 0;
                bumpDelay = 0;
                bumpGap = 0;
                bumpDir = 0;
                bumpLength = 0;
                bumpProgress = 0;
                carriedMillis = 0;
                shuffleIcons();
                state = STATE_LOADING;
                repaint();
                serviceRepaints();
                state = STATE_START;
                try {
                    loadLevel("/l" + stage);
                } catch (Exception exception) {
                    System.out.println(exception.toString());
                }

                // When stage < 3 and HighScoreStore.isLocked(stage + 1) is true, the
                // STATE_LEVEL_INTRO message stays up for 4.2 s while this thread sleeps.
                if (stage < 3 && HighScoreStore.isLocked(stage + 1)) {
                    state = STATE_LEVEL_INTRO;
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(4200L);
                    } catch (Exception exception) {
                    }
                    System.gc();
                    state = STATE_START;
                }
                // Provisional value; drawRoad sets the real deadline when the countdown ends.
                deadline = System.currentTimeMillis() + MAX_TIME;
                break;
            }
            case STATE_NAME_ENTRY: {
                // Level data is freed before the name form appears. The form's command comes back
                // through commandAction while state is still STATE_NAME_ENTRY.
                backgroundImage = null;
                trackData = null;
                markerData = null;
                System.gc();
                Form form = HighScoreStore.createEntryForm("", strings[STR_NAME_TITLE], strings[STR_OK]);
                form.setCommandListener(this);
                Display.getDisplay(GameMidlet.instance).setCurrent(form);
                break;
            }
            case STATE_INSTRUCTIONS: {
                // Shows the first string of /zz in a form. Its Back command returns to the title
                // through commandAction.
                Form form = new Form(strings[STR_HELP]);
                form.addCommand(new Command(strings[STR_BACK], Command.OK, 1));
                form.setCommandListener(this);
                try {
                    form.append(loadStrings("/zz")[0]);
                } catch (Exception exception) {
                }
                Display.getDisplay(GameMidlet.instance).setCurrent(form);
                break;
            }
        }
        if (musicChanged) {
            SoundManager.play(5, true);
        }
    }

    // two bits per track position
    int readTile(int trackIndex) {
        // Four tiles per byte, lowest bits first: tile 5 is bits 2-3 of byte 1. One lap length is
        // added or removed once, so indices from -1500 to 2999 wrap; callers stay in that range,
        // the largest being (distance >> 7) + 14.
        if (trackIndex >= MAX_DIST) {
            trackIndex -= MAX_DIST;
            if (SoundManager.abortFlag == 0) {
                return trackData[trackIndex / 4] >> trackIndex % 4 * 2 & 0x3;
            }
        }
        if (trackIndex < 0) {
            trackIndex += MAX_DIST;
        }
        return trackData[trackIndex / 4] >> trackIndex % 4 * 2 & 0x3;
    }

    void setFlag(int key, boolean pressed) {
        // Sets or clears every bit of key, so releasing a diagonal key clears both of its
        // directions.
        if (pressed) {
            keyFlags |= key;
            if (SoundManager.abortFlag == 0) {
                return;
            }
        }
        keyFlags &= ~key;
    }

    void handleKey(int keyCode, boolean isPress) {
        // Soft keys and number keys are matched by raw code first, with keypad 1, 3, 7 and 9
        // setting two directions. Other keys fall back to getGameAction, and codes without a game
        // action are ignored.
        switch (keyCode) {
            case RIGHT_SOFT_KEY:
                setFlag(KEY_SOFT_RIGHT, isPress);
                return;
            case LEFT_SOFT_KEY:
                setFlag(KEY_SOFT_LEFT, isPress);
                return;
            case KEY_NUM1:
                setFlag(KEY_LEFT | KEY_UP, isPress);
                return;
            case KEY_NUM2:
                setFlag(KEY_UP, isPress);
                return;
            case KEY_NUM3:
                setFlag(KEY_RIGHT | KEY_UP, isPress);
                return;
            case KEY_NUM4:
                setFlag(KEY_LEFT, isPress);
                return;
            case KEY_NUM5:
                setFlag(KEY_FIRE, isPress);
                return;
            case KEY_NUM6:
                setFlag(KEY_RIGHT, isPress);
                return;
            case KEY_NUM7:
                setFlag(KEY_LEFT | KEY_DOWN, isPress);
                return;
            case KEY_NUM8:
                setFlag(KEY_DOWN, isPress);
                return;
            case KEY_NUM9:
                setFlag(KEY_RIGHT | KEY_DOWN, isPress);
                return;
        }

        int key;
        try {
            key = getGameAction(keyCode);
        } catch (Exception exception) {
            key = -1;
        }
        switch (key) {
            case UP:
                setFlag(KEY_UP, isPress);
                return;
            case LEFT:
                setFlag(KEY_LEFT, isPress);
                return;
            case RIGHT:
                setFlag(KEY_RIGHT, isPress);
                return;
            case DOWN:
                setFlag(KEY_DOWN, isPress);
                return;
            case FIRE:
                setFlag(KEY_FIRE, isPress);
                return;
        }
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public void keyRepeated(int keyCode) {
        // Repeats set the same flags as presses, so a held key stays set even after the loop
        // clears it.
        handleKey(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    boolean isFlagSet(int flag) {
        return (keyFlags & flag) != 0;
    }

    void updateBumps() {
        int guard = SoundManager.abortFlag;
        // Curves only advance while the car moves. An idle curve (bumpProgress -1) starts with
        // chance 50 in 2000 per tick, with a ramp of 9-13 steps, a hold of 0-49 steps and a random
        // direction.
        if (speed > 0) {
            if (bumpProgress == -1 && Math.abs(random.nextInt()) % 2000 < 50) {
                bumpLength = (short) (Math.abs(random.nextInt()) % 5 + 9);
                if (random.nextInt() > 1000) {
                    bumpDir = -1;
                    if (guard != 0) {
                        bumpDir = 1;
                    }
                }
                else {
                    bumpDir = 1;
                }
                bumpGap = (short) (Math.abs(random.nextInt()) % 50);
                bumpProgress = 0;
                // Steps come every (68 - speed) / 4 ticks: every tick at top speed, every 12 ticks
                // at speed 20.
                bumpDelay = (short) ((68 - speed) / 4);
            }
            if (bumpProgress != -1) {
                bumpDelay--;
                if (bumpDelay <= 0) {
                    // While ramping in, step p adds 3 * p * bumpDir to the p nearest entries. The
                    // ramp-out steps subtract the same amounts, 1 to bumpLength - 1, so after a
                    // curve bumps returns to its earlier values.
                    if (bumpProgress < bumpLength) {
                        for (int k = 0; k < bumpProgress; k++) {
                            if (13 - k >= 0) {
                                bumps[15 - k] += bumpProgress * bumpDir * 3;
                            }
                            if (guard != 0) {
                                break;
                            }
                        }
                    }
                    if (bumpProgress > bumpLength + bumpGap) {
                        for (int j = 0; j < bumpProgress - bumpLength - bumpGap; j++) {
                            if (13 - j >= 0) {
                                bumps[15 - j] += -(bumpProgress - bumpLength - bumpGap) * bumpDir * 3;
                            }
                            if (guard != 0) {
                                break;
                            }
                        }
                    }
                    bumpDelay = (short) ((68 - speed) / 4);
                    // The backdrop moves by the current curve strength (ramping up, held at
                    // bumpLength, ramping down) / 2 * bumpDir / 4, against bumpDir. Example:
                    // during a hold at bumpLength 12, 12 / 2 = 6 and 6 / 4 = 1 pixel per step.
                    backdropOffset -= ((bumpProgress < bumpLength) ? bumpProgress : ((bumpProgress < bumpLength + bumpGap) ? bumpLength : (bumpLength - (bumpProgress - bumpLength - bumpGap)))) / 2 * bumpDir / 4;
                    if (backdropOffset < -WRAP_W) {
                        backdropOffset += WRAP_W;
                    }
                    if (backdropOffset > WRAP_W) {
                        backdropOffset -= WRAP_W;
                    }
                    bumpProgress++;
                    // A curve lasts 2 * bumpLength + bumpGap steps before going idle.
                    if (bumpProgress >= bumpLength * 2 + bumpGap) {
                        bumpProgress = -1;
                    }
                }
            }
        }
    }

    void drawNumber(Graphics g, int value, int x, int y, int width) {
        int guard = SoundManager.abortFlag;
        // Negative values print as zero, and numbers are left-padded with zeros to width digits.
        if (value < 0) {
            value = 0;
        }
        String numStr = String.valueOf(value);
        while (numStr.length() < width) {
            numStr = "0" + numStr;
            if (guard != 0) {
                break;
            }
        }
        for (int k = 0; k < numStr.length(); k++) {
            if (guard != 0) {
                return;
            }
            if (numStr.charAt(k) >= '0' && numStr.charAt(k) <= '9') {
                // digitImage is a column of 7 x 12 digit cells. Clipping to one cell and shifting
                // the image up by digit * 12 shows that digit; for example, 7 is drawn at y - 84.
                g.setClip(x, y, DIGIT_W, FRAME_H / 4);
                g.drawImage(digitImage, x, y - (numStr.charAt(k) - '0') * FRAME_H / 4, Graphics.LEFT | Graphics.TOP);
            }
            x += DIGIT_W;
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    void drawGrid(Graphics g, int gridIndex, int secondIndex, int cellSize) {
        int guard = SoundManager.abortFlag;
        // Draws one or two 5 x 5 block glyphs from gridMasks, centred on screen. When secondIndex
        // is not -1, a second glyph sits six cells to the right, making the area 11 cells wide.
        int width = cellSize * (secondIndex != -1 ? 11 : 5);
        int height = cellSize * 5;
        int startX = (SCREEN_W - width) / 2;
        int startY = (SCREEN_H - height) / 2;
        final byte[][] gridMasks = {{14, 3, 6, 3, 14}, {14, 3, 6, 12, 15}, {6, 6, 6, 6, 6}, {7, 12, 13, 13, 14}, {6, 13, 13, 13, 6}};
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // Bit 4 - col of a row mask selects column col. Each set cell gets a black shadow
                // offset by a quarter cell, then a yellow square on top.
                if ((gridMasks[gridIndex][row] & (1 << (4 - col))) != 0) {
                    g.setColor(0x000000);
                    g.fillRect(startX + col * cellSize + cellSize / 4, startY + row * cellSize + cellSize / 4, cellSize, cellSize);
                    g.setColor(0xffff00);
                    g.fillRect(startX + col * cellSize, startY + row * cellSize, cellSize, cellSize);
                }
                if (secondIndex != -1 && (gridMasks[secondIndex][row] & (1 << (4 - col))) != 0) {
                    g.setColor(0x000000);
                    g.fillRect(startX + col * cellSize + cellSize / 4 + 6 * cellSize, startY + row * cellSize + cellSize / 4, cellSize, cellSize);
                    g.setColor(0xffff00);
                    g.fillRect(startX + col * cellSize + 6 * cellSize, startY + row * cellSize, cellSize, cellSize);
                }
                if (guard != 0) {
                    GameMidlet.flowToggle = !GameMidlet.flowToggle;
                    return;
                }
            }
        }
    }

    /**
     * Fills the trapezoid between a far edge (left x1, y1, width w1) and a near edge (left x2, y2,
     * width w2) with roadColor. It draws shoulder stripes shoulder1 and shoulder2 wide along both
     * slanted sides.
     */
    void fillRoadSlice(Graphics g, DirectGraphics dg, int x1, int y1, int w1, int x2, int y2, int w2, int shoulder1, int shoulder2, int roadColor, int stripeColor) {
        int guard = SoundManager.abortFlag;
        int roadLeft;
        int leftTipX;
        int leftTipY;
        // The rectangle runs from the inner of the two left edges to the inner of the two right
        // edges. A triangle then fills each slanted gap out to the wider edge, stopping at that
        // edge's shoulder.
        if (x1 > x2) {
            roadLeft = x1;
            leftTipX = x2 + shoulder2;
            leftTipY = y2;
        }
        else {
            roadLeft = x2;
            leftTipX = x1 + shoulder1;
            leftTipY = y1;
        }
        int roadRight;
        int rightTipX;
        int rightTipY;
        if (x1 + w1 < x2 + w2) {
            roadRight = x1 + w1;
            rightTipX = x2 + w2 - shoulder2;
            rightTipY = y2;
        }
        else {
            roadRight = x2 + w2;
            rightTipX = x1 + w1 - shoulder1;
            rightTipY = y1;
        }
        g.setColor(roadColor);
        g.fillRect(roadLeft, y1, roadRight - roadLeft + 1, y2 - y1 + 1);
        dg.fillTriangle(roadLeft, y1, roadLeft, y2, leftTipX, leftTipY, roadColor);
        // Each stripe is a quadrilateral drawn as two triangles, painted after the road fill on
        // its side so it stays visible.
        dg.fillTriangle(x1, y1, x1 + shoulder1, y1, x2, y2, stripeColor);
        dg.fillTriangle(x1 + shoulder1, y1, x2 + shoulder2, y2, x2, y2, stripeColor);
        dg.fillTriangle(roadRight, y1, roadRight, y2, rightTipX, rightTipY, roadColor);
        dg.fillTriangle(x1 + w1 - shoulder1, y1, x1 + w1, y1, x2 + w2, y2, stripeColor);
        dg.fillTriangle(x1 + w1 - shoulder1, y1, x2 + w2 - shoulder2, y2, x2 + w2, y2, stripeColor);
        if (GameMidlet.flowToggle) {
            guard++;
            SoundManager.abortFlag = guard;
        }
    }

    private void drawRoadSegment(Graphics g, DirectGraphics dg, int x1, int y1, int w1, int x2, int y2, int w2, int trackIndex, int colorIndex, int segmentIndex) {
        int guard = SoundManager.abortFlag;
        // Rows whose near edge lies above the far edge are skipped.
        if (y2 < y1) {
            return;
        }
        // x1 and x2 arrive as road centres; each case below turns them into left edges after any
        // narrowing.
        int tile = readTile(trackIndex);
        int groundColor = 0;
        int roadColor = 0;
        int stripeColor = 0;
        int fullW1 = w1;
        int fullW2 = w2;
        // On a checkpoint tile the colour index moves from 0/1 to 2/3, picking the later entries
        // of the stage colours.
        if (trackIndex % LEG_LENGTH == 0) {
            colorIndex += 2;
        }
        switch (tile) {
            case TILE_ROAD:
                x1 -= w1 / 2;
                x2 -= w2 / 2;
                groundColor = groundColors[stage][colorIndex % 2];
                roadColor = trackColors[stage][colorIndex];
                stripeColor = roadStripeColors[colorIndex];
                break;
            case TILE_TUNNEL:
                // Narrow section at one third width. groundColor stays 0, so the sides are black.
                w1 /= 3;
                w2 /= 3;
                x1 -= w1 / 2;
                x2 -= w2 / 2;
                roadColor = trackColors[stage][colorIndex + 2];
                stripeColor = roadStripeColors[colorIndex + 2];
                break;
            case TILE_BRIDGE:
                // Also one third width, but with the stage's waterColors beside it.
                w1 /= 3;
                w2 /= 3;
                x1 -= w1 / 2;
                x2 -= w2 / 2;
                roadColor = trackColors[stage][colorIndex];
                stripeColor = roadStripeColors[colorIndex];
                groundColor = waterColors[stage];
                break;
            case TILE_SPLIT:
                // Full width on waterColors; it is drawn below as two outer lanes.
                x1 -= w1 / 2;
                x2 -= w2 / 2;
                roadColor = trackColors[stage][colorIndex];
                groundColor = waterColors[stage];
                stripeColor = roadStripeColors[colorIndex];
                break;
        }
        // Rows that start below the screen draw nothing.
        if (y1 >= SCREEN_H) {
            return;
        }
        g.setColor(groundColor);
        g.fillRect(0, y1, SCREEN_W, y2 - y1 + 1);
        switch (tile) {
            case TILE_ROAD:
            case TILE_TUNNEL:
            case TILE_BRIDGE:
                // Shoulders are always 1/20 of the full width, so narrowed roads keep the stripe
                // width of a normal one.
                fillRoadSlice(g, dg, x1, y1, w1, x2, y2, w2, fullW1 / 20, fullW2 / 20, roadColor, stripeColor);
                break;
            case TILE_SPLIT:
                // split road: two narrow lanes at the outer edges
                fillRoadSlice(g, dg, x1, y1, w1 / 3, x2, y2, w2 / 3, fullW1 / 20, fullW2 / 20, roadColor, stripeColor);
                fillRoadSlice(g, dg, x1 + w1 - w1 / 3, y1, w1 / 3, x2 + w2 - w2 / 3, y2, w2 / 3, fullW1 / 20, fullW2 / 20, roadColor, stripeColor);
                break;
        }
        if (trackIndex % LEG_LENGTH == 0) {
            // checkpoint gate with checkered banner
            g.setColor(0x862F1E);
            g.fillRect(x1 - w1 / 16, y1 - w1 / 2, w1 / 16, w1 / 2);
            g.fillRect(x1 + w1, y1 - w1 / 2, w1 / 16, w1 / 2);
            // Banner of four blocks, u1 = w1 / 4 + 1 wide, in two rows u2 = w1 / 10 high,
            // alternating black and white through i % 2 * 0xffffff. The last block takes whatever
            // width remains. The posts are w1 / 16 wide and w1 / 2 tall.
            int u1 = w1 / 4 + 1, u2 = w1 / 10;
            int bannerY = y1 - w1 / 2;
            for (int i = 0; i < 4; i++) {
                g.setColor(i % 2 * 0xffffff);
                if (i < 3) {
                    g.fillRect(x1 + u1 * i, bannerY, u1, u2);
                }
                else {
                    g.fillRect(x1 + u1 * i, bannerY, w1 - u1 * i, u2);
                }
                g.setColor((i + 1) % 2 * 0xffffff);
                if (i < 3) {
                    g.fillRect(x1 + u1 * i, bannerY + u2, u1, u2);
                }
                else {
                    g.fillRect(x1 + u1 * i, bannerY + u2, w1 - u1 * i, u2);
                }
                if (guard != 0) {
                    break;
                }
            }
        }
    }

    boolean hitTest(int spriteIndex, int spriteX, int spriteY, boolean precise) {
        // In precise mode only sprites whose base is at y 148 or lower on screen count.
        if (precise && spriteY < 148) {
            return false;
        }
        int otherLeft;
        int otherRight;
        switch (spriteIndex) {
            // Type 5 collides only over a 12-pixel strip around its centre; all other types use
            // their full width. Widths always come from band 0, whatever band was drawn.
            case 5:
                otherLeft = spriteX + tileImages[spriteIndex][0].getWidth() / 2 - 6;
                otherRight = spriteX + tileImages[spriteIndex][0].getWidth() / 2 + 6;
                if (SoundManager.abortFlag != 0) {
                    otherLeft = spriteX;
                    otherRight = spriteX + tileImages[spriteIndex][0].getWidth();
                }
                break;
            default:
                otherLeft = spriteX;
                otherRight = spriteX + tileImages[spriteIndex][0].getWidth();
                break;
        }
        // Overlap with the car span 63-111: true if either sprite edge falls inside it, or either
        // end of the span falls inside the sprite. Example: a sprite from x 100 to 120 overlaps,
        // because 100 lies in 63..110.
        return (otherLeft >= HIT_LEFT && otherLeft < HIT_RIGHT) || (otherRight >= HIT_LEFT && otherRight < HIT_RIGHT) || (HIT_LEFT >= otherLeft && HIT_LEFT <= otherRight) || (HIT_RIGHT >= otherLeft && HIT_RIGHT <= otherRight);
    }

    private void drawRoad(Graphics g) {
        int guard = SoundManager.abortFlag;
        // drawDistance is the start of the tile 14 tiles past the car's, in distance units;
        // baseTile is that tile, the farthest one drawn.
        int drawDistance = (distance >> 7) + 14 << 7;
        int baseTile = (distance >> 7) + 14;
        if (baseTile >= MAX_DIST) {
            baseTile -= MAX_DIST;
        }
        else if (baseTile < 0) {
            baseTile += MAX_DIST;
        }
        // segmentTable depth of row 0: 14 * 128 - 1 minus the car's progress within its tile, so
        // 1664-1791. Each nearer row is 128 less, reaching 0-127 at row 13.
        int distanceOffset = drawDistance - distance - 1;
        // Colour parity follows the tile index, so the road bands stay attached to the track as it
        // moves.
        int colorOffset = baseTile % 2;
        int firstDark = -1, firstLight = -1;
        int edgeBaseRow = 0;
        int tileIndex = baseTile;
        int i;
        // First pass: projects every row and finds firstDark and firstLight, the farthest and
        // nearest rows whose tile is TILE_TUNNEL.
        for (i = 0; i < MAX_SEGMENTS + 1; i++) {
            // Example: lateral 24 at row 0 with scale 46 gives 24 * 46 >> 8 = 4, so the road
            // centre sits at 92 before the curve shift.
            projectionTable[i][0] = (lateral * segmentTable[distanceOffset][0] >> 8) + MID_X + bumps[13 - i] / (i + 4);
            projectionTable[i][1] = segmentTable[distanceOffset][1];
            projectionTable[i][2] = segmentTable[distanceOffset][2];
            if (readTile(tileIndex) == TILE_TUNNEL) {
                if (firstDark == -1) {
                    firstDark = i;
                }
                else {
                    firstLight = i;
                }
            }
            distanceOffset -= 128;
            tileIndex--;
            if (tileIndex < 0) {
                tileIndex += MAX_DIST;
            }
            if (guard != 0) {
                break;
            }
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Backdrop layers at y 0, 30 and 65, all shifted by backdropOffset; the extra copies cover
        // the strip that the shift leaves empty.
        g.drawImage(backgroundImage, backdropOffset, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(hillImage, backdropOffset, 30, Graphics.LEFT | Graphics.TOP);
        g.drawImage(skyImage, backdropOffset, 65, Graphics.LEFT | Graphics.TOP);
        if (backdropOffset < 0) {
            g.drawImage(backgroundImage, backdropOffset + WRAP_W - 1, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(hillImage, backdropOffset + WRAP_W - 1, 30, Graphics.LEFT | Graphics.TOP);
            g.drawImage(skyImage, backdropOffset + WRAP_W - 1, 65, Graphics.LEFT | Graphics.TOP);
        }
        else if (backdropOffset > 0) {
            g.drawImage(backgroundImage, backdropOffset - WRAP_W, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(hillImage, backdropOffset - WRAP_W, 30, Graphics.LEFT | Graphics.TOP);
            g.drawImage(skyImage, backdropOffset - WRAP_W, 65, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xff0000);
        g.fillRect(backdropOffset + WRAP_W - 1, 40, 1, 1);
        // A single TILE_TUNNEL row counts as both ends. firstLight then moves one row nearer,
        // unless it is already the last row.
        if (firstDark != -1 && firstLight == -1) {
            firstLight = firstDark;
        }
        if (firstLight != -1 && firstLight < MAX_SEGMENTS) {
            firstLight++;
        }
        // Distance from the car to row i in distance units; it shrinks by 128 per row.
        int spriteDepth = drawDistance - distance;
        // Second pass, far to near, so nearer slices and sprites cover farther ones.
        for (i = 0; i < MAX_SEGMENTS; i++) {
            if (i == firstDark) {
                // tunnel entrance
                g.setColor(0x000000);
                // Fills black from this row down to the firstLight row. It then frames the opening
                // one row nearer: walls left of centre - w/6 and right of centre + w/6, and a
                // lintel w/10 thick whose top is w * 4/9 above the road. edgeBaseRow keeps that
                // top for the nearer end, and if the section reaches the last row everything above
                // goes black.
                g.fillRect(0, projectionTable[i][1], SCREEN_W, projectionTable[firstLight][1] - projectionTable[firstDark][1] + 1);
                int openingRow = firstDark + 1;
                if (openingRow > MAX_SEGMENTS) {
                    openingRow = MAX_SEGMENTS;
                }
                g.fillRect(0, projectionTable[openingRow][1] - projectionTable[openingRow][2] * 4 / 9, projectionTable[openingRow][0] - projectionTable[openingRow][2] / 6, projectionTable[openingRow][2] * 4 / 9);
                g.fillRect(projectionTable[openingRow][0] + projectionTable[openingRow][2] / 6, projectionTable[openingRow][1] - projectionTable[openingRow][2] * 4 / 9, SCREEN_W, projectionTable[openingRow][2] * 4 / 9);
                g.fillRect(0, projectionTable[openingRow][1] - projectionTable[openingRow][2] * 4 / 9, SCREEN_W, projectionTable[openingRow][2] / 10);
                edgeBaseRow = projectionTable[openingRow][1] - projectionTable[openingRow][2] * 4 / 9;
                if (firstLight == MAX_SEGMENTS) {
                    g.fillRect(0, 0, SCREEN_W, edgeBaseRow + 1);
                }
            }
            else if (i == firstLight) {
                // tunnel exit
                // Fills black between this end's lintel top and the farther end's, then draws this
                // end's frame in 0xCD8D01.
                int edgeHighRow = projectionTable[firstLight][1] - projectionTable[firstLight][2] * 4 / 9;
                g.setColor(0x000000);
                g.fillRect(0, edgeHighRow, SCREEN_W, edgeBaseRow - edgeHighRow + 1);
                g.setColor(0xCD8D01);
                g.fillRect(0, projectionTable[firstLight][1] - projectionTable[firstLight][2] * 4 / 9, projectionTable[firstLight][0] - projectionTable[firstLight][2] / 6, projectionTable[firstLight][2] * 4 / 9);
                g.fillRect(projectionTable[firstLight][0] + projectionTable[firstLight][2] / 6, projectionTable[firstLight][1] - projectionTable[firstLight][2] * 4 / 9, SCREEN_W, projectionTable[firstLight][2] * 4 / 9);
                g.fillRect(0, projectionTable[firstLight][1] - projectionTable[firstLight][2] * 4 / 9, SCREEN_W, projectionTable[firstLight][2] / 10);
            }
            drawRoadSegment(g, dg, projectionTable[i][0], projectionTable[i][1], projectionTable[i][2], projectionTable[i + 1][0], projectionTable[i + 1][1], projectionTable[i + 1][2], baseTile, colorOffset, i);
            // Rows less than 200 units ahead draw no sprites, so those sprites cannot collide
            // either.
            if (spriteDepth > 200) {
                int spritePtr = baseTile * 5;
                // Size band clamp(11 - i, 0, 8): band 8 for the far rows, band 0 from row 11
                // onward.
                int lowBand = 11 - i;
                if (lowBand < 0) {
                    lowBand = 0;
                }
                if (lowBand > 8) {
                    lowBand = 8;
                }
                for (int j = 0; j < 5; j++) {
                    int spriteIndex = markerData[spritePtr] - 1;
                    if (spriteIndex >= 0) {
                        // Five positions across the road at 0, 1/4, 1/2, 3/4 and the full width
                        // from its left edge, centred on the sprite's width; the sprite stands on
                        // the row's y.
                        int spriteX = projectionTable[i][0] - projectionTable[i][2] / 2 + projectionTable[i][2] / 4 * j - tileImages[spriteIndex][lowBand].getWidth() / 2;
                        int spriteY = projectionTable[i][1];
                        g.drawImage(tileImages[spriteIndex][lowBand], spriteX, spriteY - tileImages[spriteIndex][lowBand].getHeight(), Graphics.LEFT | Graphics.TOP);
                        // A collision needs play state, a sprite other than the last one hit, and
                        // either a precise hit at band 0 or a coarse hit once the row will be less
                        // than 256 units ahead after this tick's travel.
                        if (lastHitMarker != spritePtr && state == STATE_PLAY && (lowBand == 0 && hitTest(spriteIndex, spriteX, spriteY, true) || spriteDepth - speed < 256 && hitTest(spriteIndex, spriteX, spriteY, false))) {
                            // Types 0-4 are collectable icons. The expected one scores 50 and
                            // advances iconIndex, and completing all five scores 1000 more and
                            // draws a new order. Any other icon scores 25.
                            if (spriteIndex < 5) {
                                if (spriteIndex == iconOrder[iconIndex]) {
                                    score += 50;
                                    iconIndex++;
                                    SoundManager.play(1, false);
                                    if (iconIndex == 5) {
                                        message = "+1000";
                                        messageTimer = 0;
                                        score += 1000;
                                        iconIndex = 0;
                                        shuffleIcons();
                                        if (guard != 0) {
                                            score += 25;
                                            SoundManager.play(0, false);
                                        }
                                    }
                                }
                                else {
                                    score += 25;
                                    SoundManager.play(0, false);
                                }
                            }
                            // Types 5 and up are obstacles; they start a 24-tick crash unless one
                            // is already running.
                            if (spriteIndex > 4 && crashTimer == 0) {
                                crashTimer = 24;
                                SoundManager.play(2, false);
                            }
                            lastHitMarker = spritePtr;
                        }
                    }
                    spritePtr++;
                    if (guard != 0) {
                        break;
                    }
                }
            }
            // Next row: flip the colour parity and step the tile back towards the car, with
            // wraparound.
            colorOffset = colorOffset + 1 & 1;
            baseTile--;
            if (baseTile < 0) {
                baseTile += MAX_DIST;
            }
            spriteDepth -= 128;
            if (guard != 0) {
                break;
            }
        }
        if (roadEvent == 0) {
            if (crashTimer == 0) {
                g.setClip(CAR_X, CAR_Y, SPRITE_W, FRAME_H);
                // carImage is a column of 48-pixel frames, and the row is steer * 2 + frame / 2.
                // frame runs 0-3, one step per tick, so the picture toggles every two ticks.
                // Example: steer 2, frame 3 gives row 5, drawn 240 pixels up.
                g.drawImage(carImage, CAR_X, CAR_Y - (steer * 2 + frame / 2) * FRAME_H, Graphics.LEFT | Graphics.TOP);
            }
            else {
                g.setClip(CAR_X, CAR_Y, SPRITE_W, FRAME_H);
                // The crash strip cycles four frames by crashTimer % 4.
                g.drawImage(crashImage, CAR_X, CAR_Y - crashTimer % 4 * FRAME_H, Graphics.LEFT | Graphics.TOP);
            }
            if (state != STATE_START) {
                frame = (short) ((frame + 1) & 0x3);
            }
            for (int u = 0; u < 5; u++) {
                // the next icon to collect blinks
                if (u != iconIndex || tickCounter % 8 < 4) {
                    g.setClip(2 + u * 11, 2, 10, 12);
                    // iconImage holds the five icons side by side, 10 pixels apart; slot u shows
                    // icon iconOrder[u].
                    g.drawImage(iconImage, 2 + u * 11 - iconOrder[u] * 10, 2, Graphics.LEFT | Graphics.TOP);
                }
                if (guard != 0) {
                    break;
                }
            }
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            if (state == STATE_PLAY) {
                if (message != null) {
                    // The message is visible on two of every four frames and is cleared after 17
                    // frames.
                    if (messageTimer % 4 < 2) {
                        int messageX = (SCREEN_W - largeFont.stringWidth(message)) / 2;
                        int messageY = 90;
                        g.setFont(largeFont);
                        g.setColor(0);
                        g.drawString(message, messageX + 1, messageY + 1, Graphics.LEFT | Graphics.TOP);
                        g.setColor(0xffffff);
                        g.drawString(message, messageX, messageY, Graphics.LEFT | Graphics.TOP);
                    }
                    messageTimer++;
                    if (messageTimer > 16) {
                        message = null;
                    }
                }
            }
            else if (state == STATE_TIME_UP || state == STATE_FINISHED) {
                String text = strings[state == STATE_TIME_UP ? STR_TIME_UP : STR_FINISHED];
                int textX = (SCREEN_W - largeFont.stringWidth(text)) / 2;
                int textY = 95;
                g.setFont(largeFont);
                g.setColor(0);
                g.drawString(text, textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xffffff);
                g.drawString(text, textX, textY, Graphics.LEFT | Graphics.TOP);
            }
        }
        else {
            if (roadEvent == 1) {
                g.setClip(CAR_X, CAR_Y, SPRITE_W, FRAME_H);
                // Event 1 reuses the crash strip, cycling by eventTick.
                g.drawImage(crashImage, CAR_X, CAR_Y - eventTick % 4 * FRAME_H, Graphics.LEFT | Graphics.TOP);
            }
            else if (roadEvent == 2 || roadEvent == 3) {
                // car sinks, with bubbles above it
                g.setClip(CAR_X, CAR_Y + eventTick, SPRITE_W, FRAME_H - eventTick);
                g.drawImage(carImage, CAR_X, CAR_Y + eventTick, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                g.setColor(0xffffff);
                for (int u = 0; u < 4; u++) {
                    g.drawArc(CAR_X + Math.abs(random.nextInt()) % SPRITE_W, CAR_Y + eventTick - 16 + Math.abs(random.nextInt()) % 16, 3, 3, 0, 360);
                    if (guard != 0) {
                        break;
                    }
                }
            }
            eventTick++;
            // After 33 frames the car restarts stopped in the middle of the road, or, after event
            // 3, on the lane (±92) on its own side.
            if (eventTick > 32) {
                if (roadEvent != 3) {
                    lateral = 0;
                }
                else if (lateral < 0) {
                    lateral = -92;
                }
                else {
                    lateral = 92;
                }
                speed = 0;
                crashTimer = 0;
                roadEvent = 0;
            }
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        // The speed bar shows 6 pixels per 5 speed, up to 72 pixels; speed 30 shows 36.
        g.setClip(102, 17, Math.min(speed / 5, 12) * 6, 10);
        g.drawImage(speedBar, 102, 17, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        // One icon per checkpoint reached, at most three.
        for (int k = 0; k < Math.min(checkpoint, 3); k++) {
            g.drawImage(lifeIcon, 115 + k * 16, 2, Graphics.LEFT | Graphics.TOP);
            if (guard != 0) {
                break;
            }
        }
        drawNumber(g, score, 11, 16, 5);
        g.drawImage(timerIcon, 72, 3, Graphics.LEFT | Graphics.TOP);

        // During the countdown the clock shows a full 75 and after finishing 0. Otherwise it shows
        // whole seconds left, and negatives print as 0.
        int timeLeft = state == STATE_START ? 75 : (int) ((deadline - System.currentTimeMillis()) / 1000);
        if (state == STATE_FINISHED) {
            timeLeft = 0;
        }
        drawNumber(g, timeLeft, 67, 16, 3);
        if (state == STATE_START) {
            if (tickCounter == 0) {
                SoundManager.play(3, false);
            }
            // countdown before the race starts
            switch (tickCounter / 10) {
                // Ticks 0-29 show glyphs 0, 1 and 2 in turn, their cells growing 0-9 px over each
                // ten ticks; ticks 30-39 show glyphs 3 and 4 together. These branches count the
                // tick themselves and return.
                case 0:
                case 1:
                case 2:
                    drawGrid(g, tickCounter / 10, -1, tickCounter % 10);
                    tickCounter++;
                    return;
                case 3:
                    drawGrid(g, 3, 4, tickCounter % 10);
                    tickCounter++;
                    return;
            }
            // At tick 40 play starts. The extra 999 ms makes the first value shown 75999 / 1000 =
            // 75.
            state = STATE_PLAY;
            deadline = System.currentTimeMillis() + MAX_TIME + 999;
        }
        tickCounter++;
    }

    void drawBackground(Graphics g, boolean showLogos) {
        int guard = SoundManager.abortFlag;
        int[] checkerColors = {0xA8A8A8, 0xDEDEDE};
        // The 32-pixel checkerboard shifts one pixel up and left per frame and repeats every 32
        // frames; 7 x 8 squares cover the screen at any offset.
        int offset = 32 - tickCounter % 32;
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 8; row++) {
                // (row * 7 + column) % 2 alternates the same way as row + column, because 7 is
                // odd.
                g.setColor(checkerColors[(row * 7 + column) % 2]);
                g.fillRect(column * 32 - offset, row * 32 - offset, 32, 32);
                if (guard != 0) {
                    break;
                }
            }
            if (guard != 0) {
                break;
            }
        }
        // sort back to front by depth
        boolean swapped;
        do {
            swapped = false;
            // Exchange passes repeat until a pass swaps nothing, leaving sprites ordered by
            // falling phase.
            for (int i = 0; i < sparkleOrder.length - 1; i++) {
                for (int j = i + 1; j < sparkleOrder.length; j++) {
                    if (sparkleTable[sparkleOrder[i]][0] < sparkleTable[sparkleOrder[j]][0]) {
                        short temp = sparkleOrder[i];
                        sparkleOrder[i] = sparkleOrder[j];
                        sparkleOrder[j] = temp;
                        swapped = true;
                    }
                }
                if (guard != 0) {
                    break;
                }
            }
        } while (swapped);
        boolean drawn = false;
        for (int k = 0; k < sparkleTable.length; k++) {
            short idx = sparkleOrder[k];
            // x swings around the screen centre 88 by up to the sprite's radius, following
            // sineTable at its phase.
            int centerX = (sineTable[sparkleTable[idx][0]] * sparkleTable[idx][2] >> 8) + MID_X;
            short centerY = sparkleTable[idx][3];
            // The logos are drawn once, just before the first sprite with phase below 64. Those
            // large front-phase sprites cover the logos, while the smaller ones drawn earlier lie
            // behind them.
            if (showLogos && !drawn && sparkleTable[idx][0] < 64) {
                g.drawImage(logoImage1, 9, 24, Graphics.LEFT | Graphics.TOP);
                g.drawImage(logoImage2, 9, 72, Graphics.LEFT | Graphics.TOP);
                drawn = true;
            }
            // Diameter 32 * factor / 256: 16-32 px for phases 0-63 and 8-16 px for phases 64-127.
            int size = 32 * sizeTable[sparkleTable[idx][0]] >> 8;
            g.drawLine(centerX, centerY + size, centerX, centerY + size / 4);
            // The phase advances after the size is taken, so this frame uses the old phase.
            sparkleTable[idx][0] = (short) ((sparkleTable[idx][0] + sparkleTable[idx][4]) % 128);
            g.setColor(sparkleColors[sparkleTable[idx][1]]);
            g.fillArc(centerX - size / 2, centerY - size / 2, size, size, 0, 360);
            g.setColor(0xffffff);
            g.fillArc(centerX - size / 2 + size / 4, centerY - size / 2 + size / 4, size / 5, size / 5, 0, 360);

            // Rises 3 pixels per frame. Once it is more than 32 pixels above the top, it is
            // re-randomised below the bottom edge at y 208-271.
            sparkleTable[idx][3] -= 3;
            if (sparkleTable[idx][3] < -32) {
                sparkleTable[idx][0] = (short) (Math.abs(random.nextInt()) % 128);
                sparkleTable[idx][1] = (short) (Math.abs(random.nextInt()) % sparkleColors.length);
                sparkleTable[idx][2] = (short) (Math.abs(random.nextInt()) % 88);
                sparkleTable[idx][3] = (short) (SCREEN_H + Math.abs(random.nextInt()) % 64);
                sparkleTable[idx][4] = (short) (Math.abs(random.nextInt()) % 3 + 1);
            }
            if (guard != 0) {
                break;
            }
        }
        // If every sprite is in the back phase, the logos go on top of all of them.
        if (showLogos && !drawn) {
            g.drawImage(logoImage1, 9, 24, Graphics.LEFT | Graphics.TOP);
            g.drawImage(logoImage2, 9, 72, Graphics.LEFT | Graphics.TOP);
        }
    }

    void drawSoftKeys(Graphics g, String leftText, String rightText) {
        // Labels sit in black boxes 15 pixels tall along the bottom edge, left- and right-aligned;
        // a null text draws nothing on that side.
        g.setFont(mainFont);
        int softKeyWidth;
        if (leftText != null) {
            softKeyWidth = mainFont.stringWidth(leftText);
            g.setColor(0);
            g.fillRect(0, 193, softKeyWidth + 1, 15);
            g.setColor(0xffffff);
            g.drawString(leftText, 1, 194, Graphics.LEFT | Graphics.TOP);
        }
        if (rightText != null) {
            g.setColor(0);
            softKeyWidth = mainFont.stringWidth(rightText);
            g.fillRect(SCREEN_W - softKeyWidth - 1, 193, softKeyWidth + 1, 15);
            g.setColor(0xffffff);
            g.drawString(rightText, SCREEN_W - softKeyWidth, 194, Graphics.LEFT | Graphics.TOP);
        }
    }

    void drawOptions(Graphics g) {
        drawBackground(g, false);
        // A single sound toggle, [x] or [ ] plus STR_SOUND, centred over the animated background
        // and highlighted while menuIndex is 0.
        int leftPad = mainFont.stringWidth("[x] ");
        int optionWidth = mainFont.stringWidth(strings[STR_SOUND]);
        int startX = (SCREEN_W - optionWidth - leftPad) / 2;
        int rowY = 94;
        g.setFont(mainFont);
        if (menuIndex == 0) {
            g.setColor(0);
            g.fillRect(startX - 4, rowY - 2, optionWidth + leftPad + 8, 17);
            g.setColor(0xffffff);
            if (SoundManager.abortFlag != 0) {
                g.setColor(0);
            }
        }
        else {
            g.setColor(0);
        }
        g.drawString("[" + (SoundManager.settings[0] == SoundManager.STATE_OFF ? " " : "x") + "]", startX, rowY, Graphics.LEFT | Graphics.TOP);
        g.drawString(strings[STR_SOUND], startX + leftPad, rowY, Graphics.LEFT | Graphics.TOP);
        // The options screen shows only OK on the right. The pause screen shows STR_SOFT_LEFT,
        // which run() treats as resume, and STR_MENU, which returns to the title.
        drawSoftKeys(g, state == STATE_OPTIONS ? null : strings[STR_SOFT_LEFT], state == STATE_OPTIONS ? strings[STR_OK] : strings[STR_MENU]);
        tickCounter++;
    }

    void drawMessage(Graphics g) {
        int guard = SoundManager.abortFlag;
        String template = strings[STR_INTRO];
        // STR_INTRO must contain a '%', which is replaced by HighScoreStore.unlockScores[stage].
        int placeholderIndex = template.indexOf('%');
        String message = template.substring(0, placeholderIndex) + HighScoreStore.unlockScores[stage] + template.substring(placeholderIndex + 1, template.length());
        String[] segments = new String[5];
        int itemCount = 0;
        int lineStart = 0;
        int k = 0;
        int w = 168;
        int lastBreak = 0;
        // word wrap to the box width, also breaking at '\n'
        while (lineStart < message.length() && k < message.length()) {
            // k scans to the next space or newline. If the text since lineStart would exceed 168
            // px, the line ends at the previous break; otherwise this break is remembered.
            while (k < message.length()) {
                if (message.charAt(k) == ' ' || message.charAt(k) == '\n') {
                    break;
                }
                k++;
                if (guard != 0) {
                    break;
                }
            }
            if (mainFont.stringWidth(message.substring(lineStart, k)) > w) {
                segments[itemCount++] = message.substring(lineStart, lastBreak).trim();
                lineStart = lastBreak + 1;
                k = lineStart;
            }
            else {
                lastBreak = k;
                k++;
            }
            // A remembered newline always ends the line there.
            if (lastBreak < message.length() && message.charAt(lastBreak) == '\n') {
                segments[itemCount++] = message.substring(lineStart, lastBreak).trim();
                lineStart = lastBreak + 1;
                k = lineStart;
            }
            if (guard != 0) {
                break;
            }
        }
        // Whatever follows the last break becomes the final line. segments holds at most five
        // lines.
        if (k > lineStart && lineStart < message.length()) {
            segments[itemCount++] = message.substring(lineStart, message.length()).trim();
        }
        System.gc();
        // The box is 13 px per line plus 4, centred vertically and spanning x 4-172; each line is
        // centred horizontally.
        int height = itemCount * 13 + 4;
        int top = (SCREEN_H - height) / 2;
        g.setColor(0);
        g.fillRect(4, top, 168, height);
        g.setColor(0xffffff);
        g.setFont(mainFont);
        for (int j = 0; j < itemCount; j++) {
            g.drawString(segments[j], (SCREEN_W - mainFont.stringWidth(segments[j])) / 2, top + 2 + j * 13, Graphics.LEFT | Graphics.TOP);
            if (guard != 0) {
                break;
            }
        }
        System.gc();
    }

    protected void paint(Graphics g) {
        // Dispatches on state. Name entry and instructions draw nothing here, because a Form is on
        // screen then.
        switch (state) {
            case STATE_PLAY:
            case STATE_TIME_UP:
            case STATE_START:
            case STATE_FINISHED:
                drawRoad(g);
                return;
            case STATE_TITLE:
                drawTitle(g);
                g.setColor(0xffffff);
                g.setFont(mainFont);
                return;
            case STATE_STAGE_SELECT:
                try {
                    drawStageSelect(g);
                } catch (Exception exception) {
                }
                return;
            case STATE_OPTIONS:
            case STATE_PAUSED:
                drawOptions(g);
                return;
            case STATE_LOADING: {
                // Drawn synchronously by setState(STATE_START) just before the level load blocks
                // the thread.
                String text = strings[STR_LOADING];
                g.setFont(largeFont);
                int x = (SCREEN_W - largeFont.stringWidth(text)) / 2;
                int y = 95;
                g.setColor(0);
                g.fillRect(0, y - 1, SCREEN_W, 20);
                g.setColor(0xffffff);
                g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
                return;
            }
            case STATE_SCORES:
                drawScores(g);
                return;
            case STATE_LEVEL_INTRO:
                drawMessage(g);
                return;
            default:
                return;
        }
    }

    void drawTitle(Graphics g) {
        int guard = SoundManager.abortFlag;
        // Until run() finishes loading, only the splash image centred on white is shown.
        if (loading) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, SCREEN_W, SCREEN_H);
            g.drawImage(backgroundImage, (SCREEN_W - backgroundImage.getWidth()) / 2, (SCREEN_H - backgroundImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            return;
        }
        drawBackground(g, true);
        g.setColor(0);
        g.fillRect(0, 158, SCREEN_W, 21);
        g.setFont(largeFont);
        String string = " ";
        // One to four spaces on each side, growing every four frames, make the arrows pulse while
        // their colour dims from 255 to 111 in steps of 48. The label is then redrawn in plain
        // yellow at the same centred position.
        for (int i = 0; i < (tickCounter / 4) % 4; i++) {
            string = string + " ";
            if (guard != 0) {
                break;
            }
        }
        String menuLabel = "<" + string + strings[menuIndex] + string + ">";
        int menuX = (SCREEN_W - largeFont.stringWidth(menuLabel)) / 2;
        g.setColor(255 - tickCounter / 4 % 4 * 48, 255 - tickCounter / 4 % 4 * 48, 0);
        g.drawString(menuLabel, menuX, 160, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffff00);
        String itemLabel = strings[menuIndex];
        g.drawString(itemLabel, (SCREEN_W - largeFont.stringWidth(itemLabel)) / 2, 160, Graphics.LEFT | Graphics.TOP);
        tickCounter++;
    }

    void drawStageSelect(Graphics g) {
        int guard = SoundManager.abortFlag;
        DirectUtils.getDirectGraphics(g);
        // Stage select screen: the stage's picture at the bottom, menuColors[stage] above it and
        // the stage name between arrows.
        g.drawImage(backgroundImage, 0, SCREEN_H - backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.setColor(menuColors[stage]);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H - backgroundImage.getHeight() + 1);

        String stageLabel = "<  " + strings[STR_LEVEL_NAMES + stage] + "  >";
        int labelX = (SCREEN_W - mainFont.stringWidth(stageLabel)) / 2;
        g.setFont(mainFont);
        g.setColor(0);
        g.drawString(stageLabel, labelX + 1, 21, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFC209);
        g.drawString(stageLabel, labelX, 20, Graphics.LEFT | Graphics.TOP);
        // For the first four frames after entering or changing stage, 8 x 8 white squares shrink
        // from 32 to 8 px, and nothing else is drawn.
        if (tickCounter < 4) {
            // shrinking squares transition
            g.setColor(0xffffff);
            int squareSize = 32 - tickCounter * 8;
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    g.fillRect(x * 32 + 16 - squareSize / 2, y * 32 + 16 - squareSize / 2, squareSize, squareSize);
                    if (guard != 0) {
                        break;
                    }
                }
                if (guard != 0) {
                    return;
                }
            }
            tickCounter++;
            return;
        }
        // When HighScoreStore.isLocked(stage) is true, run() will not start this stage and the
        // STR_LOCKED banner shows.
        if (HighScoreStore.isLocked(stage)) {
            String message = strings[STR_LOCKED];
            g.setFont(largeFont);
            int messageX = (SCREEN_W - largeFont.stringWidth(message)) / 2;
            int messageY = 95;
            g.setColor(0);
            g.fillRect(0, messageY - 1, SCREEN_W, 20);
            g.setColor(0xffffff);
            g.drawString(message, messageX, messageY, Graphics.LEFT | Graphics.TOP);
        }
        tickCounter++;
    }

    void drawScores(Graphics g) {
        int guard = SoundManager.abortFlag;
        DirectUtils.getDirectGraphics(g);
        g.drawImage(backgroundImage, 0, SCREEN_H - backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.setColor(menuColors[stage]);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H - backgroundImage.getHeight());
        g.setFont(mainFont);
        // Five rows 21 px apart. Each is drawn first in black one pixel right and down as a
        // shadow, then in a yellow that darkens by 34 per rank. Scores are zero-padded to five
        // digits and right-aligned at x 162.
        for (int i = 0; i < 5; i++) {
            g.setColor(0);
            g.drawString(String.valueOf(i + 1), 15, 48 + i * 21 + 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(HighScoreStore.names[stage][i], 31, 48 + i * 21 + 1, Graphics.LEFT | Graphics.TOP);

            String scoreStr = String.valueOf(HighScoreStore.scores[stage][i]);
            while (scoreStr.length() < 5) {
                scoreStr = "0" + scoreStr;
                if (guard != 0) {
                    break;
                }
            }
            g.drawString(scoreStr, 162 - mainFont.stringWidth(scoreStr) + 1, 48 + i * 21 + 1, Graphics.LEFT | Graphics.TOP);

            g.setColor(255 - i * 34, 255 - i * 34, 0);
            g.drawString(String.valueOf(i + 1), 14, 48 + i * 21, Graphics.LEFT | Graphics.TOP);
            g.drawString(HighScoreStore.names[stage][i], 30, 48 + i * 21, Graphics.LEFT | Graphics.TOP);
            g.drawString(scoreStr, 162 - mainFont.stringWidth(scoreStr), 48 + i * 21, Graphics.LEFT | Graphics.TOP);

            if (guard != 0) {
                break;
            }
        }
        g.setColor(0);
        g.setFont(largeFont);
        String text = "<    " + strings[STR_LEVEL_NAMES + stage] + "    >";
        g.drawString(text, (SCREEN_W - largeFont.stringWidth(text)) / 2 + 1, 11, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFF9999);
        g.drawString(text, (SCREEN_W - largeFont.stringWidth(text)) / 2, 10, Graphics.LEFT | Graphics.TOP);

        drawSoftKeys(g, strings[STR_SOFT_LEFT], strings[STR_BACK]);
    }

    public void run() {
        int guard = SoundManager.abortFlag;
        // The first frame shows the splash while the sprite set loads.
        repaint();
        serviceRepaints();
        try {
            // /q holds, in order: car, digits, icons, speed bar, timer icon, life icon, crash
            // strip, spareImage, then 5 x 9 icon sprites for tileImages rows 0-4. A failed read
            // leaves the rest null.
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/q"));

            carImage = readImage(inputStream, true);
            digitImage = readImage(inputStream, true);
            iconImage = readImage(inputStream, true);
            speedBar = readImage(inputStream, true);
            timerIcon = readImage(inputStream, true);
            lifeIcon = readImage(inputStream, true);
            crashImage = readImage(inputStream, true);
            spareImage = readImage(inputStream, true);
            for (int i = 0; i < 5; i++) {
                if (guard != 0) {
                    break;
                }
                for (int j = 0; j < 9; j++) {
                    tileImages[i][j] = readImage(inputStream, true);
                    if (guard != 0) {
                        break;
                    }
                }
            }
        } catch (Exception exception) {
        }
        // Clearing loading switches the title screen to the menu, and the splash is released.
        loading = false;
        backgroundImage = null;
        while (true) {
            long startTime = System.currentTimeMillis();
            Thread.yield();
            // Called every tick in every state, but it changes nothing while speed is 0.
            updateBumps();
            // A race the host hid is paused here, between ticks, so its clock is not changed
            // while a tick reads it.
            if (pausePending) {
                pausePending = false;
                if (state == STATE_PLAY) {
                    setState(STATE_PAUSED);
                }
            }
            short previousStage;
            switch (state) {
                case STATE_PLAY:
                    // During a roadEvent animation all movement is skipped; drawRoad plays the
                    // animation and ends it.
                    if (roadEvent != 0) {
                        break;
                    }
                    if (crashTimer == 0) {
                        // Up and down change speed by 4 per tick, clamped to 0-68. Left adds 24 to
                        // lateral and right subtracts 24; pressing both leaves lateral unchanged
                        // with steer 1.
                        if (isFlagSet(KEY_UP)) {
                            speed += 4;
                        }
                        else if (isFlagSet(KEY_DOWN)) {
                            speed -= 4;
                        }
                        steer = 0;
                        if (isFlagSet(KEY_LEFT)) {
                            lateral += 24;
                            steer = 2;
                        }
                        if (isFlagSet(KEY_RIGHT)) {
                            lateral -= 24;
                            steer = 1;
                        }
                        if (speed > 68) {
                            speed = 68;
                        }
                        if (speed < 0) {
                            speed = 0;
                        }
                    }
                    else {
                        // During a crash the car brakes by 4 per tick, and once stopped it still
                        // creeps forward 4 units per tick.
                        speed -= 4;
                        crashTimer--;
                        if (speed < 0) {
                            speed = 0;
                        }
                        if (crashTimer < 0) {
                            crashTimer = 0;
                        }
                        if (speed == 0) {
                            distance += 4;
                        }
                    }
                    // The tile three past the car's is the one drawn at row 11, the car's screen
                    // row, so it decides the limits and the falls.
                    switch (readTile((distance >> 7) + 3)) {
                        case TILE_ROAD:
                            // Full road: lateral is limited to ±142.
                            if (lateral < -142) {
                                lateral = -142;
                            }
                            else if (lateral > 142) {
                                lateral = 142;
                            }
                            break;
                        case TILE_TUNNEL:
                            // Entering a narrow section from a full tile while moving and outside
                            // ±48 crashes (event 1); otherwise lateral is held within ±48.
                            if (speed > 0 && (lateral < -48 || lateral > 48) && readTile((distance >> 7) + 2) == TILE_ROAD) {
                                if (roadEvent != 0) {
                                    break;
                                }
                                roadEvent = 1;
                                speed = 0;
                                eventTick = 0;
                                SoundManager.play(2, false);
                                break;
                            }
                            if (lateral < -48) {
                                lateral = -48;
                            }
                            else if (lateral > 48) {
                                lateral = 48;
                            }
                            break;
                        case TILE_BRIDGE:
                            // Leaving the ±48 road while the tile at (distance + 330) >> 7 is also
                            // TILE_BRIDGE starts event 2. lateral is first pushed out to at least
                            // ±80, so the sinking car is drawn off the road.
                            if (lateral >= -48 && lateral <= 48 || readTile(distance + 330 >> 7) != TILE_BRIDGE || roadEvent != 0) {
                                break;
                            }
                            if (lateral < 0 && lateral > -80) {
                                lateral = -80;
                            }
                            else if (lateral > 0 && lateral < 80) {
                                lateral = 80;
                            }
                            roadEvent = 2;
                            speed = 0;
                            eventTick = 0;
                            SoundManager.play(2, false);
                            break;
                        case TILE_SPLIT:
                            // Split road: the car must be on a lane, 40 to 150 from the centre on
                            // either side. In the middle gap or beyond 150 it falls (event 3).
                            if ((lateral <= -40 || lateral >= 40) && lateral >= -150 && lateral <= 150 || readTile(distance + 330 >> 7) != TILE_SPLIT || roadEvent != 0) {
                                break;
                            }
                            roadEvent = 3;
                            speed = 0;
                            eventTick = 0;
                            SoundManager.play(2, false);
                            break;
                    }
                    distance += speed;
                    // The leg number (distance >> 7) / 500 + 1 is 1-3 within a lap, and 4 once
                    // distance reaches 192000 before wrapping.
                    if ((distance >> 7) / LEG_LENGTH + 1 != checkpoint) {
                        // At the start checkpoint is 0 and simply becomes 1. At later legs, each
                        // whole second left, minus carriedMillis, scores 100. The
                        // deadline gains MAX_TIME - carriedMillis, and the time that was left
                        // becomes the new carriedMillis. Example: 20 s left with nothing carried
                        // gives +2000 and carries 20000 ms.
                        if (checkpoint != 0) {
                            checkpoint++;
                            int bonus = (int) ((deadline - System.currentTimeMillis() - carriedMillis) / 1000);
                            long remaining = deadline - System.currentTimeMillis();
                            deadline += MAX_TIME - carriedMillis;
                            carriedMillis = remaining;
                            if (bonus > 0) {
                                score += bonus * 100;
                                message = "+" + bonus * 100;
                                messageTimer = 0;
                            }
                            SoundManager.play(4, false);
                        }
                        else {
                            checkpoint++;
                        }
                        // Passing leg 3 means a full lap has been driven.
                        if (checkpoint > 3) {
                            setState(STATE_FINISHED);
                        }
                    }
                    else if (System.currentTimeMillis() > deadline) {
                        setState(STATE_TIME_UP);
                    }
                    if (isFlagSet(KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) {
                        setState(STATE_PAUSED);
                    }
                    break;
                case STATE_TITLE:
                    // keyFlags is cleared after each move, so a held key moves the menu only once.
                    if (isFlagSet(KEY_RIGHT | KEY_UP)) {
                        keyFlags = 0;
                        menuIndex = (menuIndex + 1) % 5;
                    }
                    else if (isFlagSet(KEY_LEFT | KEY_DOWN)) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 4;
                        }
                        keyFlags = 0;
                    }
                    else if (isFlagSet(KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) {
                        // 0 stage select, 1 options, 2 scores, 3 instructions form, 4 exit.
                        switch (menuIndex) {
                            case 0:
                                setState(STATE_STAGE_SELECT);
                                break;
                            case 1:
                                setState(STATE_OPTIONS);
                                break;
                            case 2:
                                setState(STATE_SCORES);
                                break;
                            case 3:
                                setState(STATE_INSTRUCTIONS);
                                if (guard != 0) {
                                    GameMidlet.exitGame();
                                    return;
                                }
                                break;
                            case 4:
                                GameMidlet.exitGame();
                                return;
                        }
                    }
                    break;
                case STATE_STAGE_SELECT:
                    // Cycles through the four stages; fire on a locked stage only clears the keys.
                    previousStage = stage;
                    if (isFlagSet(KEY_RIGHT | KEY_UP)) {
                        stage = (short) ((stage + 1) % 4);
                        keyFlags = 0;
                    }
                    if (isFlagSet(KEY_LEFT | KEY_DOWN)) {
                        stage--;
                        keyFlags = 0;
                        if (stage < 0) {
                            stage = 3;
                        }
                    }
                    if (isFlagSet(KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) {
                        if (!HighScoreStore.isLocked(stage)) {
                            setState(STATE_START);
                            if (guard != 0) {
                                keyFlags = 0;
                            }
                        }
                        else {
                            keyFlags = 0;
                        }
                    }
                    // A stage change reloads that stage's picture and restarts the square
                    // transition.
                    if (previousStage != stage) {
                        try {
                            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/s" + stage));
                            backgroundImage = readImage(inputStream, false);
                            inputStream.close();
                        } catch (Exception exception) {
                        }
                        tickCounter = 0;
                    }
                    break;
                case STATE_TIME_UP:
                    // Time up: the car coasts to a stop, and after 30 frames the title returns.
                    distance += speed;
                    speed -= 4;
                    if (speed < 0) {
                        speed = 0;
                    }
                    if (tickCounter > 30) {
                        setState(STATE_TITLE);
                    }
                    break;
                case STATE_OPTIONS:
                case STATE_PAUSED:
                    if (isFlagSet(KEY_FIRE)) {
                        // Fire toggles settings[menuIndex] between 0 and 1. On the options screen,
                        // entry 0 also starts or stops music 5 at once.
                        SoundManager.settings[menuIndex] = (byte) ((SoundManager.settings[menuIndex] + 1) % 2);
                        if (menuIndex == 0 && state == STATE_OPTIONS) {
                            if (SoundManager.settings[0] == SoundManager.STATE_ON) {
                                SoundManager.play(5, true);
                                if (guard != 0) {
                                    SoundManager.stop(5);
                                }
                            }
                            else {
                                SoundManager.stop(5);
                            }
                        }
                        keyFlags = 0;
                    }
                    if (state == STATE_OPTIONS) {
                        if (isFlagSet(KEY_SOFT_RIGHT)) {
                            HighScoreStore.saveSettings();
                            setState(STATE_TITLE);
                            // Set after setState, which zeroes it, so the title menu comes back on
                            // the options entry.
                            menuIndex = 1;
                        }
                    }
                    else if (isFlagSet(KEY_SOFT_RIGHT)) {
                        // From the pause screen the right soft key abandons the race.
                        setState(STATE_TITLE);
                        HighScoreStore.saveSettings();
                    }
                    else if (isFlagSet(KEY_SOFT_LEFT)) {
                        // Resume sets state directly rather than through setState, so tickCounter
                        // and the race are kept. Adding the current time turns the stored
                        // remaining milliseconds back into a deadline.
                        state = STATE_PLAY;
                        keyFlags = 0;
                        deadline += System.currentTimeMillis();
                    }
                    break;
                case STATE_FINISHED:
                    distance += speed;
                    speed -= 4;
                    if (speed < 0) {
                        speed = 0;
                    }
                    // After 30 frames of coasting, a score with a rank (not -1) goes to name
                    // entry.
                    if (tickCounter > 30) {
                        editIndex = HighScoreStore.getRank(score, stage);
                        if (editIndex != -1) {
                            setState(STATE_NAME_ENTRY);
                        }
                        else {
                            setState(STATE_TITLE);
                        }
                    }
                    break;
                case STATE_SCORES:
                    previousStage = stage;
                    // The left soft key also steps forward here; the right soft key returns to the
                    // title.
                    if (isFlagSet(KEY_SOFT_LEFT | KEY_UP | KEY_RIGHT)) {
                        stage = (short) ((stage + 1) % 4);
                        keyFlags = 0;
                    }
                    if (isFlagSet(KEY_LEFT | KEY_DOWN)) {
                        stage--;
                        keyFlags = 0;
                        if (stage < 0) {
                            stage = 3;
                        }
                    }
                    if (isFlagSet(KEY_SOFT_RIGHT)) {
                        setState(STATE_TITLE);
                    }
                    if (previousStage != stage) {
                        try {
                            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/s" + stage));
                            backgroundImage = HighScoreStore.readImage(inputStream, false);
                            inputStream.close();
                        } catch (Exception exception) {
                        }
                        tickCounter = 0;
                    }
                    break;
            }
            // Wrapping after the checkpoint test lets that test see 192000 and finish the race
            // first.
            if (distance >= 192000) {
                distance -= 192000;
            }
            // No painting while the canvas is hidden.
            if (repaintEnabled) {
                repaint();
                serviceRepaints();
            }
            // about 22 frames per second
            long sleepTime = 45 - (System.currentTimeMillis() - startTime);
            // A frame slower than 45 ms skips the sleep and does not catch up.
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception exception) {
                }
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        switch (state) {
            case STATE_NAME_ENTRY:
                // An empty name shows an error alert, then returns to the same form.
                if (((TextField) ((Form) d).get(0)).getString().length() == 0) {
                    Display.getDisplay(GameMidlet.instance).setCurrent(new Alert("", strings[STR_EMPTY_NAME], null, AlertType.ERROR), d);
                    return;
                }
                // The score is stored as a short at the rank getRank gave, and the table is saved.
                // The canvas comes back on the scores screen of the stage just raced.
                HighScoreStore.scores[stage][editIndex] = (short) score;
                HighScoreStore.names[stage][editIndex] = ((TextField) ((Form) d).get(0)).getString();
                HighScoreStore.saveScores();
                try {
                    DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/s" + stage));
                    backgroundImage = HighScoreStore.readImage(inputStream, false);
                    inputStream.close();
                } catch (Exception exception) {
                }
                state = STATE_SCORES;
                SoundManager.play(5, true);
                Display.getDisplay(GameMidlet.instance).setCurrent(this);
                tickCounter = 0;
                if (SoundManager.abortFlag == 0) {
                    return;
                }
            case STATE_INSTRUCTIONS:
                // Set directly, so the title keeps menuIndex on the instructions entry and does
                // not reload its logos.
                state = STATE_TITLE;
                Display.getDisplay(GameMidlet.instance).setCurrent(this);
                break;
            default:
                return;
        }
    }

    public void hideNotify() {
        // A hidden canvas stops repainting, and a race in progress is paused by the game thread
        // so its clock stops.
        repaintEnabled = false;
        if (state == STATE_PLAY) {
            pausePending = true;
        }
    }

    public void showNotify() {
        repaintEnabled = true;
    }

    public static Image readImage(DataInputStream inputStream, boolean sizeDefined) throws Exception {
        // Sized entries carry a short length prefix. Otherwise a fixed 4096-byte buffer is filled
        // from the stream until it ends and decoded whole.
        byte[] buffer = new byte[sizeDefined ? inputStream.readShort() : 4096];
        int filled = 0;
        int count;
        while (filled < buffer.length && (count = inputStream.read(buffer, filled, buffer.length - filled)) > 0) {
            filled += count;
        }
        return Image.createImage(buffer, 0, buffer.length);
    }
}
