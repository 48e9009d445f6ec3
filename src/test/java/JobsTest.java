/*
 * Runs the real MIDlet in MicroEmulator's headless phone and drives it as a player would, one test
 * per job or rule. startPhone launches the phone once, then stops the MIDlet's own game loop, so
 * each test builds a GameCanvas of its own and advances it only through step, which runs update
 * and then paint into a 240 x 320 image. press, tap and tapCell feed input between frames, lay and
 * rows write and read the board as strings, get and call reach private members by reflection, and
 * store reads the saved record. The static key arrays and the record store are shared, so
 * clearStore resets them before every test, and name order runs job01 while the MIDlet's first
 * canvas is still on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * One test a job, through the real MIDlet started in MicroEmulator's headless phone, with the
 * game loop stopped and frames stepped as a player presses keys and taps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Key codes as handed to keyPressed; rule04 shows UP, DOWN and RIGHT land in keyStates slots
     * 0, 1 and 3.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    /**
     * Matches the 240 x 320 device given to the phone; every frame paints here so rgb and hasWhite
     * can read real pixels.
     */
    static Image screen;
    static GameCanvas c;
    /**
     * A Vector, so the listener can add from whatever thread the emulator reports on while a test
     * reads it.
     */
    static final Vector<String> messages = new Vector<String>();

    @BeforeClass
    public static void startPhone() throws Exception {
        // Registered before the phone starts, so no message from startup is lost.
        Message.addListener((level, title, text, error) -> messages.add(text));
        // The record store lives in memory, and loading the MIDlet through the system class loader
        // makes LLK_MIDlet.instance the same static field this test reads.
        Thread phone = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
            "--appclassloader", "system", "--resizableDevice", "240", "320", "LLK_MIDlet"}));
        // A daemon, so the running phone does not keep the JVM alive once the tests end.
        phone.setDaemon(true);
        phone.start();
        // With old null, this waits for the first MIDlet to exist at all.
        stopLoop(null);
        screen = Image.createImage(240, 320);
    }

    /** Waits for a MIDlet other than the given one to start its canvas, then ends its game loop. */
    static void stopLoop(LLK_MIDlet old) throws Exception {
        // Waits at most 200 x 50 ms = 10 s; with old null the first check is true while instance
        // is still null, so the later checks, which would dereference it, are skipped.
        for (int i = 0; i < 200 && (LLK_MIDlet.instance == old || LLK_MIDlet.instance.canvas == null
            || LLK_MIDlet.instance.canvas.currentThread == null); i++) {
            Thread.sleep(50);
        }
        // Clearing the static gameThread ends the loop, and the join waits for it, so no frame of
        // the MIDlet's own thread runs alongside a test's steps.
        GameCanvas.gameThread = null;
        LLK_MIDlet.instance.canvas.currentThread.join();
    }

    /** Each test starts on a new canvas of the MIDlet, with an empty record store. */
    @Before
    public void clearStore() throws Exception {
        // listRecordStores gives null while no store exists, so the delete is tried only after
        // some earlier test has saved.
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("LLK");
        }
        // Both arrays are static and shared by every canvas, so a key still down at the end of one
        // test would otherwise reach the next.
        Arrays.fill(GameCanvas.keyStates, (byte) 0);
        Arrays.fill(GameCanvas.keyPending, (byte) 0);
    }

    /**
     * Paint is part of a frame too: PathDrawer.draw counts its steps there, so a drawn link only
     * expires as frames are painted.
     */
    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            c.update();
            c.paint(screen.getGraphics());
        }
    }

    /**
     * One frame sees the press; the four after the release let the key's state fall through -1
     * back to 0, as rule04 traces, before the next press.
     */
    static void press(int key) {
        c.keyPressed(key);
        step(1);
        c.keyReleased(key);
        step(4);
    }

    /**
     * No pointerReleased is sent; a single frame is enough for the canvas to act on the press.
     */
    static void tap(int x, int y) {
        c.pointerPressed(x, y);
        step(1);
    }

    /**
     * Aims at the centre of a 26 px cell, so row 3, column 0 is tapped at (mapOffsetX + 13,
     * mapOffsetY + 91).
     */
    static void tapCell(int row, int col) {
        tap(c.mapOffsetX + col * 26 + 13, c.mapOffsetY + row * 26 + 13);
    }

    /** A new canvas stepped through splash, loading and the title to the carousel on 开始游戏. */
    static void toMenu() {
        // Per job01, 41 frames take a new canvas from state 1 through 0 to 2; the 80 here leave
        // room past that.
        c = new GameCanvas(LLK_MIDlet.instance);
        step(80);
        press(FIRE);
        step(30);
    }

    /** From the carousel through the loading bar into level select. */
    static void toLevelSelect() {
        toMenu();
        press(FIRE);
        step(25);
    }

    /** Into the first level of picture 1. */
    static void toPlay() {
        toLevelSelect();
        press(FIRE);
    }

    /**
     * Returns the value boxed, so assertEquals(3, get(...)) compares two Integers.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(c);
    }

    /**
     * Finds a method whose parameters are all int and as many as the arguments, so
     * call("highestUnlockedLevel") finds the one with none; results come back boxed, as with get.
     */
    static Object call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(c, values);
    }

    /**
     * Lays out the board from 8 rows of 7: '.' empty, a letter a face, '=' a blocker face of its
     * own that matches nothing.
     */
    static void lay(String... rows) {
        // Whole rows are filled, so the border ring around the map is empty and links may run
        // through it.
        for (int i = 0; i < 10; i++) {
            Arrays.fill(c.boardWithBorder[i], -1);
        }
        for (int r = 0; r < 8; r++) {
            for (int col = 0; col < 7; col++) {
                char ch = rows[r].charAt(col);
                // A blocker's value is unique per cell, for example row 1, column 3 gives 110, so
                // no two blockers ever match; rows shows any value of 100 or more as '='.
                int v = ch == '.' ? -1 : ch == '=' ? 100 + r * 7 + col : ch - 'a';
                c.board[r][col] = v;
                // The same value goes into board and, shifted by one row and column, into the
                // ringed copy.
                c.boardWithBorder[r + 1][col + 1] = v;
            }
        }
    }

    /**
     * Reads the ringed copy, one string of eight 7-character rows joined by '/', so it shows what
     * slides moved there.
     */
    static String rows() {
        StringBuilder s = new StringBuilder();
        for (int r = 1; r <= 8; r++) {
            for (int col = 1; col <= 7; col++) {
                int v = c.boardWithBorder[r][col];
                s.append(v == -1 ? '.' : v >= 100 ? '=' : (char) ('a' + v));
            }
            s.append(r < 8 ? "/" : "");
        }
        return s.toString();
    }

    static int rgb(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so the result compares with plain 0xRRGGBB colours.
        return px[0] & 0xffffff;
    }

    /**
     * Used to tell that text was drawn, since ScrollTextCanvas paints its lines in 0xffffff.
     */
    static boolean hasWhite(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        screen.getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == 0xffffff) {
                return true;
            }
        }
        return false;
    }

    static int[] store() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("LLK", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Five ints from record 1; job08 and job09 show the first is unlockMask, the third
        // shuffleCount and the fifth extraTimeCount.
        return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()};
    }

    @Test
    public void job01StartShowsSplashLoadingAndMainMenu() {
        // Runs first by name, while the MIDlet's own canvas is still current on the display.
        assertSame(LLK_MIDlet.instance.canvas, Display.getDisplay(LLK_MIDlet.instance).getCurrent());
        c = new GameCanvas(LLK_MIDlet.instance);
        assertEquals(1, c.state);
        step(20);
        assertEquals(0, c.state);
        step(21);
        assertEquals(2, c.state);
        assertNotNull(c.mapImage);
    }

    @Test
    public void job02CarouselWrapsBothWaysAndOpensTheChosenItem() {
        toMenu();
        // LEFT and the tap at (215, 258) must cancel out, since two RIGHTs from there open state
        // 4, the help state job11 reaches with two RIGHTs from the start.
        press(LEFT);
        tap(215, 258);
        press(RIGHT);
        press(RIGHT);
        tap(100, 255);
        assertEquals(4, c.state);
    }

    @Test
    public void job03LevelSelectMovesByRowsAndStartsAPicture() throws Exception {
        toLevelSelect();
        assertEquals(-1, c.subState);
        // Frames go 0-2, 3-6 and 7-9 by row as in PositionTable; the trace starts on 0, moves
        // right along a row and wraps within it (6 to 3), LEFT wraps 7 to 9, and DOWN from the
        // last row wraps to frame 0.
        int[] keys = {DOWN, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, LEFT, DOWN, UP, UP};
        int[] expected = {3, 4, 5, 6, 3, 7, 9, 0, 7, 3};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(expected[i], get("levelSelection"));
        }
        // Frame 3 is picture 4, locked under the default mask, so fire opens state 11 instead of a
        // level.
        press(FIRE);
        assertEquals(11, c.state);
        press(RSOFT);
        assertEquals(100, c.state);
        tap(PositionTable.xCoords[0] + 20, PositionTable.yCoords[0] + 25);
        assertEquals(0, c.subState);
        assertEquals(1, c.levelNumber);
        int tiles = 0;
        for (int r = 0; r < 8; r++) {
            for (int col = 0; col < 7; col++) {
                tiles += c.board[r][col] == -1 ? 0 : 1;
            }
        }
        // Picture 1 begins at level 1 with all 56 cells filled.
        assertEquals(56, tiles);
    }

    @Test
    public void job04LinkedPairsVanishAndOthersStay() {
        toPlay();
        press(RIGHT);
        press(UP);
        // The cursor starts at row 4, column 3.
        assertEquals(4, c.cursorCol);
        assertEquals(3, c.cursorRow);
        lay("a===f=f", "...====", "==a====", "h.=====", "=..====", "==h====", "=====bc", "=====ee");
        String before = rows();
        // The two h's need three turns (right, down, right, down) and the b and c differ, so
        // neither pair goes and the board stays as laid.
        tapCell(3, 0);
        tapCell(5, 2);
        tapCell(6, 5);
        tapCell(6, 6);
        assertEquals(before, rows());
        assertEquals(56, c.tilesLeft);
        // (0,0) down, right and down to (2,2) is two turns, which adds 2 to the score and leaves a
        // red line through cell (1,1).
        tapCell(0, 0);
        tapCell(2, 2);
        assertEquals(2, c.score);
        assertEquals(54, c.tilesLeft);
        assertEquals(0xff0000, rgb(c.mapX + 26 + 13, c.mapY + 26 + 13));
        assertEquals(2, c.effectQueue.size());
        step(4);
        // The f's link over the top, through ring row -1, so the red pixel sits at column 5 at
        // mapY - 13.
        tapCell(0, 4);
        tapCell(0, 6);
        assertEquals(0xff0000, rgb(c.mapX + 5 * 26 + 13, c.mapY - 13));
        assertEquals(4, c.score);
        assertEquals(52, c.tilesLeft);
        step(10);
        assertEquals(".===.=./...====/==.====/h.=====/=..====/==h====/=====bc/=====ee", rows());
        assertEquals(-1, c.board[0][4]);
        assertEquals(0, c.animQueue.size());
        assertEquals(0, c.effectQueue.size());
        // On a sliding level, a pair tapped while the last link still shows is judged by the
        // tiles that now sit in those cells.
        c.slideMode = 1;
        lay("...d.d.", ".......", ".......", ".......", "c......", "b......", "a......", "a......");
        // After the a's go, mode 1 slides c and b down into rows 6 and 7, so the second taps pair
        // a c with a b and nothing more is removed.
        tapCell(6, 0);
        tapCell(7, 0);
        tapCell(6, 0);
        tapCell(7, 0);
        assertEquals("...d.d./......./......./......./......./......./c....../b......", rows());
        assertEquals(50, c.tilesLeft);
    }

    /** Lays the last pair of the given level, links it and leaves the pass screen with fire. */
    static void winLevel(int level) {
        // tilesLeft 2 makes this pair the last, so linking it ends the level in subState 2.
        c.levelNumber = level;
        lay(".......", ".......", ".......", "...aa..", ".......", ".......", ".......", ".......");
        c.tilesLeft = 2;
        tapCell(3, 3);
        tapCell(3, 4);
        assertEquals(2, c.subState);
        step(20);
        press(FIRE);
    }

    @Test
    public void job05LevelEndsInPassFailAndAutomaticShuffle() throws Exception {
        toPlay();
        // One frame before two thirds of totalTime, so the next frame turns the warning on.
        c.elapsed = c.totalTime * 2 / 3 - 1;
        step(1);
        assertTrue(c.warningOn);
        // Digits for pictures 1 and 2, so level 3 leads on to level 4 and level 6 back to level
        // select.
        c.unlockMask = 1100000000;
        winLevel(3);
        assertEquals(4, c.levelNumber);
        assertEquals(0, c.subState);
        assertEquals(56, c.tilesLeft);
        // More than the 2 a pair gives, so time left was added.
        assertTrue(c.score > 2);
        winLevel(6);
        assertEquals(-1, c.subState);
        press(FIRE);
        c.elapsed = c.totalTime;
        step(1);
        assertEquals(3, c.subState);
        press(RSOFT);
        assertEquals(-1, c.subState);
        press(FIRE);
        // Each a and b pair is boxed in by the other letters, so once the c's go no move is left.
        String[] deadlock = {"ab.....", "ba.....", "...cc..", ".......", ".......", ".......", ".......", "......."};
        lay(deadlock);
        c.tilesLeft = 6;
        // The one shuffle is spent automatically; with none left, the second run fails in subState
        // 3.
        c.shuffleCount = 1;
        tapCell(2, 3);
        tapCell(2, 4);
        assertEquals(0, c.subState);
        assertEquals(0, c.shuffleCount);
        assertEquals(true, call("hasMove", 0));
        lay(deadlock);
        c.tilesLeft = 6;
        tapCell(2, 3);
        tapCell(2, 4);
        assertEquals(3, c.subState);
    }

    /**
     * Flattened, so tiles can be sorted and compared as a multiset.
     */
    static int[] tiles() {
        int[] t = new int[56];
        for (int r = 0; r < 8; r++) {
            for (int col = 0; col < 7; col++) {
                t[r * 7 + col] = c.boardWithBorder[r + 1][col + 1];
            }
        }
        return t;
    }

    @Test
    public void job06ItemsBombShuffleHintAndTime() {
        toPlay();
        c.keyPressed('1');
        step(35);
        assertEquals(0, c.subState);
        assertEquals(50, c.tilesLeft);
        assertEquals(1, c.bombCount);
        int[] before = tiles();
        tap(100, 10);
        // Tapping the top bar at (100, 10) shuffles, lowering the count from 2 to 1.
        assertEquals(1, c.shuffleCount);
        int[] after = tiles();
        Arrays.sort(before);
        Arrays.sort(after);
        // Sorted before and after are equal, so a shuffle moves tiles but never adds or drops one.
        assertTrue(Arrays.equals(before, after));
        before = tiles();
        c.keyPressed('*');
        step(1);
        assertEquals(1, c.hintCount);
        assertEquals(1, c.animQueue.size());
        assertTrue(Arrays.equals(before, tiles()));
        assertEquals(50, c.tilesLeft);
        // The update after # turns 600 into 101, and the four plain frames below add exactly 4, so
        // the item takes 500 and the frame adds one.
        c.elapsed = 600;
        c.keyPressed('#');
        c.update();
        assertEquals(101, c.elapsed);
        assertEquals(1, c.extraTimeCount);
        c.bombCount = 0;
        c.shuffleCount = 0;
        c.hintCount = 0;
        c.extraTimeCount = 0;
        before = tiles();
        // With every count at zero, no item key changes the board, the state or any count.
        for (char key : new char[] {'1', '3', '*', '#'}) {
            c.keyPressed(key);
            step(1);
        }
        assertTrue(Arrays.equals(before, tiles()));
        assertEquals(0, c.subState);
        assertEquals(0, c.bombCount + c.shuffleCount + c.hintCount + c.extraTimeCount);
        // 101 plus one for each of the four frames.
        assertEquals(105, c.elapsed);
    }

    @Test
    public void job07PauseMenuItems() {
        toPlay();
        press(LSOFT);
        assertEquals(3, c.state);
        press(FIRE);
        assertEquals(100, c.state);
        press(LSOFT);
        press(DOWN);
        press(FIRE);
        assertEquals(6, c.state);
        press(RSOFT);
        assertEquals(3, c.state);
        // Opens 7, not the shop again, so the pause menu keeps its cursor on the item chosen
        // before a page opened.
        press(DOWN);
        press(FIRE);
        assertEquals(7, c.state);
        press(RSOFT);
        press(DOWN);
        press(FIRE);
        assertTrue(c.musicOn);
        press(FIRE);
        assertFalse(c.musicOn);
        press(DOWN);
        press(FIRE);
        // The last item leaves play, dropping tileImage, and 25 frames later the carousel is back.
        assertEquals(0, c.state);
        assertNull(c.tileImage);
        step(25);
        assertEquals(2, c.state);
    }

    @Test
    public void job08ShopRefusesWithTheStandInAndSellsWhenPaid() throws Exception {
        toPlay();
        press(RSOFT);
        assertEquals(6, c.state);
        // The second shop item, which when paid adds 5 shuffles (2 to 7) and sets picture 2's
        // digit.
        press(DOWN);
        press(LSOFT);
        assertEquals(13, c.state);
        assertEquals("购买失败！", get("message"));
        assertEquals(2, c.shuffleCount);
        assertEquals(1000000000, c.unlockMask);
        press(RSOFT);
        assertEquals(6, c.state);
        c.purchase.setPaid(true);
        press(LSOFT);
        assertEquals("购买成功！", get("message"));
        assertEquals(7, c.shuffleCount);
        assertEquals(1100000000, c.unlockMask);
        // A sale saves at once.
        assertTrue(Arrays.equals(new int[] {1100000000, 2, 7, 2, 2}, store()));
        press(RSOFT);
        press(RSOFT);
        assertEquals(100, c.state);
        assertEquals(0, c.subState);
    }

    @Test
    public void job09UnlockAPictureBySms() throws Exception {
        toLevelSelect();
        // Frame 3 holds locked picture 4; once paid, its digit, the fourth, is set.
        press(DOWN);
        press(FIRE);
        assertEquals(11, c.state);
        press(LSOFT);
        assertEquals("购买失败！", get("message"));
        press(RSOFT);
        assertEquals(100, c.state);
        assertEquals(1000000000, c.unlockMask);
        c.bombCount = 0;
        c.extraTimeCount = 5;
        c.purchase.setPaid(true);
        press(FIRE);
        press(LSOFT);
        assertEquals(1001000000, c.unlockMask);
        assertTrue(Arrays.equals(new int[] {1001000000, 2, 2, 2, 5}, store()));
        press(RSOFT);
        press(FIRE);
        // Picture 4 starts at level (4 - 1) * 3 + 1 = 10.
        assertEquals(10, c.levelNumber);
    }

    @Test
    public void job10GalleryShowsOnlyUnlockedPictures() throws Exception {
        toMenu();
        // Pictures 1, 2 and 4 are unlocked.
        c.unlockMask = 1101000000;
        press(RIGHT);
        press(FIRE);
        // One more frame loads the first picture.
        step(1);
        assertEquals(8, c.state);
        assertNotNull(c.peopleImages[0]);
        press(LEFT);
        assertEquals(10, c.state);
        press(RSOFT);
        assertEquals(8, c.state);
        press(RIGHT);
        // From picture 2, RIGHT skips locked picture 3 and shows picture 4; only that image stays
        // loaded.
        press(RIGHT);
        assertEquals(8, c.state);
        assertNotNull(c.peopleImages[3]);
        assertNull(c.peopleImages[0]);
        assertNull(c.peopleImages[2]);
        press(RIGHT);
        assertEquals(10, c.state);
        tap(5, 5);
        assertEquals(8, c.state);
        press(RSOFT);
        assertEquals(2, c.state);
    }

    @Test
    public void job11HelpPagesTapsAndScrolling() throws Exception {
        toMenu();
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(4, c.state);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int h = font.getHeight();
        // The four entries sit h + 5 apart, centred vertically; with h = 16 the first starts at
        // (320 - 84) / 2 = 118.
        int top = (320 - (h + 5) * 4) / 2;
        int x = (240 - font.stringWidth("操作说明")) / 2 + 5;
        int[] pages = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            tap(x, top + (h + 5) * i + h / 2);
            assertEquals(pages[i], get("helpState"));
            if (i != 1) {
                assertTrue(hasWhite(i == 0 ? 10 : 0, i == 0 ? 20 : 0, 220, 60));
            }
            // A tap near the bottom right corner leaves a page.
            tap(240 - 10, 320 - h / 2);
            assertEquals(0, get("helpState"));
        }
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(1, get("helpState"));
        // A panel two lines high, so that the rules scroll in any font.
        ScrollTextCanvas panel = c.menuPanel;
        panel.showRules(10, 20, 220, h * 2, 240, 320);
        Field lines = ScrollTextCanvas.class.getDeclaredField("lines");
        lines.setAccessible(true);
        // ScrollTextCanvas stops where lines * h - height, here (lines - 2) * h, so 30 lines with
        // h = 16 stop at 448.
        int bottom = (((Vector<?>) lines.get(panel)).size() - 2) * h;
        press(UP);
        assertEquals(0, panel.scrollPos);
        for (int i = 0; i < 60; i++) {
            press(DOWN);
        }
        assertEquals(bottom, panel.scrollPos);
        press(UP);
        assertEquals(bottom - h, panel.scrollPos);
        press(RSOFT);
        assertEquals(0, get("helpState"));
        tap(x, top + (h + 5) * 3 + h / 2);
        assertEquals(2, c.state);
    }

    @Test
    public void job12SettingsToggleMusicWithoutAudioDevice() {
        toMenu();
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(9, c.state);
        press(FIRE);
        assertTrue(c.musicOn);
        // Without an audio device no player is made, so start does nothing and playing stays
        // false.
        assertFalse(c.midi.playing);
        press(FIRE);
        assertFalse(c.musicOn);
        press(RSOFT);
        assertEquals(2, c.state);
    }

    @Test
    public void job13MoreGamesHandsTheUrlToThePhone() throws Exception {
        toMenu();
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        messages.clear();
        press(FIRE);
        // platformRequest reaches the test only as an emulator Message, so this waits for one for
        // up to 2 s.
        for (int i = 0; i < 40 && messages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.toString(), messages.toString().contains("http://www.moregames.example/go.asp?g=741"));
        assertEquals(2, c.state);
    }

    @Test
    public void job14ExitSavesAndTheNextStartReadsBack() throws Exception {
        toMenu();
        c.unlockMask = 1010000000;
        c.bombCount = 7;
        c.extraTimeCount = 0;
        // LEFT wraps from the first item to the exit item.
        press(LEFT);
        LLK_MIDlet old = LLK_MIDlet.instance;
        press(FIRE);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        stopLoop(old);
        c = LLK_MIDlet.instance.canvas;
        assertEquals(1010000000, c.unlockMask);
        assertEquals(7, c.bombCount);
        assertEquals(0, c.extraTimeCount);
        // Not set by this test, so it comes back at 2 from the save.
        assertEquals(2, c.shuffleCount);
    }

    @Test
    public void job15HiddenPausesPlayAndAKeyResumes() {
        toPlay();
        int elapsed = c.elapsed;
        c.hideNotify();
        // Five frames add nothing while hidden.
        step(5);
        assertEquals(elapsed, c.elapsed);
        c.keyPressed(UP);
        step(1);
        assertEquals(elapsed + 1, c.elapsed);
    }

    @Test
    public void rule01EachSlideModeMovesTheTilesItsWay() {
        toPlay();
        String[] expected = {
            "....b../.c...e./f...h.i/.j..k../l.a.n.o/.pg..r./..mdt../..sq...",
            "..adb../.cgq.e./f.m.h.i/.js.k../l...n.o/.p...r./....t../.......",
            "..a.b../.c.d.e./f.g.h.i/jk...../l.m.n.o/.p.q.r./..s.t../.......",
            "..a.b../.c.d.e./f.g.h.i/.....jk/l.m.n.o/.p.q.r./..s.t../.......",
            "..a.b../.c.d.e./f.g.h.i/j.....k/l.m.n.o/.p.q.r./..s.t../.......",
            "..adb../.cg..e./f...h.i/.j..k../l.m.n.o/.p.q.r./..s.t../.......",
            "..a.b../.c.d.e./f.g.h.i/jkmqnro/l.s.t../.p...../......./.......",
            "......./.c...../f.a.b../jkgdhei/l.m.n.o/.p.q.r./..s.t../.......",
            "..a.b../.c.d.e./f.g.h.i/lpmq.jk/..s.n.o/.....r./....t../.......",
            "....b../.....e./..a.h.i/fcgd.jk/l.m.n.o/.p.q.r./..s.t../.......",
            "..a..../...d.../..g.b../fcjkhei/l.m.n.o/.p.q.r./..s.t../.......",
            "..a.b../.c.d.e./f.g.h.i/j.....k/l.m.n.o/.p.q.r./..s.t../.......",
        };
        // The same board for each mode; the pair of x's removed at (3,2) and (3,3) shows how the
        // rest slide, for example mode 3 packs row 3 left to "jk.....", mode 4 right to ".....jk",
        // and mode 5 outward to "j.....k".
        for (int mode = 1; mode <= 12; mode++) {
            lay("..a.b..", ".c.d.e.", "f.g.h.i", ".jxxk..", "l.m.n.o", ".p.q.r.", "..s.t..", ".......");
            c.slideMode = mode;
            c.subState = 0;
            c.tilesLeft = 56;
            // No shuffles left, so no automatic shuffle rearranges the board after a slide;
            // resetting subState and tilesLeft keeps one loop from acting on the next.
            c.shuffleCount = 0;
            tapCell(3, 2);
            tapCell(3, 3);
            assertEquals("mode " + mode, expected[mode - 1], rows());
        }
    }

    @Test
    public void rule02BombShufflesADeadlockWithoutCountingIt() {
        toPlay();
        lay("ab.....", "ba.....", ".......", ".......", ".......", ".......", ".....cd", ".....dc");
        c.tilesLeft = 8;
        c.keyPressed('1');
        // i == 0 forces a first frame, since the key is not seen until then; frames then run while
        // the bomb's subState 100 lasts, for at most 300.
        for (int i = 0; i < 300 && (i == 0 || c.subState == 100); i++) {
            step(1);
        }
        assertEquals(0, c.subState);
        // Three pairs go, so 8 tiles become 2 and play goes on.
        assertEquals(2, c.tilesLeft);
    }

    @Test
    public void rule03UnlockDigits() throws Exception {
        c = new GameCanvas(LLK_MIDlet.instance);
        c.unlockMask = 1010000000;
        // Read left to right, the third digit of 1010000000 is set and the second is clear.
        assertEquals(true, call("isLevelUnlocked", 3));
        assertEquals(false, call("isLevelUnlocked", 2));
        assertEquals(3, call("highestUnlockedLevel"));
        call("unlockLevel", 3);
        assertEquals(1010000000, c.unlockMask);
        call("unlockLevel", 10);
        // Setting an already set digit changes nothing; setting the tenth adds 1.
        assertEquals(1010000001, c.unlockMask);
        assertEquals(10, call("highestUnlockedLevel"));
        c.unlockMask = 0;
        assertEquals(0, call("highestUnlockedLevel"));
    }

    @Test
    public void rule04KeyStatesPressHoldAndRelease() {
        c = new GameCanvas(LLK_MIDlet.instance);
        byte[] k = GameCanvas.keyStates;
        c.keyPressed(UP);
        c.keyReleased(UP);
        // A press and release before any update leave 1; the next update makes it -1 and the one
        // after 0.
        assertEquals(1, k[0]);
        GameCanvas.updateKeys();
        assertEquals(-1, k[0]);
        GameCanvas.updateKeys();
        assertEquals(0, k[0]);
        c.keyPressed(DOWN);
        GameCanvas.updateKeys();
        GameCanvas.updateKeys();
        assertEquals(2, k[1]);
        c.keyReleased(DOWN);
        c.keyPressed(DOWN);
        // A release and new press while held give 3.
        assertEquals(3, k[1]);
        c.keyPressed(RIGHT);
        for (int i = 0; i < 5; i++) {
            GameCanvas.updateKeys();
        }
        c.keyReleased(RIGHT);
        c.keyPressed(RIGHT);
        // Held for five updates, then released and pressed again, it reads -1, and one update
        // later 1.
        assertEquals(-1, k[3]);
        GameCanvas.updateKeys();
        assertEquals(1, k[3]);
        c.keyPressed('1');
        // Key '1' has slot 11, and one update brings it back to 0.
        assertEquals(1, k[11]);
        GameCanvas.updateKeys();
        assertEquals(0, k[11]);
    }
}
