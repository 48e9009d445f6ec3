/*
 * Runs a tile-linking game on a fixed 240 x 320 MIDP canvas. A thread calls update and then
 * repaint no more often than every 100 ms, and both dispatch on the state and subState fields to
 * one update method and one draw method per screen. Key and touch handlers only write codes into
 * the static keyStates array; the update methods read it, and updateKeys ages it at the end of
 * each frame. Two equal tiles are removed when findPath links them on a bordered grid with at most
 * two bends, and slideTiles then shifts the rest according to the stage's slideMode. Item counts
 * and a decimal unlock mask persist in a single record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Screens are chosen by state. State 100 is play, and its phase is subState: -2 loading, -1 level
 * select, 0 playing, 2 won, 3 failed, 4 waiting, 100 bomb. Screens that open the shop or a message
 * screen record where to go back in buyReturnState or messageReturnState.
 */
public class GameCanvas extends Canvas implements Runnable, PositionTable {
    /**
     * Static because randomInt is static; drawWarning draws from it too.
     */
    private static Random random = new Random();
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public Vector effects = new Vector();
    public int errorCount = 0;
    private static int smallFontHeight;
    private static int normalFontHeight;
    private static int largeFontHeight;
    private Image splashImage;
    private int splashTicks = 0;
    private int bannerWidth = 66;
    private int bannerHeight = 152;
    private int bannerOffset = 300;
    /**
     * updateHelp turns the chosen index i into helpState (i + 1) % 4, so the last entry gives 0
     * and also sends the player back to the main menu.
     */
    private String[] helpItems = new String[] {"游戏规则", "操作说明", "关于游戏", "返　　回"};
    /**
     * Index 0 is the heading. drawSettings shows index 2 while music is on and index 1 while it is
     * off, both at the same place under the hand.
     */
    private String[] musicItems = new String[] {"【音乐设置】", "开", "关"};
    /**
     * drawBuy reads entries buyIndex * 2 and buyIndex * 2 + 1 as the two text lines under the item
     * list, so item 3 reads the last two entries.
     */
    private String[] purchaseItems = new String[] {
        "购买5个需支付","2元且送1关","购买5个需支付","2元且送1关",
        "购买5个需支付","2元且送1关","购买5个需支付","2元且送1关"};
    private String[] galleryHintLines = new String[] {"完成新的关卡才能","获得新的女孩写真!","触摸屏幕任意地方返回"};
    /**
     * Tiles still on the board. startLevel sets it to 56 (8 rows of 7), each removed pair takes
     * off 2, and 0 or less means the level is won.
     */
    public int tilesLeft;
    /**
     * The column and the row split, in bordered indices, for the half and quadrant slides.
     */
    public int splitCol = 3;
    public int splitRow = 4;
    public int markColor = 0xff0000;
    /**
     * A PathDrawer leaves animQueue once its step exceeds this value, and only then is board
     * copied from boardWithBorder.
     */
    public int animFrames = 3;
    public int unusedGridW = 13;
    public int unusedGridH = 13;
    /**
     * PathDrawer objects. drawGame animates only the head, so queued paths play one after another.
     */
    public Vector animQueue = new Vector();
    /**
     * Explosion objects. All active ones are drawn every frame, and each is dropped once it turns
     * inactive.
     */
    public Vector effectQueue = new Vector();
    /**
     * Scratch list that shuffleBoard refills with the faces still on the board before redealing
     * them.
     */
    public Vector tileBag = new Vector();
    public int unusedInt = 0;
    /**
     * Set by startLevel from levelNumber and read by slideTiles after each removal. 0 leaves the
     * gaps where they are.
     */
    public int slideMode = 0;
    /**
     * Stage number 1..30. Three stages share one picture, so currentLevel = (levelNumber - 1) / 3.
     */
    public int levelNumber = 1;
    /**
     * Copies of mapOffsetX and mapOffsetY set by initMap. Cursor and explosion positions are
     * computed from them.
     */
    public int mapX;
    public int mapY;
    /**
     * Cursor cell in unbordered coordinates, column 0..6 and row 0..7. updateGame wraps it at the
     * edges.
     */
    public int cursorCol;
    public int cursorRow;
    public int score;
    /**
     * Frames played in this level. updateGame adds one per frame except in bomb mode, the level
     * fails once elapsed exceeds totalTime, and the extra-time item subtracts 500.
     */
    public int elapsed;
    /**
     * Item counts, saved with unlockMask. updateLevelSelect raises any count that is 0 to 1 before
     * a level starts, and the unlock purchase raises each to at least 2.
     */
    public int bombCount = 2;
    public int shuffleCount = 2;
    public int unusedCount = 0;
    public int hintCount = 2;
    public int extraTimeCount = 2;
    public int spareA = 2;
    public int spareB = 2;
    /**
     * Frame budget for the current level, reset by startLevel: 1500 for the first picture,
     * otherwise one of the three timeLimit values.
     */
    public int totalTime = 2000;
    public int splashX;
    public int splashY;
    public int popX;
    public int popY;
    public Image tileImage = null;
    /**
     * Faces as drawn, indexed [row][col] with 8 rows of 7, where -1 is an empty cell. It lags
     * behind boardWithBorder until the path animation of a removal has finished.
     */
    public int[][] board = new int[8][7];
    /**
     * The grid that matching, sliding and shuffling change. A ring of -1 cells surrounds the
     * tiles, so [r + 1][c + 1] is board[r][c] and a path can run around the outside of the tiles.
     */
    public int[][] boardWithBorder = new int[10][9];
    /**
     * Scratch copy for findPath, which marks the cells on its current path with -2.
     */
    public int[][] pathBoard = new int[10][9];
    public Image topBarImage = null;
    public Image bottomBarImage = null;
    public Image numberImage = null;
    public Image timeBarImage = null;
    public Image[] explosionImages = new Image[5];
    public Image passImage = null;
    public Image failImage = null;
    public Image unusedImage = null;
    public Image coverImage = null;
    public Image otherBgImage = null;
    private Image nameImage = null;
    private Image mainMenuImage = null;
    private Image leftArrowImage = null;
    private Image rightArrowImage = null;
    public Image[] pieceImages = new Image[3];
    public Image popMenuImage = null;
    public Image handImage = null;
    public Image[] levelImages = new Image[10];
    public Image noHeadImage = null;
    public Image headBgImage = null;
    public Image[] peopleImages = new Image[10];
    public Image[] arrowImages = new Image[2];
    public boolean gameRunning = true;
    /**
     * Steps of the last path found, stored as "N", "S", "E" or "W". findPath appends them while
     * its recursion returns, so the step that reaches the target comes first.
     */
    public Vector pathDirs = new Vector();
    /**
     * How many tiles show each face. startLevel sets 4 for the first four pictures and 2 after
     * that.
     */
    public int copiesPerFace = 4;
    public int facesUsed;
    /**
     * Faces are numbered 0..35, and drawTile takes face n from n * 26 px down tile.png.
     */
    public int faceCount = 36;
    public int frameCount = 0;
    public long frameStart = 0L;
    public long frameTime = 0L;
    /**
     * Offscreen image of the tile area, 182 x 208 px, which is 7 x 8 cells of 26 px. drawBoard
     * paints into it through mapGraphics, and drawGame copies it to the screen at mapOffsetX,
     * mapOffsetY.
     */
    public Image mapImage = null;
    public Graphics mapGraphics = null;
    public int mapWidth;
    public int mapHeight;
    public int mapOffsetX;
    public int mapOffsetY;
    public int bottomBarY;
    /**
     * First tile of a pending pair, in unbordered coordinates; -1 means nothing is selected.
     */
    public int selFirstCol = -1;
    public int selFirstRow = -1;
    public boolean showSelection = false;
    /**
     * Set by updateGame from tryConnect and cleared in the same call, once the removed pair has
     * been counted.
     */
    public boolean matchPending = false;
    /**
     * Each direction's value is also its search rank: findPath tries the direction whose value is
     * 0 first. setDirections reorders them before every search, and because they are static, every
     * instance shares them.
     */
    public static int dirNorth = 0;
    public static int dirSouth = 1;
    public static int dirEast = 2;
    public static int dirWest = 3;
    public static int dirCount = 4;
    /**
     * findPath counts straight segments, and the first step already counts as one, so 3 allows a
     * path with at most two bends.
     */
    public static int maxTurns = 3;
    /**
     * Frames spent on the win or wait screen, compared with inputDelayFrames before input is
     * accepted.
     */
    public int timer = 0;
    public static int inputDelayFrames = 20;
    public int unusedWidth;
    public int unusedHeight;
    public int levelImageWidth;
    public int levelImageHeight;
    public int popWidth;
    public int popHeight;
    public int timeBarWidth;
    public int timeBarHeight;
    public int explosionWidth;
    public int explosionHeight;
    public int digitWidth;
    public int digitHeight;
    public int topBarHeight;
    public int bottomBarHeight;
    /**
     * Set when the bomb key is accepted and cleared when bomb mode ends. While it is set, no
     * second bomb starts and elapsed does not advance.
     */
    public boolean bombActive = false;
    public int fadeStep = 0;
    public int animCounter = 0;
    /**
     * Only the length is read, for wrapping and tap rows; the menu itself is drawn from
     * popmenu.png. updatePauseMenu's cases 0 to 4 give each row its action.
     */
    private String[] pauseMenuItems = new String[] {"回到游戏", "道具商店", "操作说明", "声音开关", "回主菜单"};
    private int menuRow = 0;
    public boolean showBuyDialogFlag = false;
    private int menuFocus = 0;
    private int nameWidth;
    private int nameHeight;
    /**
     * The x at which the title image is centred, set by initMap.
     */
    private int introTarget;
    /**
     * Pixels per frame the title moves while sliding in; it slides out at introSpeed + 2.
     */
    private int introSpeed = 7;
    private int introPos = 0;
    /**
     * 0 means the title is sliding in, 1 that it is sliding out after fire, and 2 that the menu
     * takes input.
     */
    private int introPhase = 0;
    /**
     * Only the length is read, to wrap mainSelection. The labels come from mainmenu.png, one 36 px
     * band per item.
     */
    private String[] mainItems = new String[] {"开始游戏", "画廊模式", "游戏帮助", "游戏设置", "更多游戏", "退出游戏"};
    private Image timeIconImage = null;
    private Image selectImage = null;
    private Image levelBgImage = null;
    /**
     * Picture index 0..9 used as background. Level select sets it, and startLevel recomputes it
     * from levelNumber.
     */
    private int currentLevel = 0;
    private Image soundOnImage = null;
    private Image soundOffImage = null;
    private Image toolsImage = null;
    /**
     * Position in levelIndexes of the picture the gallery shows.
     */
    private int levelIndex = 0;
    private int highestUnlocked = 1;
    private int levelCount = 1;
    // Each decimal digit (from the left) marks whether that level is unlocked.
    public int unlockMask = 1000000000;
    private int helpState = 0;
    private int helpSelection = 0;
    private int hintTimer = 0;
    private boolean musicToggled = false;
    private int hintPhase = 0;
    private int hintMax = 3;
    /**
     * State the shop returns to on the back key: 3 when opened from the pause menu, 100 when
     * opened from play.
     */
    private int buyReturnState = 0;
    private int buyReturnSub = 0;
    private int levelSelection = 0;
    /**
     * Highlighted shop item 0..3, credited by updateBuy in this order: bomb, shuffle, hint, extra
     * time.
     */
    private int buyIndex = 0;
    private String message = "";
    /**
     * State the message screen (13) goes to on the back key.
     */
    private int messageReturnState;
    private int bombPairs = 0;
    /**
     * Passed to drawProgressHints, which only checks that the array is not empty.
     */
    private String[] gameMenuItems = new String[] {
        "1键强力炸弹", "3键重新排列", "*键提示", "#键延长时间"
    };
    public SmsGateway purchase = null;
    private int mainSelection = 0;
    private int pauseSelection = 0;
    /**
     * One entry per logical key: 0 idle, 1 pressed this frame, 2 held, 3 pressed again within four
     * frames of the previous press, -1 released. Indices 0..4 are up, down, left, right and fire;
     * 5 and 6 come from codes 6 and 7 or the bottom-corner taps; 7..13 are the other number keys,
     * star and pound.
     */
    public static byte[] keyStates = new byte[14];
    /**
     * A state queued for the next updateKeys call when a press or release arrives before the
     * previous change has been seen; 0 means nothing is queued.
     */
    public static byte[] keyPending = new byte[14];
    public static boolean keysEnabled = true;
    /**
     * Frames since the last new key press. updateKeys increments it and keyPressed resets it.
     */
    public static int keyHoldFrames;
    /**
     * Index of the most recent new press. Together with keyHoldFrames it detects a quick second
     * press of the same key.
     */
    public static int lastKey = -1;
    public static int prevKey = -1;
    /**
     * While set, keyPressed drops presses that come within 300 ms of lastKeyTime; the first later
     * press clears it.
     */
    public static boolean keyDebounce = false;
    public static long lastKeyTime = 0L;
    public LLK_MIDlet midlet = null;
    private long frameStartMs;
    private long elapsedMs;
    /**
     * Minimum frame period. run sleeps for whatever part of it update and painting did not use.
     */
    private long frameDelayMs = 100L;
    /**
     * Set to 1 by startThread. updateResume only acts once it is 1.
     */
    public int running = 0;
    public Thread currentThread = null;
    /**
     * run loops only while this holds the thread that is running it, so replacing it or setting it
     * to null ends the loop after the current frame.
     */
    public static Thread gameThread = null;
    public boolean musicOn = false;
    public boolean soundOn = false;
    /**
     * Screen selector read by update and paint. It starts at 1, the splash.
     */
    public int state = 1;
    public int subState = 0;
    public int returnState = 0;
    public int returnSubState = 0;
    public GameCanvas self;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set at the start of every paint. The draw helpers use it, so they only work during a paint.
     */
    public static Graphics graphics;
    public int progressWidth = 150;
    public int progressHeight = 10;
    public int progressY = 160;
    public int loadStep = 0;
    public int topBarWidth = 0;
    public int topBarHeightCopy = 0;
    /**
     * Counts frames while the time warning runs. Every fourth frame flashes the top bar, and at 80
     * the warning stops.
     */
    public int flashTimer = 1;
    public boolean warningOn = false;
    public boolean flashOn = false;
    public int scrollOffset = 0;
    public String scrollText = "时间不多，请使用道具";
    public boolean scrollShown = false;
    /**
     * drawWarning compares this character count with pixel positions to decide when the scrolling
     * text has left the screen.
     */
    public int scrollTextLength = scrollText.length();
    public int randomEffect;
    public int timeLimitEasy;
    public int timeLimitMedium;
    public int timeLimitHard;

    /**
     * Fixes the layout to 240 x 320 whatever the real canvas size, loads the splash, the music
     * player and the saved progress, and creates the purchase gateway. startThread must be called
     * afterwards to run the frame loop.
     */
    public GameCanvas(LLK_MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // The layout numbers below assume this size.
        screenWidth = 240;
        screenHeight = 320;
        // Example: 240 * 15 / 17 gives a 211 px wide bar, and 320 * 18 / 22 places it at y 261.
        progressWidth = screenWidth * 15 / 17;
        progressHeight = 10;
        splashImage = loadImage("/HKN.png");
        progressY = screenHeight * 18 / 22;
        self = this;
        midi = new SoundPlayer("/bg.mid", "MIDI");
        // A 220 x 280 text panel centred on the screen, used by the help screens.
        menuPanel = new ScrollTextCanvas(
            (screenWidth - 220) / 2,
            (screenHeight - 280) / 2,
            220, 280, screenWidth, screenHeight);
        // Must run before the unlock checks below, because they read unlockMask.
        loadRecordStore();
        for (int i = 0; i < 10; i++) {
            if (isLevelUnlocked(i + 1)) {
                levelCount++;
            }
        }
        purchase = new SmsGateway(this, Display.getDisplay(this.midlet));
        highestUnlocked = highestUnlockedLevel();
    }

    /**
     * Reads the five ints in the order saveRecord writes them: unlockMask, bombCount, shuffleCount,
     * hintCount, extraTimeCount. An empty store or any read failure keeps the initial field values.
     */
    private void loadRecordStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("LLK", true);
            int numRecords = rs.getNumRecords();
            if (numRecords <= 0) {
                rs.closeRecordStore();
                return;
            }
            // Only record 1 is read. writeRecord recreates the store on every save, so the data is
            // always in that record.
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bais =
                new ByteArrayInputStream(record);
            DataInputStream dis =
                new DataInputStream(bais);
            unlockMask = dis.readInt();
            bombCount = dis.readInt();
            shuffleCount = dis.readInt();
            hintCount = dis.readInt();
            extraTimeCount = dis.readInt();
            dis.close();
            bais = null;
            record = null;
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the frame loop. Setting running to 1 is what updateResume waits for.
     */
    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
        running = 1;
    }

    /**
     * Frame loop. Each pass updates and repaints only while the canvas is shown, then sleeps so
     * that a pass takes at least frameDelayMs.
     */
    public void run() {
        try {
            currentThread = Thread.currentThread();
            while (gameThread == currentThread) {
                frameStartMs = System.currentTimeMillis();
                if (isShown()) {
                    update();
                    try {
                        repaint();
                        // serviceRepaints blocks until paint has run, so the next update never
                        // overlaps a paint that is still drawing.
                        serviceRepaints();
                    } catch (Exception e) {
                    }
                }
                try {
                    elapsedMs = System.currentTimeMillis() - frameStartMs;
                    // A negative difference, such as from a clock change, skips the sleep rather
                    // than sleeping for more than the period.
                    if (elapsedMs >= 0L && elapsedMs < frameDelayMs) {
                        Thread.sleep(frameDelayMs - elapsedMs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The key and tap handlers share this lock, so a press never lands between the state handlers
     * and updateKeys, which would age it before any handler saw it.
     */
    public synchronized void update() {
        // On every screen after the main menu except help, the music is restarted if it is
        // switched on but has stopped.
        if (state > 2 && state != 4 && midi != null && musicOn && !midi.playing) {
            midi.start();
        }
        switch (state) {
        case 0: updateStart(); break;
        case 1: updateSplash(); break;
        case 2:
            if (musicOn) {
                midi.start();
            }
            updateMainMenu();
            break;
        case 3: updatePauseMenu(); break;
        case 4: updateHelp(); break;
        case 5: noopUpdate(); break;
        case 6: updateBuy(); break;
        case 7: updateInstructions(); break;
        case 8: updateGallery(); break;
        case 9: updateSettings(); break;
        case 10: updateGalleryHint(); break;
        case 11: updateUnlockBuy(); break;
        case 13: updateReturn(); break;
        case 14: updateResume(); break;
        case 15: loadPeopleImage(); break;
        case 100:
            switch (subState) {
            case -2: updateLevelImages(); break;
            case -1: updateLevelSelect(); break;
            case 0:
                // hideNotify sets paused, so the board and its clock stand still while the canvas
                // is hidden.
                if (!paused) {
                    updateGame();
                    updateTimer();
                }
                break;
            case 2: updateWin(); break;
            case 3: updateFail(); break;
            case 4: updateWaitKey(); break;
            case 100:
                // Bomb mode: clears one pair every few frames.
                animCounter++;
                // Every 9th frame one pair is cleared. bombPairs counts the cleared pairs. After
                // the third pair, play resumes, or the level is won if no tiles are left.
                if (animCounter == 9) {
                    bombPairs++;
                    // removeFirstPair returns false only when no tiles remain, which ends bomb
                    // mode with a win.
                    if (!removeFirstPair()) {
                        subState = 2;
                        bombActive = false;
                    }
                    if (bombActive && bombPairs == 3) {
                        if (tilesLeft <= 0) {
                            timer = 0;
                            subState = 2;
                        } else {
                            subState = 0;
                        }
                        bombActive = false;
                    }
                }
                break;
            default: break;
            }
            break;
        default: break;
        }
        // Runs after the screen handlers, so a press that a handler saw as 1 this frame is 2 by
        // the next one.
        updateKeys();
    }

    /**
     * Mirrors update. It clears the screen to black, then draws the screen chosen by state and, in
     * play, by subState.
     */
    public void paint(Graphics g) {
        graphics = g;
        clearScreen();
        switch (state) {
        case 0:
            try {
                drawProgress(loadStep, 20);
            } catch (Exception e) {
                errorCount++;
            }
            break;
        case 1: drawSplash(); break;
        case 2: drawMainMenu(); break;
        case 3: drawPauseMenu(); break;
        case 4: drawHelp(); break;
        case 5: noopDraw(); break;
        case 6: drawBuy(); break;
        case 7: drawInstructions(); break;
        case 8: drawGallery(); break;
        case 9: drawSettings(); break;
        case 10: drawGalleryHint(); break;
        case 11: drawUnlockSms(); break;
        case 12: drawItemSms(); break;
        case 13: drawMessage(); break;
        case 14: drawResume(); break;
        case 15: drawLoading(); break;
        case 100:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            switch (subState) {
            case -2: drawProgressHints(loadStep, 20, gameMenuItems); break;
            case -1: drawLevelSelect(); break;
            case 0:
            // Bomb mode shows the normal play screen; drawGame leaves out the cursor while
            // subState is 100.
            case 100: drawGame(); break;
            case 2: drawWin(); break;
            case 3: drawFail(); break;
            case 4: drawWaitKey(); break;
            default: break;
            }
            break;
        default: break;
        }
    }

    /**
     * Called when the canvas leaves the screen. Play freezes through paused and playing music
     * stops. showNotify only clears paused, and update restarts the music on the next frame if
     * musicOn is set.
     */
    public void hideNotify() {
        paused = true;
        if (musicOn && midi != null && midi.playing) {
            midi.stop();
        }
    }

    public void showNotify() {
        paused = false;
    }

    /**
     * Uses strict comparisons, so a point on the rectangle's border is outside. Example: a tap at
     * (0, 300) misses the rectangle at (0, 297, 45, 23).
     */
    public boolean isInside(int px, int py, int rx, int ry, int rw, int rh) {
        if (px > rx && px < rx + rw && py > ry && py < ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * Turns a tap into the keyStates entry that the current screen's update method reads, so touch
     * and keys share one path. Entries are set to 1 directly; the one-shot indices 5..13 reach the
     * handler in the next update, because updateKeys clears them only at the end of an update.
     */
    public synchronized void pointerPressed(int x, int y) {
        int h;
        paused = false;
        TraceLog.trace("x:" + x + ",y:" + y);
        switch (state) {
        case 2:
            switch (introPhase) {
            case 0:
                // Same test as updateMainMenu, so a tap only counts as fire once the title has
                // reached its place.
                if ((-99 + introPos) + introSpeed >= introTarget) {
                    keyStates[4] = 1;
                }
                break;
            case 2:
                // The arrows act as left and right, and the visible menu band acts as fire.
                if (isInside(x, y, 20, 247, leftArrowImage.getWidth(), leftArrowImage.getHeight())) {
                    keyStates[2] = 1;
                    break;
                } else if (isInside(x, y, 208, 250, rightArrowImage.getWidth(), rightArrowImage.getHeight())) {
                    keyStates[3] = 1;
                    break;
                } else if (isInside(x, y, 34, 237, 170, 36)) {
                    keyStates[4] = 1;
                    break;
                }
                break;
            default: break;
            }
            break;
        case 3:
            for (int i = 0; i < pauseMenuItems.length; i++) {
                // Rows are 23 px apart, starting at popY. A tap both picks the row and confirms
                // it.
                if (isInside(x, y, popX, popY + 23 * i, popWidth, 23)) {
                    pauseSelection = i;
                    keyStates[4] = 1;
                    break;
                }
            }
            break;
        case 4:
            switch (helpState) {
            case 0:
                // Same layout as drawHelp: every label starts at the x that centres one fixed
                // label, with rows h + 5 apart.
                int startX = (screenWidth - normalFont.stringWidth("操作说明")) / 2;
                int startY = (screenHeight - (normalFont.getHeight() + 5) * helpItems.length) / 2;
                h = normalFont.getHeight();
                for (int i = 0; i < helpItems.length; i++) {
                    if (isInside(x, y, startX, startY + (h + 5) * i, normalFont.stringWidth(helpItems[i]), h)) {
                        helpSelection = i;
                        keyStates[4] = 1;
                        break;
                    }
                }
                break;
            case 1:
                if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                    keyStates[6] = 1;
                }
                break;
            case 2:
                if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                    keyStates[6] = 1;
                }
                break;
            case 3:
                if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                    keyStates[6] = 1;
                }
                break;
            default: break;
            }
            break;
        case 6:
            if (isInside(x, y, 0, screenHeight - normalFont.getHeight(), normalFont.stringWidth("购买"), normalFont.getHeight())) {
                keyStates[5] = 1;
            } else if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                keyStates[6] = 1;
            } else {
                // Item rows are 21 px apart from y 126. A tap only moves the highlight and the
                // text box; buying needs the index 5 key.
                for (int i = 0; i < 4; i++) {
                    if (isInside(x, y, 55, 126 + 21 * i, 125, 20)) {
                        buyIndex = i;
                        dialog.setText(purchaseItems[buyIndex]);
                        break;
                    }
                }
            }
            break;
        case 7:
            if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                keyStates[6] = 1;
            }
            break;
        case 8:
            if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                keyStates[6] = 1;
            }
            break;
        case 9:
            int x2 = (screenWidth - normalFont.stringWidth(musicItems[1])) / 2;
            int y2 = (screenHeight - normalFont.getHeight() * 3) / 2 + normalFont.getHeight() * 2;
            // The hit box covers the hand icon and the option text to its right.
            if (isInside(x, y, x2 - handImage.getWidth(), y2, handImage.getWidth() + normalFont.stringWidth(musicItems[1]), normalFont.getHeight())) {
                keyStates[4] = 1;
            }
            if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                keyStates[6] = 1;
            }
            break;
        case 10:
            keyStates[6] = 1;
            break;
        case 11:
        case 12:
            if (isInside(x, y, 0, screenHeight - normalFont.getHeight(), normalFont.stringWidth("发送短信"), normalFont.getHeight())) {
                keyStates[5] = 1;
            } else if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                keyStates[6] = 1;
            }
            break;
        case 13:
            if (isInside(x, y, screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), normalFont.stringWidth("返回"), normalFont.getHeight())) {
                keyStates[6] = 1;
            }
            break;
        case 100:
            int xStart = 0;
            int tilesStartX = 206;
            int tilesStartY = 36;
            int tilesCellSize = 30;
            switch (subState) {
            case -1:
                for (int i = 0; i < levelImages.length; i++) {
                    // xCoords and yCoords give each picture's frame position, and the hit box is
                    // 40 x 50 from there. A tap picks the picture and confirms it at once.
                    if (isInside(x, y, xCoords[i], yCoords[i], 40, 50)) {
                        levelSelection = i;
                        keyStates[4] = 1;
                        break;
                    }
                }
                break;
            case 0:
                // The bottom corners map to key 5 (pause menu) and key 6 (shop). The three top-bar
                // icons and the clock under them map to the same keys as the number pad: bomb 11,
                // shuffle 13, hint 8, extra time 12.
                if (isInside(x, y, 0, 297, 45, 23)) {
                    keyStates[5] = 1;
                } else if (isInside(x, y, 197, 297, 43, 23)) {
                    keyStates[6] = 1;
                } else if (isInside(x, y, 0, 0, 75, 23)) {
                    keyStates[11] = 1;
                } else if (isInside(x, y, 79, 0, 82, 23)) {
                    keyStates[13] = 1;
                } else if (isInside(x, y, 164, 0, 76, 23)) {
                    keyStates[8] = 1;
                } else if (isInside(x, y, 0, 25, 40, 17)) {
                    keyStates[12] = 1;
                } else if (isInside(x, y, mapOffsetX, mapOffsetY, mapWidth, mapHeight)) {
                    // Cell from pixel. With mapOffsetX 40, x 100 gives column (100 - 40) / 26 = 2,
                    // and a row is found the same way.
                    cursorCol = (x - mapOffsetX) / 26;
                    cursorRow = (y - mapOffsetY) / 26;
                    keyStates[4] = 1;
                }
                break;
            case 2:
                keyStates[4] = 1;
                break;
            case 3:
                keyStates[6] = 1;
                break;
            case 4:
                keyStates[4] = 1;
                break;
            default: break;
            }
            break;
        default: break;
        }
    }

    /**
     * Accepts codes 1 to 7 (callers apply Math.abs first) and the number keys, '*' and '#'. Any
     * other key is ignored.
     */
    public boolean isGameKey(int keycode) {
        if (keycode != 1 && keycode != KEY_NUM2 && keycode != 2 &&
            keycode != KEY_NUM8 && keycode != 3 && keycode != KEY_NUM4 &&
            keycode != 4 && keycode != KEY_NUM6 && keycode != 5 &&
            keycode != KEY_NUM5 && keycode != 6 && keycode != 7 &&
            keycode != KEY_NUM7 && keycode != KEY_NUM9 && keycode != KEY_NUM0 &&
            keycode != KEY_NUM1 && keycode != KEY_NUM3 && keycode != KEY_STAR &&
            keycode != KEY_POUND) {
            return false;
        }
        return true;
    }

    /**
     * Maps a device key code to a keyStates index and records a new press (1) or a quick repeat
     * (3). Presses are dropped for non-game keys, while keysEnabled is off, and inside the
     * debounce window.
     */
    public synchronized void keyPressed(int keycode) {
        paused = false;
        // Folds negative device codes onto 1..7, so each code and its negative map to the same
        // index.
        int keyCode = Math.abs(keycode);
        if (!isGameKey(keyCode)) {
            return;
        }
        // The scrolling help text takes the keys itself, and code 7 also returns to the help list.
        if (state == 4 && (helpState == 1 || helpState == 3)) {
            menuPanel.keyPressed(keyCode);
            if (keyCode == 7) {
                helpState = 0;
            }
            return;
        }
        if (!keysEnabled) {
            return;
        }
        if (keyDebounce) {
            if (System.currentTimeMillis() - lastKeyTime <= 300L) {
                return;
            }
            keyDebounce = false;
            lastKeyTime = 0L;
        }
        // Codes 1..5 share indices 0..4 with pad keys 2, 8, 4, 6 and 5. Codes 6 and 7 get 5 and 6,
        // and the remaining pad keys, star and pound get 7..13.
        int keyIndex = -1;
        switch (keyCode) {
        case 1:
        case KEY_NUM2:
            keyIndex = 0;
            break;
        case 2:
        case KEY_NUM8:
            keyIndex = 1;
            break;
        case 3:
        case KEY_NUM4:
            keyIndex = 2;
            break;
        case 4:
        case KEY_NUM6:
            keyIndex = 3;
            break;
        case 5:
        case KEY_NUM5:
            keyIndex = 4;
            break;
        case 6:
            keyIndex = 5;
            break;
        case 7:
            keyIndex = 6;
            break;
        case KEY_POUND:
            keyIndex = 12;
            break;
        case KEY_STAR:
            keyIndex = 8;
            break;
        case KEY_NUM0:
            keyIndex = 10;
            break;
        case KEY_NUM1:
            keyIndex = 11;
            break;
        case KEY_NUM3:
            keyIndex = 13;
            break;
        case KEY_NUM7:
            keyIndex = 7;
            break;
        case KEY_NUM9:
            keyIndex = 9;
            break;
        default: break;
        }
        // A new press of the same key within four frames of the last one is stored as 3.
        // updateKeys leaves 3 as it is, so updateGame moves the cursor every frame until the key
        // is released.
        if (keyIndex > -1 && lastKey == keyIndex && keyHoldFrames < 4) {
            if (keyIndex > -1 && keyIndex < keyStates.length) {
                keyStates[keyIndex] = 3;
            }
        } else {
            if (keyIndex > -1) {
                keyHoldFrames = 0;
                prevKey = lastKey;
                lastKey = keyIndex;
                if (keyIndex > -1 && keyIndex < keyStates.length) {
                    // A release that has not yet been aged to 0 would swallow this press. The
                    // press is queued instead, and updateKeys turns it into 1 on the next frame.
                    if (keyStates[keyIndex] == -1) {
                        keyPending[keyIndex] = 1;
                    } else {
                        keyStates[keyIndex] = 1;
                        keyPending[keyIndex] = 0;
                    }
                }
            }
        }
    }

    /**
     * Records a release as -1. Help forwards releases to the scroll panel, and the same filters as
     * keyPressed apply.
     */
    public synchronized void keyReleased(int keycode) {
        int keyCode = Math.abs(keycode);
        if (!isGameKey(keyCode)) {
            return;
        }
        if (state == 4) {
            menuPanel.keyReleased(keyCode);
            return;
        }
        if (!keysEnabled) {
            return;
        }
        int keyIndex = -1;
        switch (keyCode) {
        case 1:
        case KEY_NUM2:
            keyIndex = 0;
            break;
        case 2:
        case KEY_NUM8:
            keyIndex = 1;
            break;
        case 3:
        case KEY_NUM4:
            keyIndex = 2;
            break;
        case 4:
        case KEY_NUM6:
            keyIndex = 3;
            break;
        case 5:
        case KEY_NUM5:
            keyIndex = 4;
            break;
        case 6:
            keyIndex = 5;
            break;
        case 7:
            keyIndex = 6;
            break;
        case KEY_POUND:
            keyIndex = 12;
            break;
        case KEY_STAR:
            keyIndex = 8;
            break;
        case KEY_NUM0:
            keyIndex = 10;
            break;
        case KEY_NUM1:
            keyIndex = 11;
            break;
        case KEY_NUM3:
            keyIndex = 13;
            break;
        case KEY_NUM7:
            keyIndex = 7;
            break;
        case KEY_NUM9:
            keyIndex = 9;
            break;
        default: break;
        }
        // If the press has not been seen yet (still 1), the release is queued so that the press
        // lasts one frame. Otherwise the key is marked -1 at once.
        if (keyIndex > -1 && keyIndex < keyStates.length &&
            keyStates[keyIndex] == 1) {
            keyPending[keyIndex] = -1;
        } else if (keyIndex > -1 && keyIndex < keyStates.length) {
            keyStates[keyIndex] = -1;
            keyPending[keyIndex] = 0;
        }
    }

    /**
     * Ages the key states once per frame. For indices 0..4, a 1 becomes 2 and a -1 becomes 0,
     * unless keyPending holds a queued value, which replaces the state instead. Indices 5..13 are
     * cleared every frame, so they act once per press, and holding them does nothing more.
     */
    public static void updateKeys() {
        keyHoldFrames++;
        int i;
        for (i = 0; i <= 4; i++) {
            if (keyPending[i] == 0) {
                if (keyStates[i] == 1) {
                    keyStates[i] = 2;
                } else if (keyStates[i] == -1) {
                    keyStates[i] = 0;
                }
            } else {
                keyStates[i] = keyPending[i];
                keyPending[i] = 0;
            }
        }
        for (i = 5; i <= 13; i++) {
            keyStates[i] = 0;
        }
    }

    private void clearScreen() {
        if (graphics != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    static {
        // Each font's height is fixed, so the heights are read once when the class loads.
        smallFontHeight = smallFont.getHeight();
        normalFontHeight = normalFont.getHeight();
        largeFontHeight = largeFont.getHeight();
    }
    /**
     * Loads the menu resources in steps, one step per frame, so drawProgress can show progress
     * between loads. Steps without a case only move the bar forward. Images that are still loaded
     * are kept, so coming back from the pause menu reloads only what releaseMenuImages dropped.
     */
    private void updateStart() {
        score = 0;
        loadStep++;
        switch (loadStep) {
        case 1:
            if (coverImage == null) {
                coverImage = loadImage("/cover.png");
            }
            if (otherBgImage == null) {
                otherBgImage = loadImage("/otherbg.png");
            }
            break;
        case 2:
            if (mainMenuImage == null) {
                mainMenuImage = loadImage("/mainmenu.png");
            }
            break;
        case 4:
            if (nameImage == null) {
                nameImage = loadImage("/name.png");
            }
            break;
        case 5:
            if (leftArrowImage == null) {
                leftArrowImage = loadImage("/larrow.png");
            }
            if (rightArrowImage == null) {
                rightArrowImage = loadImage("/rarrow.png");
            }
            break;
        case 6:
            if (handImage == null) {
                handImage = loadImage("/hand.png");
            }
            break;
        case 21:
            // initMap sets the title target and the map layout, then opens the main menu.
            initMap();
            state = 2;
            break;
        default: break;
        }
    }

    /**
     * Drops the menu images so the collector can reclaim them before the level images are loaded.
     * updateStart reloads them on the way back.
     */
    private void releaseMenuImages() {
        coverImage = null;
        mainMenuImage = null;
        nameImage = null;
        leftArrowImage = null;
        rightArrowImage = null;
        System.gc();
    }

    /**
     * Drops every image used in play before the menu resources are loaded again. The state-0
     * loading steps reload only the menu set.
     */
    private void releaseGameImages() {
        for (int i = 0; i < peopleImages.length; i++) {
            peopleImages[i] = null;
        }
        failImage = null;
        levelBgImage = null;
        passImage = null;
        popMenuImage = null;
        toolsImage = null;
        soundOnImage = null;
        soundOffImage = null;
        topBarImage = null;
        bottomBarImage = null;
        timeBarImage = null;
        numberImage = null;
        timeIconImage = null;
        for (int i = 0; i < explosionImages.length; i++) {
            explosionImages[i] = null;
        }
        selectImage = null;
        for (int i = 0; i < levelImages.length; i++) {
            levelImages[i] = null;
        }
        noHeadImage = null;
        headBgImage = null;
        tileImage = null;
        System.gc();
    }

    /**
     * Same stepped loading for the play screens. Step 21 reads sizes from images loaded in the
     * earlier steps, so those steps must come first; it then centres the pop-up and opens level
     * select.
     */
    private void updateLevelImages() {
        score = 0;
        loadStep++;
        switch (loadStep) {
        case 1:
            releaseMenuImages();
        case 3:
        case 4:
            if (failImage == null) {
                failImage = loadImage("/fail.png");
            }
            break;
        case 5:
            if (levelBgImage == null) {
                levelBgImage = loadImage("/levelbg.png");
            }
            if (passImage == null) {
                passImage = loadImage("/pass.png");
            }
            break;
        case 6:
            if (popMenuImage == null) {
                popMenuImage = loadImage("/popmenu.png");
            }
            break;
        case 7:
            if (toolsImage == null) {
                toolsImage = loadImage("/tools.png");
            }
            break;
        case 9:
            if (soundOnImage == null) {
                soundOnImage = loadImage("/sound_on.png");
            }
            if (soundOffImage == null) {
                soundOffImage = loadImage("/sound_off.png");
            }
            break;
        case 10:
            if (topBarImage == null) {
                topBarImage = loadImage("/topbg.png");
            }
            break;
        case 11:
            if (bottomBarImage == null) {
                bottomBarImage = loadImage("/bottombg.png");
            }
        case 12:
            if (timeBarImage == null) {
                timeBarImage = loadImage("/time.png");
            }
            break;
        case 13:
            if (numberImage == null) {
                numberImage = loadImage("/nums.png");
            }
            if (timeIconImage == null) {
                timeIconImage = loadImage("/timeicon.png");
            }
            break;
        case 14:
            for (int i = 0; i < explosionImages.length; i++) {
                if (explosionImages[i] == null) {
                    explosionImages[i] = loadImage("/bom_".concat(String.valueOf(i)).concat(".png"));
                }
            }
            if (selectImage == null) {
                selectImage = loadImage("/select.png");
            }
            break;
        case 15:
            for (int i = 0; i < levelImages.length; i++) {
                if (levelImages[i] == null) {
                    levelImages[i] = loadImage("/level_".concat(String.valueOf(i)).concat(".png"));
                }
            }
            if (noHeadImage == null) {
                noHeadImage = loadImage("/nohead.png");
            }
            if (headBgImage == null) {
                headBgImage = loadImage("/headbg.png");
            }
            break;
        case 16:
            if (tileImage == null) {
                tileImage = loadImage("/tile.png");
            }
            break;
        case 21:
            measureImages();
            // The bottom bar sits flush with the bottom edge of the screen.
            bottomBarY = screenHeight - bottomBarHeight;
            splashX = (screenWidth - unusedWidth) / 2;
            splashY = (screenHeight - unusedHeight) / 2;
            // Centres the pause pop-up. Example: a 180 px wide image gives popX = (240 - 180) / 2
            // = 30.
            popX = (screenWidth - popWidth) / 2;
            popY = (screenHeight - popHeight) / 2;
            subState = -1;
            break;
        default: break;
        }
    }

    /**
     * Shows the splash for 20 frames, at least 2 s at the 100 ms frame period, then starts
     * loading.
     */
    public void updateSplash() {
        splashTicks++;
        if (splashTicks == 20) {
            state = 0;
            System.gc();
        }
    }

    private void drawSplash() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (splashImage != null) {
            graphics.drawImage(
                splashImage,
                (screenWidth - splashImage.getWidth()) / 2,
                (screenHeight - splashImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws an outlined bar filled to step / total and a percent label above it. Nothing is drawn
     * once loadStep passes total.
     */
    private void drawProgress(int step, int total) {
        if (loadStep <= total) {
            int x = (screenWidth - progressWidth) / 2;
            graphics.setClip(x, progressY, progressWidth + 1, progressHeight + 1);
            graphics.setColor(0xff0000);
            graphics.drawRect(x, progressY, progressWidth, progressHeight);
            graphics.setColor(0x00ff00);
            if (step > 0) {
                // Example: step 10 of 20 fills 10 * 211 / 20 - 1 = 104 px inside the outline.
                graphics.fillRect(x + 1, progressY + 1, step * progressWidth / total - 1, progressHeight - 1);
            }
            graphics.setFont(normalFont);
            graphics.setColor(0xffffff);
            // The label subtracts 2 and clamps at 0, so step 10 of 20 reads 48% and step 20 reads
            // 98%.
            String text = "读取中...".concat(
                String.valueOf(
                    loadStep * 100 / total - 2 < 0
                        ? 0 : loadStep * 100 / total - 2))
                .concat("%");
            x = (screenWidth - normalFont.stringWidth(text)) / 2;
            graphics.setClip(x, progressY - normalFont.getHeight(), progressWidth, normalFont.getHeight());
            graphics.drawString(text, x, progressY - normalFont.getHeight(), 20);
            graphics.setColor(-1);
            graphics.setFont(normalFont);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawString("优惠大行动",
                (screenWidth - normalFont.stringWidth("优惠大行动")) / 2,
                screenHeight / 2 - 40, 20);
            graphics.drawString("买一次道具送一关",
                (screenWidth - normalFont.stringWidth("买一次道具送一关")) / 2,
                screenHeight / 2 - 15, 20);
        }
    }

    /**
     * Used while the level images load. It draws the same bar as drawProgress, moves the
     * promotional lines to mid screen, and adds a usage hint above the bar when hints is not
     * empty.
     */
    private void drawProgressHints(int step, int total, String[] hints) {
        graphics.setColor(-1);
        graphics.setFont(normalFont);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("优惠大行动",
            (screenWidth - normalFont.stringWidth("优惠大行动")) / 2,
            screenHeight / 2 - 10, 20);
        graphics.drawString("买一次道具送一关",
            (screenWidth - normalFont.stringWidth("买一次道具送一关")) / 2,
            screenHeight / 2 + 10, 20);
        if (loadStep <= total) {
            int x = (screenWidth - progressWidth) / 2;
            graphics.setClip(x, progressY, progressWidth + 1, progressHeight + 1);
            graphics.setColor(0xff0000);
            graphics.drawRect(x, progressY, progressWidth, progressHeight);
            graphics.setColor(0x00ff00);
            if (step > 0) {
                graphics.fillRect(x + 1, progressY + 1, step * progressWidth / total - 1, progressHeight - 1);
            }
            graphics.setFont(normalFont);
            graphics.setColor(0xffffff);
            String text = "读取中...".concat(
                String.valueOf(
                    loadStep * 100 / total - 2 < 0
                        ? 0 : loadStep * 100 / total - 2))
                .concat("%");
            x = (screenWidth - normalFont.stringWidth(text)) / 2;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawString(text, x, progressY - normalFont.getHeight(), 20);
            if (hints.length > 0) {
                String text2 = "点击道具图片来使用道具";
                graphics.drawString(text2,
                    (screenWidth - normalFont.stringWidth(text2)) / 2,
                    progressY - normalFont.getHeight() * 3, 20);
            }
        }
    }

    /**
     * Waits for fire, then goes back to the saved state and subState. Nothing happens until the
     * thread has started.
     */
    private void updateResume() {
        if (running == 1 && keyStates[4] == 1) {
            state = returnState;
            subState = returnSubState;
        }
    }

    private void drawResume() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(normalFont);
        String text = "按中键继续游戏";
        int x = (screenWidth - normalFont.stringWidth(text)) / 2;
        int y = (screenHeight - normalFont.getHeight()) / 2;
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Runs the title animation and then the main menu. Left and right wrap through the items, and
     * fire acts on the current one.
     */
    private void updateMainMenu() {
        switch (introPhase) {
        case 0:
            // The title starts at x -99 and moves introSpeed px per frame. Fire is only accepted
            // once one more step would reach introTarget.
            if ((-99 + introPos) + introSpeed < introTarget) {
                introPos += introSpeed;
            } else if (keyStates[4] == 1) {
                introPos = 0;
                introPhase = 1;
            }
            break;
        case 1:
            // The title moves left by introSpeed + 2 px per frame until its right edge,
            // introTarget - introPos + nameWidth, reaches 0.
            if (introTarget - introPos + nameWidth > 0) {
                introPos += introSpeed + 2;
            } else {
                introPhase = 2;
            }
            break;
        case 2:
            if (keyStates[2] == 1) {
                mainSelection--;
                mainSelection = mainSelection < 0 ? mainItems.length - 1 : mainSelection;
                break;
            } else if (keyStates[3] == 1) {
                mainSelection++;
                mainSelection = mainSelection > mainItems.length - 1 ? 0 : mainSelection;
                break;
            } else if (keyStates[4] == 1) {
                switch (mainSelection) {
                case 0:
                    state = 100;
                    // Loading starts again at step 0, and subState -2 runs updateLevelImages.
                    loadStep = 0;
                    subState = -2;
                    break;
                case 1:
                    musicToggled = false;
                    hintTimer = 0;
                    hintPhase = 0;
                    levelIndex = 0;
                    highestUnlocked = highestUnlockedLevel();
                    // Rebuilds levelIndexes from the unlock mask; for example, mask 1100000000
                    // gives {0, 1}. State 15 then loads the first picture.
                    levelCount = 0;
                    for (int i = 0; i < 10; i++) {
                        if (isLevelUnlocked(i + 1)) {
                            levelCount++;
                        }
                    }
                    levelIndexes = new int[levelCount];
                    int idx = 0;
                    for (int i = 0; i < 10; i++) {
                        if (isLevelUnlocked(i + 1)) {
                            levelIndexes[idx++] = i;
                        }
                    }
                    state = 15;
                    break;
                case 2:
                    state = 4;
                    helpSelection = 0;
                    break;
                case 3:
                    state = 9;
                    break;
                case 4:
                    LLK_MIDlet.instance.openUrl("http://www.moregames.example/go.asp?g=741");
                    break;
                case 5:
                    // Progress is saved before the MIDlet is destroyed.
                    saveRecord();
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    break;
                default: break;
                }
            }
            break;
        default: break;
        }
    }

    /**
     * The order of the fields must match what loadRecordStore reads.
     */
    private void saveRecord() {
        int[] data = new int[5];
        data[0] = unlockMask;
        data[1] = bombCount;
        data[2] = shuffleCount;
        data[3] = hintCount;
        data[4] = extraTimeCount;
        writeRecord(data);
    }

    /**
     * Replaces the store with a single record holding the ints in order. Opening with create first
     * makes sure the store exists before deleteRecordStore is called. The first record of the new
     * store gets ID 1, the ID loadRecordStore reads.
     */
    private void writeRecord(int[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("LLK", true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore("LLK");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < data.length; i++) {
                dos.writeInt(data[i]);
            }
            store = RecordStore.openRecordStore("LLK", true);
            byte[] bytes = baos.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            baos.close();
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawMainMenu() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(coverImage, 0, 0, 20);
        switch (introPhase) {
        case 0:
            if ((-99 + introPos) + introSpeed < introTarget) {
                graphics.drawImage(nameImage, -99 + introPos, 196, 20);
            } else {
                graphics.drawImage(nameImage, introTarget, 196, 20);
            }
            break;
        case 1:
            graphics.drawImage(nameImage, introTarget - introPos, 196, 20);
            break;
        case 2:
            graphics.drawImage(leftArrowImage, 20, 247, 20);
            graphics.drawImage(rightArrowImage, 208, 247, 20);
            graphics.setClip(34, 237, 170, 36);
            System.out.println("y237");
            // The clip shows one 36 px band, and the y offset picks band mainSelection. Example:
            // selection 2 draws the image at y 237 - 72.
            graphics.drawImage(mainMenuImage, 34, 237 - mainSelection * 36, 20);
            break;
        default: break;
        }
    }

    /**
     * Up and down wrap the selection; fire or the index 5 key runs the selected row.
     */
    private void updatePauseMenu() {
        if (keyStates[0] == 1) {
            pauseSelection--;
            pauseSelection = pauseSelection < 0 ? pauseMenuItems.length - 1 : pauseSelection;
        } else if (keyStates[1] == 1) {
            pauseSelection++;
            pauseSelection = pauseSelection > pauseMenuItems.length - 1 ? 0 : pauseSelection;
        } else if (keyStates[4] == 1 || keyStates[5] == 1) {
            int startX;
            int startY;
            int[] purchaseData;
            switch (pauseSelection) {
            case 0:
                state = 100;
                subState = 0;
                break;
            case 1:
                startX = 61;
                startY = 209 + ((35 - normalFont.getHeight()) / 2);
                purchaseData = new int[] {
                    startX, startY, 121, 35,
                    startX + 40, startY, 1, 2
                };
                // Opens the shop on item 0 with a new text box. The shop returns here.
                dialog = new TextItem(graphics, purchaseItems[0], purchaseData, normalFont);
                buyIndex = 0;
                state = 6;
                buyReturnState = 3;
                break;
            case 2:
                state = 7;
                break;
            case 3:
                toggleMusic();
                break;
            case 4:
                // The play images are released first, then the menu resources reload from step 0
                // through state 0.
                releaseGameImages();
                loadStep = 0;
                state = 0;
                break;
            default: break;
            }
        }
    }

    private void drawPauseMenu() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(peopleImages[currentLevel], 0, 0, 20);
        graphics.drawImage(popMenuImage, popX, popY, 20);
        if (musicOn) {
            graphics.drawImage(soundOffImage, popX + 66, popY + 70, 20);
        } else {
            graphics.drawImage(soundOnImage, popX + 66, popY + 70, 20);
        }
        // The hand moves 22 px per row.
        graphics.drawImage(handImage, popX - 6, popY + 7 + pauseSelection * 22, 20);
    }

    /**
     * In the list (helpState 0), up and down wrap and fire or the index 5 key opens the entry. The
     * back key returns to the list from a page and to the main menu from the list.
     */
    private void updateHelp() {
        switch (helpState) {
        case 0:
            if (keyStates[0] == 1) {
                helpSelection--;
                helpSelection = helpSelection < 0 ? helpItems.length - 1 : helpSelection;
                break;
            } else if (keyStates[1] == 1) {
                helpSelection++;
                helpSelection = helpSelection > helpItems.length - 1 ? 0 : helpSelection;
                break;
            } else if (keyStates[4] == 1 || keyStates[5] == 1) {
                helpState = (helpSelection + 1) % helpItems.length;
                if (helpSelection == 0) {
                    // Rules and About reset the scroll panel to its top and load their text. The
                    // controls page is a fixed message drawn by drawHelp.
                    menuPanel.scrollPos = 0;
                    menuPanel.showRules(
                        (screenWidth - 220) / 2,
                        (screenHeight - 280) / 2,
                        220, 280, screenWidth, screenHeight);
                }
                if (helpSelection == 2) {
                    menuPanel.scrollPos = 0;
                    menuPanel.showAbout(
                        0, 0, 220, 280, screenWidth, screenHeight);
                } else if (helpSelection == 3) {
                    state = 2;
                }
                break;
            } else if (keyStates[6] == 1) {
                state = 2;
            }
            break;
        case 1:
            if (keyStates[6] == 1) {
                helpState = 0;
            }
            break;
        case 2:
            if (keyStates[6] == 1) {
                helpState = 0;
            }
            break;
        case 3:
            if (keyStates[6] == 1) {
                helpState = 0;
            }
            break;
        default: break;
        }
    }

    /**
     * Draws the help list, or the page chosen by helpState; pages 1 and 3 paint the scroll panel.
     */
    private void drawHelp() {
        int lineGap;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (helpState) {
        case 0:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(otherBgImage, 0, 0, 20);
            graphics.setFont(normalFont);
            graphics.setColor(0xffffff);
            int startX = (screenWidth - normalFont.stringWidth("操作说明")) / 2;
            int startY = (screenHeight - ((normalFont.getHeight() + 5) * helpItems.length)) / 2;
            lineGap = normalFont.getHeight() + 5;
            for (int i = 0; i < helpItems.length; i++) {
                graphics.drawString(helpItems[i], startX, startY + lineGap * i, 20);
            }
            // The hand moves down h + 6 px per row, while the labels are h + 5 px apart.
            graphics.drawImage(handImage, startX - handImage.getWidth(), startY + helpSelection * (normalFont.getHeight() + 6), 20);
            graphics.drawString("返回", screenWidth - normalFont.stringWidth("返回") - 8, screenHeight - normalFont.getHeight(), 20);
            graphics.drawString("确定", 0, screenHeight - normalFont.getHeight(), 20);
            break;
        case 1:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(otherBgImage, 0, 0, 20);
            menuPanel.paint(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(normalFont);
            graphics.drawString("返回", screenWidth - normalFont.stringWidth("返回") - 8, screenHeight - normalFont.getHeight(), 20);
            break;
        case 2:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(otherBgImage, 0, 0, 20);
            graphics.setColor(0xffffff);
            graphics.drawString("通过触摸屏幕进行游戏",
                (screenWidth - normalFont.stringWidth("通过触摸屏幕进行游戏")) / 2,
                (screenHeight - normalFont.getHeight()) / 2, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("返回", screenWidth - normalFont.stringWidth("返回") - 8, screenHeight - normalFont.getHeight(), 20);
            break;
        case 3:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(otherBgImage, 0, 0, 20);
            menuPanel.paint(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(normalFont);
            graphics.drawString("返回", screenWidth - normalFont.stringWidth("返回") - 15, screenHeight - normalFont.getHeight(), 20);
            break;
        default: break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fire toggles music, and the back key returns to the main menu.
     */
    private void updateSettings() {
        if (keyStates[4] == 1) {
            toggleMusic();
        }
        if (keyStates[6] == 1) {
            state = 2;
        }
    }

    private void drawSettings() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(otherBgImage, 0, 0, 20);
        graphics.setFont(normalFont);
        graphics.setColor(0xffffff);
        int x1 = (screenWidth - normalFont.stringWidth(musicItems[0])) / 2;
        int x2 = (screenWidth - normalFont.stringWidth(musicItems[1])) / 2;
        int y1 = (screenHeight - normalFont.getHeight() * 3) / 2;
        int y2 = y1 + normalFont.getHeight() * 2;
        graphics.drawString(musicItems[0], x1, y1, 20);
        if (musicOn) {
            graphics.drawString(musicItems[2], x2, y2, 20);
        } else {
            graphics.drawString(musicItems[1], x2, y2, 20);
        }
        graphics.drawImage(handImage, x2 - handImage.getWidth(), y2, 20);
        graphics.drawString("返回", screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), 20);
    }

    private void noopUpdate() {
    }

    private void noopDraw() {
    }

    /**
     * The ten pictures are laid out in three rows: 0-2, 3-6 and 7-9. Up and down jump to the first
     * index of the row above or below and wrap between the top and bottom rows. Left and right
     * step within a row and wrap at its ends; for example, 6 plus right gives 3.
     */
    private void updateLevelSelect() {
        score = 0;
        if (keyStates[0] == 1) {
            if (levelSelection >= 0 && levelSelection <= 2) {
                levelSelection = 7;
            } else if (levelSelection >= 3 && levelSelection <= 6) {
                levelSelection = 0;
            } else if (levelSelection >= 7 && levelSelection <= 9) {
                levelSelection = 3;
            }
        } else if (keyStates[1] == 1) {
            if (levelSelection >= 0 && levelSelection <= 2) {
                levelSelection = 3;
            } else if (levelSelection >= 3 && levelSelection <= 6) {
                levelSelection = 7;
            } else if (levelSelection >= 7 && levelSelection <= 9) {
                levelSelection = 0;
            }
        } else if (keyStates[2] == 1) {
            if (levelSelection >= 0 && levelSelection <= 2) {
                levelSelection--;
                levelSelection = levelSelection < 0 ? 2 : levelSelection;
            } else if (levelSelection >= 3 && levelSelection <= 6) {
                levelSelection--;
                levelSelection = levelSelection < 3 ? 6 : levelSelection;
            } else if (levelSelection >= 7 && levelSelection <= 9) {
                levelSelection--;
                levelSelection = levelSelection < 7 ? 9 : levelSelection;
            }
        } else if (keyStates[3] == 1) {
            if (levelSelection >= 0 && levelSelection <= 2) {
                levelSelection++;
                levelSelection = levelSelection > 2 ? 0 : levelSelection;
            } else if (levelSelection >= 3 && levelSelection <= 6) {
                levelSelection++;
                levelSelection = levelSelection > 6 ? 3 : levelSelection;
            } else if (levelSelection >= 7 && levelSelection <= 9) {
                levelSelection++;
                levelSelection = levelSelection > 9 ? 7 : levelSelection;
            }
        }
        // A locked picture opens the unlock purchase (state 11) instead of starting play.
        if (keyStates[4] == 1 || keyStates[5] == 1) {
            if (isLevelUnlocked(levelSelection + 1)) {
                currentLevel = levelSelection;
                // Every other picture and all the level-select art are dropped first, so only the
                // picture in play stays loaded.
                for (int i = 0; i < peopleImages.length; i++) {
                    if (i != currentLevel && peopleImages[i] != null) {
                        peopleImages[i] = null;
                        System.gc();
                    }
                }
                if (levelBgImage != null) {
                    levelBgImage = null;
                    System.gc();
                }
                for (int i = 0; i < levelImages.length; i++) {
                    if (levelImages[i] != null) {
                        levelImages[i] = null;
                        System.gc();
                    }
                }
                if (peopleImages[currentLevel] == null) {
                    peopleImages[currentLevel] = loadImage("/peo_".concat(String.valueOf(currentLevel)).concat(".png"));
                }
                // Each item gets at least one use for the new level.
                if (bombCount == 0) {
                    bombCount = 1;
                }
                if (shuffleCount == 0) {
                    shuffleCount = 1;
                }
                if (hintCount == 0) {
                    hintCount = 1;
                }
                if (extraTimeCount == 0) {
                    extraTimeCount = 1;
                }
                startLevel(0);
            } else {
                state = 11;
            }
        }
    }

    /**
     * Level L is the decimal digit at 10^(10 - L), so level 1 is the leftmost of ten digits.
     * Example: with 1100000000, level 2 gives 1100000000 / 10^8 = 11, which is odd, so the level
     * is unlocked; level 3 gives 110, which is even. Any even digit counts as locked, not only 0.
     */
    private boolean isLevelUnlocked(int level) {
        int divisor = 1;
        for (int i = 0; i < 10 - level; i++) {
            divisor *= 10;
        }
        if (unlockMask / divisor % 2 == 1) {
            return true;
        }
        return false;
    }

    /**
     * Adds 1 to the level's digit, which makes it odd. The check stops a second call from making
     * it even again. Example: unlocking level 3 on 1100000000 gives 1110000000.
     */
    private void unlockLevel(int level) {
        if (!isLevelUnlocked(level)) {
            int divisor = 1;
            for (int i = 0; i < 10 - level; i++) {
                divisor *= 10;
            }
            unlockMask += divisor;
        }
    }

    /**
     * Scans the digits from the right (level 10 first) for the first odd one and returns its
     * level, or 0 when none is odd. Example: 1100000000 has eight even digits on the right, so it
     * returns 10 - 8 = 2.
     */
    private int highestUnlockedLevel() {
        int count = 0;
        for (int divisor = 1;
            count < 10 && unlockMask / divisor % 2 != 1;
            count++) {
            divisor *= 10;
        }
        return 10 - count;
    }

    /**
     * Each picture gets a frame and its head image, plus a cover over the head when it is locked.
     */
    private void drawLevelSelect() {
        if (levelBgImage != null) {
            graphics.drawImage(levelBgImage, 0, 0, 20);
        }
        for (int i = 0; i < levelImages.length; i++) {
            graphics.drawImage(headBgImage, xCoords[i], yCoords[i], 20);
            if (levelImages[i] != null) {
                graphics.drawImage(levelImages[i], xHeadCoords[i], yHeadCoords[i], 20);
            }
            if (!isLevelUnlocked(i + 1)) {
                graphics.drawImage(noHeadImage, xHeadCoords[i], yHeadCoords[i], 20);
            }
        }
        // The hand is anchored with 20 (TOP | LEFT) at the centre of the selected head frame.
        graphics.drawRegion(
            handImage, 0, 0,
            handImage.getWidth(), handImage.getHeight(),
            Sprite.TRANS_ROT270, xCoords[levelSelection] + headBgImage.getWidth() / 2,
            yCoords[levelSelection] + headBgImage.getHeight() / 2, 20);
    }

    /**
     * Flips musicOn, and starts or stops the player only when its playing flag matches the old
     * setting. Does nothing when no player exists.
     */
    public void toggleMusic() {
        if (midi == null) {
            return;
        }
        if (musicOn && midi.playing) {
            midi.stop();
        } else if (!musicOn && !midi.playing) {
            midi.start();
        }
        musicOn = !musicOn;
    }

    /**
     * One frame of play: make sure the picture is loaded, handle the index 5 and 6 keys, a cursor
     * move, selection and matching, and the item keys, then advance the clock.
     */
    private void updateGame() {
        if (peopleImages[currentLevel] == null) {
            peopleImages[currentLevel] = loadImage("/peo_".concat(String.valueOf(currentLevel)).concat(".png"));
        }
        if (levelBgImage != null) {
            levelBgImage = null;
            System.gc();
        }
        for (int i = 0; i < levelImages.length; i++) {
            if (levelImages[i] != null) {
                levelImages[i] = null;
                System.gc();
            }
        }
        if (peopleImages[currentLevel] == null) {
            peopleImages[currentLevel] = loadImage("/peo_".concat(String.valueOf(currentLevel)).concat(".png"));
        }
        // Key 5 opens the pause menu. Key 6 opens the shop, which returns to play.
        if (keyStates[5] == 1) {
            state = 3;
            pauseSelection = 0;
        } else if (keyStates[6] == 1) {
            int startX = 61;
            int startY = 209 + ((35 - normalFont.getHeight()) / 2);
            int[] purchaseData = new int[] {
                startX, startY, 121, 35,
                startX + 40, startY, 1, 2
            };
            dialog = new TextItem(graphics, purchaseItems[0], purchaseData, normalFont);
            buyIndex = 0;
            state = 6;
            buyReturnState = 100;
            buyReturnSub = 0;
        } else if (keyStates[0] == 1 || keyStates[0] == 3) {
            cursorRow--;
        } else if (keyStates[1] == 1 || keyStates[1] == 3) {
            cursorRow++;
        } else if (keyStates[2] == 1 || keyStates[2] == 3) {
            cursorCol--;
        } else if (keyStates[3] == 1 || keyStates[3] == 3) {
            cursorCol++;
        }
        // Wraps across the edges, keeping the row in 0..7 and the column in 0..6.
        cursorRow = cursorRow < 0 ? 7 : cursorRow;
        cursorRow = cursorRow > 7 ? 0 : cursorRow;
        cursorCol = cursorCol < 0 ? 6 : cursorCol;
        cursorCol = cursorCol > 6 ? 0 : cursorCol;
        // Tests boardWithBorder, the grid tryConnect removes from, because board is refreshed
        // from it only when a path animation finishes.
        if (keyStates[4] == 1 && boardWithBorder[cursorRow + 1][cursorCol + 1] != -1) {
            // First pick: the marker is shown. The cell itself is stored further down, because
            // matchPending is still false.
            if (selFirstCol == -1 && selFirstRow == -1) {
                showSelection = true;
            }
            if (selFirstCol != -1 && selFirstRow != -1 && boardWithBorder[selFirstRow + 1][selFirstCol + 1] != -1) {
                showSelection = true;
                if (cursorCol != selFirstCol || cursorRow != selFirstRow) {
                    // Only equal faces on different cells are tried. tryConnect with type 2 clears
                    // both cells, queues the path and the explosions, resets the selection and
                    // slides the tiles.
                    if (boardWithBorder[selFirstRow + 1][selFirstCol + 1] == boardWithBorder[cursorRow + 1][cursorCol + 1]) {
                        matchPending = tryConnect(selFirstRow, selFirstCol, cursorRow, cursorCol, 2);
                    }
                }
            }
            if (matchPending) {
                matchPending = false;
                tilesLeft -= 2;
                if (tilesLeft <= 0) {
                    timer = 0;
                    subState = 2;
                } else {
                    // If the removal leaves no linkable pair, one shuffle use reshuffles until a
                    // pair exists; if none is left, the level fails.
                    if (!hasMove(0)) {
                        // The decrement happens first, so a count of 0 becomes -1 and fails the
                        // test; the clamp at the end of the method restores it to 0.
                        if (--shuffleCount >= 0) {
                            while (!hasMove(0)) {
                                shuffleBoard();
                            }
                        } else {
                            timer = 0;
                            subState = 3;
                        }
                    }
                }
            } else {
                selFirstCol = cursorCol;
                selFirstRow = cursorRow;
            }
        }
        if (tilesLeft > 0) {
            // Each item key spends one use before the test. A count already at 0 drops to -1, does
            // nothing, and is clamped back to 0 below.
            if (keyStates[13] == 1 && --shuffleCount >= 0) {
                do {
                    shuffleBoard();
                } while (!hasMove(0));
            }
            if (keyStates[8] == 1 && --hintCount >= 0) {
                // With mode 1, the first linkable pair found is shown as a path animation and
                // nothing is removed.
                hasMove(1);
            }
            if (keyStates[12] == 1 && --extraTimeCount >= 0) {
                // Example: elapsed 1200 becomes 700, and anything below 500 becomes 0. The time
                // warning is reset as well.
                elapsed = elapsed - 500 < 0 ? 0 : elapsed - 500;
                warningOn = false;
                flashOn = false;
                flashTimer = 1;
                scrollOffset = 1;
            }
            // '1' key (index 11): enters bomb mode. elapsed does not advance while bombActive
            // is set.
            if (keyStates[11] == 1 && --bombCount >= 0 && !bombActive) {
                bombPairs = 0;
                subState = 100;
                bombActive = true;
            }
        }
        if (!bombActive) {
            elapsed++;
            if (elapsed > totalTime) {
                timer = 0;
                subState = 3;
            }
        }
        if (hintCount < 0) {
            hintCount = 0;
        }
        if (shuffleCount < 0) {
            shuffleCount = 0;
        }
        if (extraTimeCount < 0) {
            extraTimeCount = 0;
        }
        if (bombCount < 0) {
            bombCount = 0;
        }
    }

    /**
     * Draws the picture, both bars, the time bar and the warning. It then repaints the tile area
     * offscreen and copies it in, draws the cursor, and advances the path and explosion
     * animations.
     */
    private void drawGame() {
        graphics.drawImage(peopleImages[currentLevel], 0, 0, 20);
        drawTopBar();
        if (!warningOn) {
            drawBottomBar();
        }
        drawTimeBar();
        drawWarning();
        drawBoard(mapGraphics);
        graphics.drawImage(mapImage, mapOffsetX, mapOffsetY, 20);
        if (subState != 100) {
            drawCursor();
        }
        if (animQueue.size() > 0) {
            PathDrawer path = (PathDrawer) animQueue.elementAt(0);
            path.draw();
            // When the head path finishes, board catches up with boardWithBorder. Until then the
            // removed tiles stay visible under the path.
            if (path.step > animFrames) {
                animQueue.removeElementAt(0);
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 7; j++) {
                        board[i][j] = boardWithBorder[i + 1][j + 1];
                    }
                }
            }
        }
        // Every active explosion advances one frame per paint.
        for (int i = 0; i < effectQueue.size(); i++) {
            Explosion effect = (Explosion) effectQueue.elementAt(i);
            if (effect.active) {
                effect.draw(graphics);
            } else {
                effectQueue.removeElementAt(i);
            }
        }
    }

    /**
     * Starts the warning at the frame where elapsed equals two thirds of totalTime, for example
     * 1000 of 1500. If extra time moves elapsed back below that value, the warning fires again
     * when elapsed reaches it.
     */
    public void updateTimer() {
        // Stored for drawWarning, which flashes an area of this size.
        topBarWidth = topBarImage.getWidth();
        topBarHeightCopy = topBarImage.getHeight();
        if (elapsed == totalTime * 2 / 3) {
            warningOn = true;
            flashOn = true;
            flashTimer = 1;
            scrollOffset = 1;
        }
        if (warningOn) {
            flashTimer++;
        }
        if (flashTimer == 80) {
            flashOn = false;
            warningOn = false;
            flashTimer = 1;
            scrollOffset = 1;
        }
    }

    private void drawWarning() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Every fourth warning frame, the top bar area is flashed white.
        if (flashTimer % 4 == 0 && flashOn) {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, topBarWidth, topBarHeightCopy);
            graphics.setColor(0);
        }
        if (screenWidth / 2 - 20 - flashTimer * 2 < -scrollTextLength) {
            randomEffect = Math.abs(random.nextInt() % 3);
            scrollOffset %= screenWidth + scrollTextLength;
        }
        // While the warning runs, scrollText moves left 2 px per frame from mid screen over a
        // black strip near the bottom; drawGame leaves out the bottom bar meanwhile.
        if (flashTimer != 1 && warningOn) {
            scrollOffset++;
            graphics.setColor(0);
            graphics.fillRect(
                0,
                screenHeight - normalFont.stringWidth("时间") + 10,
                screenWidth, normalFont.stringWidth("时间") - 3);
            graphics.setColor(0xffff66);
            graphics.setFont(normalFont);
            graphics.drawString(scrollText,
                screenWidth / 2 - scrollOffset * 2,
                screenHeight - normalFont.stringWidth("时间") + 11, 20);
        }
    }

    /**
     * Each count is drawn as two digits beside its icon. The tap zones in pointerPressed lie over
     * the same icons.
     */
    private void drawTopBar() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(topBarImage, 0, 0, 20);
        graphics.drawImage(timeIconImage, 4, 25, 20);
        drawNumber(graphics, 43, 7, bombCount, 2);
        drawNumber(graphics, 209, 7, hintCount, 2);
        drawNumber(graphics, 127, 7, shuffleCount, 2);
        drawNumber(graphics, 18, 28, extraTimeCount, 2);
    }

    private void drawBottomBar() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(bottomBarImage, 0, bottomBarY, 20);
        // The score is shown with six digits.
        drawNumber(graphics, 110, 303, score, 6);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawTimeBar() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(9, 42, timeBarWidth, timeBarHeight);
        // The clip height shrinks with the remaining time. Example: timeBarHeight 100, totalTime
        // 1500 and elapsed 500 show 66 px.
        graphics.setClip(9, 42, timeBarWidth, timeBarHeight * (totalTime - elapsed) / totalTime);
        graphics.drawImage(timeBarImage, 9, 42, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws value with at least digits places from a strip of ten glyphs that are digitWidth apart
     * in digit order. Digits are collected least significant first, padded with zeros, and drawn
     * from the most significant end. A negative value draws nothing.
     */
    private void drawNumber(Graphics g, int x, int y, int value, int digits) {
        if (value < 0) {
            return;
        }
        Vector digitList = new Vector();
        do {
            digitList.addElement(new Integer(value % 10));
            value /= 10;
        } while (value > 0);
        while (digitList.size() < digits) {
            digitList.addElement(new Integer(0));
        }
        for (int i = 0; i < digitList.size(); i++) {
            int digit = (Integer) digitList.elementAt(digitList.size() - 1 - i);
            g.setClip(x + i * digitWidth - 3, y, digitWidth, digitHeight);
            // The clip shows one cell, and shifting the strip left by digit cells puts that glyph
            // inside it. Example: value 7 with 2 places draws 0, then 7 with the strip at x + (1 -
            // 7) * digitWidth - 3.
            g.drawImage(numberImage, x + (i - digit) * digitWidth - 3, y, 20);
        }
    }

    /**
     * Waits inputDelayFrames before accepting fire. The remaining time is added to the score.
     */
    private void updateWin() {
        timer++;
        if (timer < inputDelayFrames) {
            return;
        }
        if (keyStates[4] == 1) {
            score += totalTime - elapsed;
            // After every third stage (3, 6, ...), play continues only if the next picture, level
            // currentLevel + 2, is unlocked. Otherwise, or after stage 30, it returns to level
            // select. Example: stage 3 with level 2 locked goes back to the select screen.
            if ((levelNumber % 3 == 0 && !isLevelUnlocked(currentLevel + 2)) || levelNumber == 30) {
                currentLevel++;
                subState = -1;
                score = 0;
                if (levelBgImage == null) {
                    levelBgImage = loadImage("/levelbg.png");
                }
                for (int i = 0; i < levelImages.length; i++) {
                    if (levelImages[i] == null) {
                        levelImages[i] = loadImage("/level_".concat(String.valueOf(i)).concat(".png"));
                    }
                }
            } else {
                // startLevel(1) deals a new board and moves levelNumber on by one.
                startLevel(1);
                subState = 0;
            }
        }
    }

    private void drawWin() {
        // The result panel appears only once every path and explosion animation has ended; until
        // then the board keeps animating.
        if (animQueue.size() <= 0 && effectQueue.size() <= 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(peopleImages[currentLevel], 0, 0, 20);
            drawTopBar();
            drawBottomBar();
            graphics.drawImage(passImage,
                (screenWidth - passImage.getWidth()) / 2,
                (screenHeight - passImage.getHeight()) / 2, 20);
            String text = "触摸屏幕继续游戏";
            int width = normalFont.stringWidth(text);
            int height = normalFont.getHeight();
            int x = (screenWidth - width) / 2;
            int y = (screenHeight + passImage.getHeight()) / 2;
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            graphics.setFont(normalFont);
            graphics.setColor(0xffffff);
            graphics.drawString(text, x, y, 20);
        } else {
            drawGame();
        }
    }

    /**
     * The back key reloads the level-select art and returns there. score is cleared on every frame
     * of this screen.
     */
    private void updateFail() {
        score = 0;
        if (keyStates[6] == 1) {
            subState = -1;
            if (levelBgImage == null) {
                levelBgImage = loadImage("/levelbg.png");
            }
            for (int i = 0; i < levelImages.length; i++) {
                if (levelImages[i] == null) {
                    levelImages[i] = loadImage("/level_".concat(String.valueOf(i)).concat(".png"));
                }
            }
            menuRow = 0;
            state = 100;
            subState = -1;
        }
    }

    private void drawFail() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(peopleImages[currentLevel], 0, 0, 20);
        graphics.drawImage(failImage,
            (screenWidth - failImage.getWidth()) / 2,
            (screenHeight - failImage.getHeight()) / 2, 20);
        graphics.setFont(normalFont);
        graphics.setColor(0);
        graphics.fillRect(
            screenWidth - normalFont.stringWidth("返回"),
            screenHeight - normalFont.getHeight(),
            normalFont.stringWidth("返回"), normalFont.getHeight());
        graphics.setColor(0xffffff);
        graphics.drawString("返回",
            screenWidth - normalFont.stringWidth("返回"),
            screenHeight - normalFont.getHeight(), 20);
    }

    /**
     * Ignores input for the first inputDelayFrames. After that, any fresh press returns to level
     * select.
     */
    private void updateWaitKey() {
        timer++;
        if (timer < inputDelayFrames) {
            return;
        }
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] == 1) {
                subState = -1;
                break;
            }
        }
    }

    private void drawWaitKey() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Up and down cycle through the four items and retitle the text box. The index 5 key attempts
     * the purchase, and the back key returns to buyReturnState.
     */
    private void updateBuy() {
        if (keyStates[0] == 1) {
            buyIndex--;
            buyIndex = buyIndex < 0 ? 3 : buyIndex;
            if (dialog != null) {
                dialog.setText(purchaseItems[buyIndex]);
            }
        } else if (keyStates[1] == 1) {
            buyIndex++;
            buyIndex = buyIndex > 3 ? 0 : buyIndex;
            if (dialog != null) {
                dialog.setText(purchaseItems[buyIndex]);
            }
        }
        if (keyStates[5] == 1) {
            // On success the chosen item gains five uses. In either case the result goes to the
            // message screen, which returns to the shop.
            if (purchase.sendPostfixSms(0)) {
                switch (buyIndex) {
                case 0:
                    bombCount += 5;
                    break;
                case 1:
                    shuffleCount += 5;
                    break;
                case 2:
                    hintCount += 5;
                    break;
                case 3:
                    extraTimeCount += 5;
                    break;
                default: break;
                }
                // Each purchase also unlocks the next locked level.
                for (int i = 0; i < 10; i++) {
                    if (!isLevelUnlocked(2 + i)) {
                        unlockLevel(2 + i);
                        break;
                    }
                }
                // Saved at once, so the purchased uses and the unlock persist even if the app is
                // closed from here.
                saveRecord();
                messageReturnState = 6;
                message = "购买成功！";
            } else {
                messageReturnState = 6;
                message = "购买失败！";
            }
            state = 13;
        } else if (keyStates[6] == 1) {
            state = buyReturnState;
        }
    }

    private void drawBuy() {
        int offsetY = 50;
        int line1Y = 20;
        int line2Y = 40;
        // Offsets change for a 128 px wide screen, and the header strip is left out there.
        if (screenWidth == 128) {
            offsetY = 0;
            line1Y = 15;
            line2Y = 30;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(peopleImages[currentLevel], 0, offsetY, 20);
        int height = toolsImage.getHeight();
        graphics.drawImage(toolsImage, 55, 120, 20);
        // The hand points at row buyIndex, 20 px per row.
        graphics.drawImage(handImage, 49, 130 + 20 * buyIndex, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(purchaseItems[buyIndex * 2], 61, 120 + height / 2 + line1Y, 20);
        graphics.drawString(purchaseItems[buyIndex * 2 + 1], 61, 120 + height / 2 + line2Y, 20);
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("购买", 0, screenHeight - normalFont.getHeight(), 20);
        graphics.drawString("返回",
            screenWidth - normalFont.stringWidth("返回"),
            screenHeight - normalFont.getHeight(), 20);
        // Both labels are drawn twice, black and then yellow one pixel up and left, which gives
        // them a shadow.
        graphics.setColor(0xffff66);
        graphics.drawString("购买", 1, screenHeight - normalFont.getHeight() - 1, 20);
        graphics.drawString("返回",
            screenWidth - normalFont.stringWidth("返回") - 1,
            screenHeight - normalFont.getHeight() - 1, 20);
        graphics.setColor(0);
        graphics.setFont(normalFont);
        if (screenWidth != 128) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, offsetY);
            graphics.setColor(0xffff66);
            graphics.drawString("优惠大行动",
                (screenWidth - normalFont.stringWidth("优惠大行动")) / 2 - 1, 2, 20);
            graphics.drawString("买一次道具送一关",
                (screenWidth - normalFont.stringWidth("买一次道具送一关")) / 2 - 1, 25, 20);
            graphics.setColor(0);
        }
    }

    /**
     * The back key returns to the pause menu, the screen that opens this one.
     */
    private void updateInstructions() {
        if (keyStates[6] == 1) {
            state = 3;
        }
    }

    private void drawInstructions() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(peopleImages[currentLevel], 0, 0, 20);
        graphics.setColor(0);
        graphics.fillRect(
            (screenWidth - normalFont.stringWidth("通过触摸屏幕进行游戏")) / 2,
            (screenHeight - normalFont.getHeight()) / 2,
            normalFont.stringWidth("通过触摸屏幕进行游戏"), normalFont.getHeight());
        graphics.setColor(0xffffff);
        graphics.drawString("通过触摸屏幕进行游戏",
            (screenWidth - normalFont.stringWidth("通过触摸屏幕进行游戏")) / 2,
            (screenHeight - normalFont.getHeight()) / 2, 20);
        graphics.setFont(normalFont);
        graphics.setColor(0);
        graphics.drawString("返回",
            screenWidth - normalFont.stringWidth("返回"),
            screenHeight - normalFont.getHeight(), 20);
        graphics.setColor(0xffff66);
        graphics.drawString("返回",
            screenWidth - normalFont.stringWidth("返回") - 1,
            screenHeight - normalFont.getHeight() - 1, 20);
    }

    /**
     * With all ten pictures unlocked, left and right wrap around. Otherwise they stop at the first
     * or last unlocked picture, and moving past an end, or any move when only one picture is
     * unlocked, shows the hint screen (state 10). A real move goes through state 15, which loads
     * the new picture. The back key frees every picture and returns to the main menu.
     */
    private void updateGallery() {
        if (levelCount == 10) {
            if (keyStates[2] == 1) {
                levelIndex--;
                state = 15;
            } else if (keyStates[3] == 1) {
                levelIndex++;
                state = 15;
            }
            levelIndex = levelIndex < 0 ? 9 : levelIndex;
            levelIndex = levelIndex > 9 ? 0 : levelIndex;
        } else {
            if (keyStates[2] == 1) {
                levelIndex--;
                state = 15;
                if (levelIndex < 0) {
                    levelIndex = 0;
                    state = 10;
                }
                if (levelCount == 1) {
                    state = 10;
                }
            } else if (keyStates[3] == 1) {
                levelIndex++;
                state = 15;
                if (levelIndex >= levelIndexes.length) {
                    levelIndex = levelIndexes.length - 1;
                    state = 10;
                }
                if (levelCount == 1) {
                    state = 10;
                }
            }
        }
        if (keyStates[6] == 1) {
            state = 2;
            for (int i = 0; i < 10; i++) {
                peopleImages[i] = null;
            }
            System.gc();
        }
    }

    /**
     * Loads the picture at levelIndex and frees the other unlocked ones, so only one gallery
     * picture is in memory at a time, then shows the gallery.
     */
    private void loadPeopleImage() {
        for (int i = 0; i < levelIndexes.length; i++) {
            if (i == levelIndex) {
                if (peopleImages[levelIndexes[i]] == null) {
                    peopleImages[levelIndexes[i]] = loadImage("/peo_".concat(String.valueOf(levelIndexes[i])).concat(".png"));
                }
            } else {
                peopleImages[levelIndexes[i]] = null;
                System.gc();
            }
        }
        state = 8;
    }

    private void drawLoading() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("载入中...",
            (screenWidth - normalFont.stringWidth("载入中...")) / 2,
            screenHeight - normalFont.getHeight(), 20);
    }

    private void drawGallery() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // While the picture is missing, only a loading line is drawn.
        if (peopleImages[levelIndexes[levelIndex]] == null) {
            graphics.drawString("载入中...",
                (screenWidth - normalFont.stringWidth("载入中...")) / 2,
                screenHeight - normalFont.getHeight(), 20);
        } else {
            graphics.drawImage(peopleImages[levelIndexes[levelIndex]], 0, 0, 20);
            graphics.setFont(normalFont);
            graphics.setColor(0);
            graphics.drawString("返回",
                screenWidth - normalFont.stringWidth("返回"),
                screenHeight - normalFont.getHeight(), 20);
        }
    }

    /**
     * On success, the selected picture is unlocked and each item is raised to at least two uses.
     * The message screen then returns to state 100, whose subState is still level select.
     */
    private void updateUnlockBuy() {
        if (keyStates[5] == 1) {
            if (purchase.sendPostfixSms(0)) {
                unlockLevel(levelSelection + 1);
                messageReturnState = 100;
                message = "购买成功！";
                if (bombCount < 2) {
                    bombCount = 2;
                }
                if (shuffleCount < 2) {
                    shuffleCount = 2;
                }
                if (hintCount < 2) {
                    hintCount = 2;
                }
                if (extraTimeCount < 2) {
                    extraTimeCount = 2;
                }
                saveRecord();
            } else {
                messageReturnState = 100;
                message = "购买失败！";
            }
            state = 13;
        } else if (keyStates[6] == 1) {
            state = 100;
        }
    }

    /**
     * The text is white at 240 px wide and black at other widths.
     */
    private void drawUnlockSms() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(otherBgImage, 0, 0, 20);
        graphics.setFont(normalFont);
        graphics.setColor(0);
        if (screenWidth == 240) {
            graphics.setColor(-1);
        }
        String l1 = "想随我进入游戏？";
        String l2 = "快发送短信吧！";
        String l3 = "只需2元";
        graphics.drawString(l1, (screenWidth - normalFont.stringWidth(l1)) / 2, (screenHeight - normalFont.getHeight() * 3) / 2, 20);
        graphics.drawString(l2, (screenWidth - normalFont.stringWidth(l2)) / 2, (screenHeight - normalFont.getHeight() * 3) / 2 + normalFont.getHeight(), 20);
        graphics.drawString(l3, (screenWidth - normalFont.stringWidth(l2)) / 2, (screenHeight - normalFont.getHeight() * 3) / 2 + normalFont.getHeight() * 2, 20);
        graphics.drawString("发送短信", 0, screenHeight - normalFont.getHeight(), 20);
        graphics.drawString("返回", screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), 20);
    }

    private void drawItemSms() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(otherBgImage, 0, 0, 20);
        graphics.setFont(normalFont);
        graphics.setColor(0xffffff);
        String itemName = "";
        // Item names follow the same buyIndex order as updateBuy's credits.
        switch (buyIndex) {
        case 0:
            itemName = "强力炸弹";
            break;
        case 1:
            itemName = "重新排列";
            break;
        case 2:
            itemName = "图案提示";
            break;
        case 3:
            itemName = "时间延长";
            break;
        default: break;
        }
        String l1 = "购买" + itemName + "吗？";
        String l2 = "赶快发送短信吧！";
        String l4 = "还送你一关";
        String l3 = "只需2元";
        graphics.drawString(l1, (screenWidth - normalFont.stringWidth(l1)) / 2,
            (screenHeight - normalFont.getHeight() * 3) / 2 - 20, 20);
        graphics.drawString(l2, (screenWidth - normalFont.stringWidth(l2)) / 2,
            (screenHeight - normalFont.getHeight() * 3) / 2 + normalFont.getHeight() - 20, 20);
        graphics.drawString(l4, (screenWidth - normalFont.stringWidth(l2)) / 2,
            (screenHeight - normalFont.getHeight() * 3) / 2 + normalFont.getHeight() * 2 - 20, 20);
        graphics.drawString(l3, (screenWidth - normalFont.stringWidth(l2)) / 2,
            (screenHeight - normalFont.getHeight() * 3) / 2 + normalFont.getHeight() * 3 - 20, 20);
        graphics.drawString("发送短信", 0, screenHeight - normalFont.getHeight(), 20);
        graphics.drawString("返回", screenWidth - normalFont.stringWidth("返回"), screenHeight - normalFont.getHeight(), 20);
    }

    /**
     * The back key leaves the message screen for messageReturnState.
     */
    private void updateReturn() {
        if (keyStates[6] == 1) {
            state = messageReturnState;
            System.gc();
        }
    }

    private void drawMessage() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(otherBgImage, 0, 0, 20);
        graphics.setFont(normalFont);
        graphics.setColor(0xffffff);
        graphics.drawString(message,
            (screenWidth - normalFont.stringWidth(message)) / 2,
            (screenHeight - normalFont.getHeight()) / 2, 20);
        graphics.drawString("返回",
            screenWidth - normalFont.stringWidth("返回"),
            screenHeight - normalFont.getHeight(), 20);
    }

    /**
     * The back key, which any tap on this screen also sets, returns to the gallery.
     */
    private void updateGalleryHint() {
        if (keyStates[6] == 1) {
            state = 8;
        }
    }

    private void drawGalleryHint() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(otherBgImage, 0, 0, 20);
        graphics.setFont(normalFont);
        graphics.setColor(0xffffff);
        int x = (screenWidth - normalFont.stringWidth(galleryHintLines[0])) / 2;
        int y = (screenHeight - normalFont.getHeight() * 2) / 2;
        graphics.drawString(galleryHintLines[0], x, y, 20);
        graphics.drawString(galleryHintLines[1], x, y + normalFont.getHeight(), 20);
        x = (screenWidth - normalFont.stringWidth(galleryHintLines[2])) / 2;
        graphics.drawString(galleryHintLines[2], x, y + normalFont.getHeight() * 3, 20);
    }

    /**
     * A missing image gives a blank 2 x 2 mutable image, so callers can still draw and measure the
     * result.
     */
    private Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            TraceLog.trace("readImage ".concat(path).concat(" error!"));
            e.printStackTrace();
            return Image.createImage(2, 2);
        }
    }

    /**
     * Returns a value in [min, max]. nextInt % span lies in (-span, span), so its absolute value
     * is in [0, span). Example: (0, 5) with nextInt -13 gives |-13 % 6| = 1. Equal bounds return
     * min, and reversed bounds return -1.
     */
    public static int randomInt(int min, int max) {
        try {
            if (max == min) {
                return min;
            }
            if (max < min) {
                return -1;
            }
            return Math.abs(random.nextInt() % (max - min + 1)) + min;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads sizes from the loaded images, so it must run after the loading steps that set them.
     */
    public void measureImages() {
        topBarHeight = topBarImage.getHeight();
        bottomBarHeight = bottomBarImage.getHeight();
        // The digit strip holds ten glyphs side by side.
        digitWidth = numberImage.getWidth() / 10;
        digitHeight = numberImage.getHeight();
        explosionWidth = explosionImages[0].getWidth();
        explosionHeight = explosionImages[0].getHeight();
        timeBarWidth = timeBarImage.getWidth();
        timeBarHeight = timeBarImage.getHeight();
        popWidth = popMenuImage.getWidth();
        popHeight = popMenuImage.getHeight();
        levelImageWidth = levelImages[0].getWidth();
        levelImageHeight = levelImages[0].getHeight();
    }

    /**
     * Sets the title animation target and lays out the tile area, then opens the main menu.
     */
    public void initMap() {
        nameWidth = nameImage.getWidth();
        nameHeight = nameImage.getHeight();
        introTarget = (screenWidth - nameWidth) / 2;
        mapWidth = 182;
        mapHeight = 208;
        // Centres the 182 px area in the space to the right of a 23 px strip: (240 - 182 - 23) / 2
        // + 23 = 40.
        mapOffsetX = (screenWidth - mapWidth - 23) / 2 + 23;
        mapOffsetY = topBarHeight + (screenHeight - mapHeight - topBarHeight - bottomBarHeight) / 2;
        try {
            // A new offscreen image is created on every call. If that fails, mapImage and
            // mapGraphics keep their previous values.
            mapImage = Image.createImage(mapWidth, mapHeight);
            mapGraphics = mapImage.getGraphics();
        } catch (Exception e) {
            TraceLog.trace("create mapImage error!");
        }
        mapX = mapOffsetX;
        mapY = mapOffsetY;
        state = 2;
    }

    /**
     * Resets the warning, cursor, tile count and clock, deals a new board, and picks slideMode,
     * picture, time limit and copiesPerFace for the stage. With advance 0, play starts at the
     * first stage of currentLevel; with 1, levelNumber goes up by one.
     */
    private void startLevel(int advance) {
        warningOn = false;
        flashOn = false;
        flashTimer = 1;
        scrollOffset = 1;
        // The cursor starts at column 3, row 4 (splitCol and splitRow).
        cursorCol = splitCol;
        cursorRow = splitRow;
        // 56 tiles means 8 rows of 7.
        tilesLeft = 56;
        elapsed = 0;
        // shuffleTiles runs before copiesPerFace is recomputed below, so it uses the value from
        // the previous call (4 on the first call).
        shuffleTiles();
        state = 100;
        subState = 0;
        // Clears leftover animations from the previous board.
        if (animQueue != null && animQueue.size() > 0) {
            animQueue.removeAllElements();
        }
        if (effectQueue != null && effectQueue.size() > 0) {
            effectQueue.removeAllElements();
        }
        selFirstCol = -1;
        selFirstRow = -1;
        showSelection = false;
        if (advance == 0) {
            // Example: currentLevel 2 gives levelNumber 7, the first of stages 7 to 9.
            levelNumber = currentLevel * 3 + 1;
            // Reshuffles until at least one pair links, so a level never starts without a move.
            // hasMove(0) only tests.
            while (!hasMove(0)) {
                shuffleBoard();
            }
        } else if (advance == 1) {
            while (!hasMove(0)) {
                shuffleBoard();
            }
            levelNumber++;
        }
        // Selects how tiles slide after a pair is removed.
        switch (levelNumber) {
        case 1:
        case 2:
            slideMode = 0;
            break;
        case 3:
        case 4:
            slideMode = 1;
            break;
        case 5:
            slideMode = 2;
            break;
        case 6:
        case 7:
            slideMode = 4;
            break;
        case 8:
            slideMode = 3;
            break;
        case 9:
        case 10:
            slideMode = 5;
            break;
        case 11:
            slideMode = 6;
            break;
        case 12:
        case 13:
            slideMode = 7;
            break;
        case 14:
            slideMode = 8;
            break;
        case 15:
        case 16:
            slideMode = 9;
            break;
        case 17:
            slideMode = 10;
            break;
        case 18:
        case 19:
            slideMode = 11;
            break;
        case 20:
            slideMode = 12;
            break;
        case 21:
            slideMode = 1;
            break;
        case 22:
            slideMode = 0;
            break;
        case 23:
            slideMode = 8;
            break;
        case 24:
            slideMode = 9;
            break;
        case 25:
            slideMode = 0;
            break;
        case 26:
            slideMode = 11;
            break;
        case 27:
            slideMode = 12;
            break;
        case 28:
            slideMode = 9;
            break;
        case 29:
            slideMode = 9;
            break;
        case 30:
            slideMode = 0;
            break;
        default: break;
        }
        bombActive = false;
        // Example: stage 8 gives picture (8 - 1) / 3 = 2.
        currentLevel = (levelNumber - 1) / 3;
        if (peopleImages[currentLevel] == null) {
            peopleImages[currentLevel] = loadImage("/peo_".concat(String.valueOf(currentLevel)).concat(".png"));
        }
        // Some screen heights get 100 more frames at each difficulty.
        if (screenHeight == 208 || screenHeight == 150 || screenHeight == 114) {
            timeLimitEasy = 1400;
            timeLimitMedium = 1300;
            timeLimitHard = 1200;
        } else {
            timeLimitEasy = 1300;
            timeLimitMedium = 1200;
            timeLimitHard = 1100;
        }
        // Picture 0 gets 1500 frames, pictures 1 and 2 the easy limit, picture 3 the hard limit
        // and pictures 4..9 the medium limit. At 320 px high, those are 1300, 1100 and 1200
        // frames.
        if (currentLevel == 0) {
            totalTime = 1500;
        } else if (currentLevel == 1 || currentLevel == 2) {
            totalTime = timeLimitEasy;
        } else if (currentLevel <= 3 || currentLevel >= 20) {
            totalTime = timeLimitHard;
        } else {
            totalTime = timeLimitMedium;
        }
        if (currentLevel < 4) {
            copiesPerFace = 4;
        } else {
            copiesPerFace = 2;
        }
    }

    /**
     * Builds a new 8 x 7 board. Each chosen face is placed copiesPerFace times so every face can
     * be paired: 56 / 4 gives 14 faces, 56 / 2 gives 28 faces. When faceCount (36) faces are
     * enough, faces are picked without repeats.
     */
    private void shuffleTiles() {
        // Ceiling of 56 / copiesPerFace. Example: 3 would give 19.
        facesUsed = 56 % copiesPerFace == 0 ? 56 / copiesPerFace : 56 / copiesPerFace + 1;
        Vector tileSources = new Vector();
        Vector selected = new Vector();
        int i;
        int j;
        int v;
        // With 36 faces available, each face enters tileSources once. Otherwise the whole face
        // list is repeated, followed by its first facesUsed % faceCount faces.
        if (facesUsed <= faceCount) {
            for (i = 0; i < faceCount; i++) {
                tileSources.addElement(new Integer(i));
            }
        } else {
            for (i = 0; i < facesUsed / faceCount; i++) {
                for (j = 0; j < faceCount; j++) {
                    tileSources.addElement(new Integer(j));
                }
            }
            for (i = 0; i < facesUsed % faceCount; i++) {
                tileSources.addElement(new Integer(i));
            }
        }
        // Each pick removes its source entry, so no face is chosen twice. Each chosen face is
        // added copiesPerFace times.
        for (i = 0; i < facesUsed - 1; i++) {
            v = randomInt(0, tileSources.size() - 1);
            for (j = 0; j < copiesPerFace; j++) {
                selected.addElement(tileSources.elementAt(v));
            }
            tileSources.removeElementAt(v);
        }
        v = randomInt(0, tileSources.size() - 1);
        // The last face fills whatever is left, for example 56 - (14 - 1) * 4 = 4 when
        // copiesPerFace is 4.
        int remaining = 56 - (facesUsed - 1) * copiesPerFace;
        for (j = 0; j < remaining; j++) {
            selected.addElement(tileSources.elementAt(v));
        }
        // Deals the 56 tiles into random cells by taking entries from the selection at random
        // until it is empty.
        for (i = 0; i < 8; i++) {
            for (j = 0; j < 7; j++) {
                v = randomInt(0, selected.size() - 1);
                board[i][j] = (Integer) selected.elementAt(v);
                selected.removeElementAt(v);
            }
        }
        // Surrounds the copied board with a ring of -1.
        for (i = 0; i < 10; i++) {
            for (j = 0; j < 9; j++) {
                if (i == 0 || i == 9 || j == 0 || j == 8) {
                    boardWithBorder[i][j] = -1;
                } else {
                    boardWithBorder[i][j] = board[i - 1][j - 1];
                }
            }
        }
        // Repaints the offscreen tile image straight away.
        drawBoard(mapGraphics);
    }

    /**
     * Paints the picture shifted by the map position, so each empty cell shows the part of the
     * picture that lies behind it. Then each non-empty tile is drawn, 26 px per cell.
     */
    public void drawBoard(Graphics g) {
        g.setClip(0, 0, mapWidth, mapHeight);
        g.drawImage(peopleImages[currentLevel], -mapOffsetX, -mapOffsetY, 20);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 7; j++) {
                drawTile(g, j * 26, i * 26, board[i][j]);
            }
        }
    }

    /**
     * tile.png holds the faces stacked 26 px apart, so drawing it shifted up by tile * 26 inside a
     * 26 x 26 clip shows face tile. Example: face 3 is drawn at y - 78. An empty cell draws
     * nothing.
     */
    public void drawTile(Graphics g, int x, int y, int tile) {
        g.setClip(x, y, 26, 26);
        if (tile != -1) {
            g.drawImage(tileImage, x, y - tile * 26, 20);
        }
    }

    public void drawCursor() {
        // The marker is drawn one pixel left of the cell.
        graphics.drawImage(selectImage, mapX + cursorCol * 26 - 1, mapY + cursorRow * 26, 20);
        if (showSelection) {
            graphics.drawImage(selectImage, mapX + selFirstCol * 26 - 1, mapY + selFirstRow * 26, 20);
        }
    }

    /**
     * Tests, on a fresh copy of the grid, whether two unbordered cells link with at most two
     * bends. effectType 0 only tests, and 1 also queues a path animation. 2 removes the pair:
     * score goes up by 2, both cells are cleared, the selection is reset, a path and two
     * explosions are queued, and slideTiles runs. Returns whether a path exists.
     */
    private boolean tryConnect(int row1, int col1, int row2, int col2, int effectType) {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 9; j++) {
                pathBoard[i][j] = boardWithBorder[i][j];
            }
        }
        // Points the search towards the target first, so the path found tends to be direct.
        setDirections(row1, col1, row2, col2);
        pathDirs.removeAllElements();
        // The start cell must read as empty, because findPath rejects any non-empty cell it
        // enters.
        pathBoard[row1 + 1][col1 + 1] = -1;
        // fromDir -1 matches no direction, so the first step counts as the first segment.
        if (findPath(row1 + 1, col1 + 1, row2 + 1, col2 + 1, -1, 0) == 1) {
            switch (effectType) {
            case 1:
                animQueue.addElement(new PathDrawer(this, row1, col1, pathDirs));
                break;
            case 2:
                score += 2;
                boardWithBorder[row1 + 1][col1 + 1] = -1;
                boardWithBorder[row2 + 1][col2 + 1] = -1;
                showSelection = false;
                selFirstCol = -1;
                selFirstRow = -1;
                animQueue.addElement(new PathDrawer(this, row1, col1, pathDirs));
                effectQueue.addElement(new Explosion(mapX + col1 * 26, mapY + row1 * 26));
                effectQueue.addElement(new Explosion(mapX + col2 * 26, mapY + row2 * 26));
                // Sliding happens after both cells are cleared, and the coordinates are bordered.
                slideTiles(row1 + 1, col1 + 1, row2 + 1, col2 + 1);
                break;
            default: break;
            }
            return true;
        }
        return false;
    }

    /**
     * Packs the non-empty cells of rows rowStart..rowEnd in column col, keeping their order. Mode
     * 0 packs towards rowEnd (down) and mode 1 towards rowStart (up), leaving the gaps at the
     * other end. Example: mode 0 on rows 1..4 holding A, empty, B, empty gives empty, empty, A, B.
     */
    public void slideColumn(int row, int col, int rowStart, int rowEnd, int mode) {
        // A range of fewer than two rows has nothing to pack.
        if (rowStart >= rowEnd) {
            return;
        }
        int total = rowEnd - rowStart + 1;
        int[] temp = new int[total];
        int k;
        for (k = 0; k < total; k++) {
            temp[k] = -1;
        }
        switch (mode) {
        case 0:
            k = 0;
            for (int r = 0; r < total; r++) {
                if (boardWithBorder[rowEnd - r][col] != -1) {
                    temp[k++] = boardWithBorder[rowEnd - r][col];
                }
            }
            for (k = 0; k < total; k++) {
                boardWithBorder[rowEnd - k][col] = temp[k];
            }
            break;
        case 1:
            k = 0;
            for (int r = 0; r < total; r++) {
                if (boardWithBorder[rowStart + r][col] != -1) {
                    temp[k++] = boardWithBorder[rowStart + r][col];
                }
            }
            for (k = 0; k < total; k++) {
                boardWithBorder[rowStart + k][col] = temp[k];
            }
            break;
        default: break;
        }
    }

    /**
     * Row version of slideColumn: mode 0 packs columns colStart..colEnd towards colStart (left),
     * and mode 1 packs them towards colEnd (right).
     */
    public void slideRow(int row, int col, int colStart, int colEnd, int mode) {
        if (colStart >= colEnd) {
            return;
        }
        int total = colEnd - colStart + 1;
        int[] temp = new int[total];
        int k;
        for (k = 0; k < total; k++) {
            temp[k] = -1;
        }
        switch (mode) {
        case 0:
            k = 0;
            for (int r = 0; r < total; r++) {
                if (boardWithBorder[row][colStart + r] != -1) {
                    temp[k++] = boardWithBorder[row][colStart + r];
                }
            }
            for (k = 0; k < total; k++) {
                boardWithBorder[row][colStart + k] = temp[k];
            }
            break;
        case 1:
            k = 0;
            for (int r = 0; r < total; r++) {
                if (boardWithBorder[row][colEnd - r] != -1) {
                    temp[k++] = boardWithBorder[row][colEnd - r];
                }
            }
            for (k = 0; k < total; k++) {
                boardWithBorder[row][colEnd - k] = temp[k];
            }
            break;
        default: break;
        }
    }

    /**
     * Quadrant slide. splitCol (3) splits the columns and splitRow (4) splits the rows.
     * Regions: 1 top right, 2 top left, 3 bottom left, 4 bottom right. Mode 0 packs the row and
     * pulls tiles vertically towards the centre splits. Mode 1 packs both ways towards the
     * quadrant's outer edges.
     */
    public void fillGap(int row1, int col1, int mode) {
        int rowFlag = 0;
        int region;
        // Cells up to splitCol are in the left half, and cells up to splitRow are in the top half.
        if (col1 <= splitCol) {
            if (row1 <= splitRow) {
                region = 2;
            } else {
                region = 3;
            }
        } else if (row1 <= splitRow) {
            region = 1;
        } else {
            region = 4;
        }
        switch (region) {
        case 1:
            switch (mode) {
            case 0:
                // In the top-right region, the right half of the row is packed towards splitCol +
                // 1. Each column from col1 rightwards whose cell in this row is now empty, with a
                // tile somewhere above it, then pulls rows 1..row1 down.
                slideRow(row1, col1, splitCol + 1, 7, 0);
                for (int i = col1; i <= 7; i++) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j >= 1; j--) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, 1, row1, 0);
                                break;
                            }
                        }
                    }
                }
                break;
            case 1:
                // Packs the right half towards column 7, then, for each emptied column from col1
                // leftwards, packs the top half (rows 1..splitRow) upwards.
                slideRow(row1, col1, splitCol + 1, 7, 1);
                for (int i = col1; i >= splitCol + 1; i--) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j <= splitRow; j++) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, 1, splitRow, 1);
                                break;
                            }
                        }
                    }
                }
                break;
            default: break;
            }
            break;
        case 2:
            switch (mode) {
            case 0:
                // In the top-left region, the left half is packed towards splitCol, and emptied
                // columns from col1 leftwards pull rows 1..row1 down.
                slideRow(row1, col1, 1, splitCol, 1);
                for (int i = col1; i >= 1; i--) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j >= 1; j--) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, 1, row1, 0);
                                break;
                            }
                        }
                    }
                }
                break;
            case 1:
                slideRow(row1, col1, 1, splitCol, 0);
                for (int i = col1; i <= splitCol; i++) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j <= splitRow; j++) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, 1, splitRow, 1);
                                break;
                            }
                        }
                    }
                }
                break;
            default: break;
            }
            break;
        case 3:
            switch (mode) {
            case 0:
                // In the bottom-left region, emptied columns pull rows row1..8 up, so the tiles
                // below fill the gap.
                slideRow(row1, col1, 1, splitCol, 1);
                for (int i = col1; i >= 1; i--) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j <= 8; j++) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, row1, 8, 1);
                                break;
                            }
                        }
                    }
                }
                break;
            case 1:
                // Packs the left half leftwards, then packs the bottom half (rows splitRow + 1..8)
                // down in each emptied column from col1 up to splitCol.
                slideRow(row1, col1, 1, splitCol, 0);
                for (int i = col1; i <= splitCol; i++) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j > splitRow; j--) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, splitRow + 1, 8, 0);
                                break;
                            }
                        }
                    }
                }
                break;
            default: break;
            }
            break;
        case 4:
            switch (mode) {
            case 0:
                // The bottom-right region mirrors the bottom-left one, with the right half packed
                // towards splitCol + 1.
                slideRow(row1, col1, splitCol + 1, 7, 0);
                for (int i = col1; i <= 7; i++) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j <= 8; j++) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, row1, 8, 1);
                                break;
                            }
                        }
                    }
                }
                break;
            case 1:
                slideRow(row1, col1, splitCol + 1, 7, 1);
                for (int i = col1; i >= splitCol + 1; i--) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j > splitRow; j--) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, splitRow + 1, 8, 0);
                                break;
                            }
                        }
                    }
                }
                break;
            default: break;
            }
            break;
        default: break;
        }
    }

    /**
     * Rows and columns are bordered indices (rows 1..8, columns 1..7). slideMode values: 0
     * leaves the gaps; 1 drops tiles down; 2 pulls them up; 3, 7 and 8 pack rows left; 4, 9 and 10
     * pack rows right; 5 pushes each row half away from the column split; 6 does the same with
     * column halves; 11 and 12 use fillGap.
     */
    private void slideTiles(int row1, int col1, int row2, int col2) {
        switch (slideMode) {
        case 1:
            // Both calls pack a whole column down. If both cells are in the same column, the
            // second call finds it already packed.
            slideColumn(row1, col1, 1, 8, 0);
            slideColumn(row2, col2, 1, 8, 0);
            break;
        case 2:
            slideColumn(row1, col1, 1, 8, 1);
            slideColumn(row2, col2, 1, 8, 1);
            break;
        case 3:
        case 7:
        case 8:
            slideRow(row1, col1, 1, 7, 0);
            slideRow(row2, col2, 1, 7, 0);
            // Mode 7: after the row is packed left, each column from col1 rightwards whose cell in
            // that row became empty pulls rows row1..8 up, if anything lies below.
            if (slideMode == 7) {
                for (int i = col1; i <= 7; i++) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j <= 8; j++) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, row1, 8, 1);
                                break;
                            }
                        }
                    }
                }
                for (int i = col2; i <= 7; i++) {
                    if (boardWithBorder[row2][i] == -1) {
                        for (int j = row2; j <= 8; j++) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row2, i, row2, 8, 1);
                                break;
                            }
                        }
                    }
                }
            } else if (slideMode == 8) {
                for (int i = col1; i <= 7; i++) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j >= 1; j--) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, 1, row1, 0);
                                break;
                            }
                        }
                    }
                }
                for (int i = col2; i <= 7; i++) {
                    if (boardWithBorder[row2][i] == -1) {
                        for (int j = row2; j >= 1; j--) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row2, i, 1, row2, 0);
                                break;
                            }
                        }
                    }
                }
            }
            break;
        case 4:
        case 9:
        case 10:
            slideRow(row1, col1, 1, 7, 1);
            slideRow(row2, col2, 1, 7, 1);
            // Modes 9 and 10 mirror modes 7 and 8 after packing right, scanning columns from col
            // leftwards.
            if (slideMode == 9) {
                for (int i = col1; i >= 1; i--) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j <= 8; j++) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, row1, 8, 1);
                                break;
                            }
                        }
                    }
                }
                for (int i = col2; i >= 1; i--) {
                    if (boardWithBorder[row2][i] == -1) {
                        for (int j = row2; j <= 8; j++) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row2, i, row2, 8, 1);
                                break;
                            }
                        }
                    }
                }
            } else if (slideMode == 10) {
                for (int i = col1; i >= 1; i--) {
                    if (boardWithBorder[row1][i] == -1) {
                        for (int j = row1; j >= 1; j--) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row1, i, 1, row1, 0);
                                break;
                            }
                        }
                    }
                }
                for (int i = col2; i >= 1; i--) {
                    if (boardWithBorder[row2][i] == -1) {
                        for (int j = row2; j >= 1; j--) {
                            if (boardWithBorder[j][i] != -1) {
                                slideColumn(row2, i, 1, row2, 0);
                                break;
                            }
                        }
                    }
                }
            }
            break;
        case 5:
            // Columns 1..splitCol pack left within that half, and columns splitCol + 1..7 pack
            // right within theirs.
            if (col1 <= splitCol) {
                slideRow(row1, col1, 1, splitCol, 0);
            } else {
                slideRow(row1, col1, splitCol + 1, 7, 1);
            }
            if (col2 <= splitCol) {
                slideRow(row2, col2, 1, splitCol, 0);
            } else {
                slideRow(row2, col2, splitCol + 1, 7, 1);
            }
            break;
        case 6:
            // Rows 1..splitRow pack up within that half, and rows splitRow + 1..8 pack down within
            // theirs.
            if (row1 <= splitRow) {
                slideColumn(row1, col1, 1, splitRow, 1);
            } else {
                slideColumn(row1, col1, splitRow + 1, 8, 0);
            }
            if (row2 <= splitRow) {
                slideColumn(row2, col2, 1, splitRow, 1);
            } else {
                slideColumn(row2, col2, splitRow + 1, 8, 0);
            }
            break;
        case 11:
            fillGap(row1, col1, 0);
            fillGap(row2, col2, 0);
            break;
        case 12:
            fillGap(row1, col1, 1);
            fillGap(row2, col2, 1);
            break;
        default: break;
        }
    }

    // Orders the search directions so the path search tries heading towards the target first.
    private void setDirections(int row1, int col1, int row2, int col2) {
        // Example: from (2, 1) to (5, 4), south gets 0, east 1, west 2 and north 3, so the search
        // tries south, east, west, then north.
        if (row2 == row1) {
            if (col2 > col1) {
                dirEast = 0;
                dirWest = 3;
            } else {
                dirWest = 0;
                dirEast = 3;
            }
            dirNorth = 1;
            dirSouth = 2;
        } else if (col2 == col1) {
            if (row2 > row1) {
                dirSouth = 0;
                dirNorth = 3;
            } else {
                dirNorth = 0;
                dirSouth = 3;
            }
            dirWest = 1;
            dirEast = 2;
        } else {
            if (row2 > row1) {
                dirSouth = 0;
                dirNorth = 3;
            } else {
                dirNorth = 0;
                dirSouth = 3;
            }
            if (col2 > col1) {
                dirEast = 1;
                dirWest = 2;
            } else {
                dirWest = 1;
                dirEast = 2;
            }
        }
    }

    /**
     * Depth-first search on pathBoard in bordered coordinates. Returns 1 when (endRow, endCol) is
     * reached within maxTurns segments and -1 otherwise. Cells on the current path are marked -2
     * so the search cannot loop, and a cell that leads nowhere is reset to -1 so other branches
     * can use it.
     */
    private int findPath(int startRow, int startCol, int endRow, int endCol, int fromDir, int turns) {
        // Steps off the grid fail, and the border ring means a path never needs to leave it.
        if (startRow < 0 || startRow >= 10 || startCol < 0 || startCol >= 9) {
            return -1;
        }
        if (turns > maxTurns) {
            return -1;
        }
        // The target is checked before the emptiness test, so a path may end on the matching tile.
        if (startRow == endRow && startCol == endCol) {
            return 1;
        }
        if (pathBoard[startRow][startCol] != -1) {
            return -1;
        }
        pathBoard[startRow][startCol] = -2;
        int found = -1;
        // i runs through the search ranks. The direction whose value equals i is tried, and the
        // loop stops at the first success.
        for (int i = 0; found != 1 && i != dirCount; i++) {
            int newTurns;
            if (i == dirNorth) {
                // Moving along the same axis keeps the segment count, and any other move starts a
                // new segment.
                newTurns = (fromDir == dirNorth || fromDir == dirSouth) ? turns : turns + 1;
                found = findPath(startRow - 1, startCol, endRow, endCol, dirNorth, newTurns);
                if (found == 1) {
                    // Steps are recorded only on the successful branch, in the order the recursion
                    // returns.
                    pathDirs.addElement("N");
                }
            } else if (i == dirSouth) {
                newTurns = (fromDir == dirNorth || fromDir == dirSouth) ? turns : turns + 1;
                found = findPath(startRow + 1, startCol, endRow, endCol, dirSouth, newTurns);
                if (found == 1) {
                    pathDirs.addElement("S");
                }
            } else if (i == dirEast) {
                newTurns = (fromDir == dirEast || fromDir == dirWest) ? turns : turns + 1;
                found = findPath(startRow, startCol + 1, endRow, endCol, dirEast, newTurns);
                if (found == 1) {
                    pathDirs.addElement("E");
                }
            } else if (i == dirWest) {
                newTurns = (fromDir == dirEast || fromDir == dirWest) ? turns : turns + 1;
                found = findPath(startRow, startCol - 1, endRow, endCol, dirWest, newTurns);
                if (found == 1) {
                    pathDirs.addElement("W");
                }
            }
        }
        if (found != 1) {
            pathBoard[startRow][startCol] = -1;
        }
        return found;
    }

    /**
     * Redeals the faces still on the board among the occupied cells, leaving empty cells where
     * they are, then copies the grid into board. It does not check that a pair links; callers loop
     * on hasMove.
     */
    private void shuffleBoard() {
        if (tileBag.size() > 0) {
            tileBag.removeAllElements();
        }
        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 7; j++) {
                if (boardWithBorder[i][j] != -1) {
                    tileBag.addElement(new Integer(boardWithBorder[i][j]));
                }
            }
        }
        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 7; j++) {
                if (boardWithBorder[i][j] != -1) {
                    int idx = randomInt(0, tileBag.size() - 1);
                    boardWithBorder[i][j] = (Integer) tileBag.elementAt(idx);
                    tileBag.removeElementAt(idx);
                }
            }
        }
        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 7; j++) {
                board[i - 1][j - 1] = boardWithBorder[i][j];
            }
        }
    }

    /**
     * Looks for an equal pair that links, checking each tile against every tile after it in
     * row-major order, and stops at the first one. mode is passed to tryConnect as effectType: 0
     * only tests, and 1 also animates the path found.
     */
    private boolean hasMove(int mode) {
        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 7; j++) {
                if (boardWithBorder[i][j] != -1) {
                    for (int k = i; k <= 8; k++) {
                        // In the tile's own row the scan starts one column to the right; later
                        // rows start at column 1.
                        for (int l = k == i ? j + 1 : 1; l <= 7; l++) {
                            if (boardWithBorder[i][j] == boardWithBorder[k][l] &&
                                tryConnect(i - 1, j - 1, k - 1, l - 1, mode)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the first linkable pair for bomb mode. Returns false only on an empty board. When
     * tiles remain but none can link, it shuffles and takes one off bombPairs, so the shuffle
     * does not count as a cleared pair.
     */
    private boolean removeFirstPair() {
        // Resets the frame count, so the next pair is removed nine frames later.
        animCounter = 0;
        int remaining = 0;
        int before = 0;
        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 7; j++) {
                if (boardWithBorder[i][j] != -1) {
                    remaining++;
                }
            }
        }
        if (remaining <= 0) {
            return false;
        }
        before = remaining;
        for (int i = 1; i <= 8; i++) {
            for (int j = 1; j <= 7; j++) {
                if (boardWithBorder[i][j] != -1) {
                    for (int k = i; k <= 8; k++) {
                        for (int l = k == i ? j + 1 : 1; l <= 7; l++) {
                            // Same scan as hasMove, but type 2 removes the pair.
                            if (boardWithBorder[i][j] == boardWithBorder[k][l] &&
                                tryConnect(i - 1, j - 1, k - 1, l - 1, 2)) {
                                remaining -= 2;
                                tilesLeft -= 2;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        if (before == remaining && remaining > 0) {
            bombPairs--;
            shuffleBoard();
            return true;
        }
        return false;
    }

    /**
     * Background music. update and toggleMusic start and stop it and read its playing flag.
     */
    public SoundPlayer midi = null;
    public boolean spareFlagM = false;
    public boolean spareFlagN = false;
    /**
     * Scrolling text panel for the help screens. keyPressed and keyReleased forward keys to it
     * while help is open.
     */
    public ScrollTextCanvas menuPanel = null;
    public int spareShort = 0;
    /**
     * Unlocked picture indices in ascending order, rebuilt each time the gallery opens.
     */
    private int[] levelIndexes;
    /**
     * Set while the canvas is hidden and cleared by showNotify or any key or tap. While it is set,
     * play does not advance.
     */
    private boolean paused = false;
    /**
     * The shop's text box. It is created when the shop opens and retitled when the highlight
     * moves.
     */
    public TextItem dialog;

    // Explosion animation drawn over a removed tile.
    private class Explosion {
        public int x;
        public int y;
        public int frame;
        public boolean active;

        /**
         * Starts active at frame 0, at screen coordinates.
         */
        Explosion(int x, int y) {
            active = true;
            this.x = x;
            this.y = y;
        }

        /**
         * Draws the current frame, clipped to one frame's size, then advances. After the last
         * image the explosion turns inactive, so it lasts five paints, at least 0.5 s at the 100
         * ms frame period.
         */
        public void draw(Graphics g) {
            if (active && frame >= 0) {
                g.setClip(x, y, explosionWidth, explosionHeight);
                g.drawImage(explosionImages[frame], x, y, 20);
            }
            frame++;
            if (frame >= explosionImages.length) {
                active = false;
            }
        }
    }
}
