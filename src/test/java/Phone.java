import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, once per JVM, and drives it as the phone does: key
 * codes into keyPressed/keyReleased, and runFrame step by step once hideNotify has stopped the
 * game thread's own logic. Private state is read and set by reflection.
 */
final class Phone {
    /**
     * Raw codes, handed to keyPressed and keyReleased as the emulated phone delivers them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static EB midlet;
    static GameScreen screen;
    /** The state that loading ended in, before any test touched the game. */
    static int stateAfterLoading;

    static GameScreen start() throws Exception {
        // One game per JVM: every test class shares this screen and its record store, so each test
        // starts from the state earlier tests left.
        if (screen != null) {
            return screen;
        }
        Headless.main(new String[] {"--usesystemclassloader", "EB"});
        // One 20 s budget covers both the MIDlet's start and the loading.
        long until = System.currentTimeMillis() + 20000;
        while (midlet == null || midlet.display == null || midlet.display.getCurrent() == null) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
            // The context stays null until the emulator has created the MIDlet.
            if (MIDletBridge.getMIDletContext() != null) {
                midlet = (EB) MIDletBridge.getMIDletContext().getMIDlet();
            }
        }
        screen = (GameScreen) midlet.display.getCurrent();
        // States 0 and 1 count as still loading.
        while (integer("state") <= 1) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("loading did not end");
            }
            Thread.sleep(20);
        }
        stateAfterLoading = integer("state");
        // From here on, only the tests step the game.
        hold();
        return screen;
    }

    /** Starts the game and takes English in the first start's language menu. */
    static void startInEnglish() throws Exception {
        start();
        press(FIRE);
        assertState(2);
    }

    /** Stops the game thread's logic, so the test alone steps the game. */
    static void hold() throws InterruptedException {
        screen.hideNotify();
        // Gives the game thread time to finish any frame under way before the tests call runFrame.
        Thread.sleep(150);
    }

    /** One press: down, one logic step, up. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        // Exactly one logic step sees the key down, as with one press on the phone.
        screen.runFrame();
        screen.keyReleased(keyCode);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Paints the current state into an image, as the display would. */
    static void paint() {
        screen.paint(javax.microedition.lcdui.Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.runFrame();
        }
    }

    /**
     * Plays moves given as U, D, L, R, failing on a refused one. Each key is held until its move
     * starts, then released, and the game runs until everything stands still again.
     */
    static void play(String moves) {
        settle();
        for (char move : moves.toCharArray()) {
            if (!step(move)) {
                throw new AssertionError("move " + move + " refused at " + integer("playerTileX") + "," + integer("playerTileY"));
            }
        }
    }

    /** One move; false when the game refused it. */
    static boolean step(char move) {
        int key = move == 'U' ? UP : move == 'D' ? DOWN : move == 'L' ? LEFT : RIGHT;
        screen.keyPressed(key);
        // Up to 40 frames for the move to start; a change of state also ends the wait.
        for (int i = 0; i < 40 && integer("moveSteps") == 0 && integer("state") == 4; i++) {
            screen.runFrame();
        }
        screen.keyReleased(key);
        // Leaving play counts as accepted, since a single move can end the level.
        boolean moved = integer("state") != 4 || integer("moveSteps") != 0;
        settle();
        return moved;
    }

    /** Runs frames until the player and every raft stand still, or play ends. */
    static void settle() {
        // Three still frames in a row count as settled; the 3000-frame cap stops a level that
        // never calms down.
        for (int quiet = 0, i = 0; quiet < 3 && i < 3000 && integer("state") == 4; i++) {
            screen.runFrame();
            // A playerDirection of 5 or more, as when dying, counts as busy.
            boolean busy = integer("moveSteps") != 0 || integer("transitionTicks") > 0 || integer("playerDirection") >= 5;
            byte[] rafts = (byte[]) get("enemyDirs");
            for (int j = 0; j < integer("enemyCount"); j++) {
                // A raft whose direction is 4 is standing still.
                busy |= rafts[j] != 4;
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Enters a level of a set (-1 the bonus level) directly, as Continue does. */
    static void level(int slot, int number) throws Exception {
        set("selectedSlot", slot);
        set("levelNumber", number);
        // The buffer is prepared first, then the level is reset, and only then does play state
        // begin.
        call("prepareMapBuffer");
        call("resetLevel");
        set("state", 4);
        settle();
    }

    /** Map characters and their tiles; anything outside the rows given is wall. */
    private static final String CHARS = "#.SEv<^>*oF7JL-|stxOckgCKGh~RwWdurl";
    /**
     * TILES[i] is the tile for CHARS.charAt(i), and both hold 35 entries; a character outside
     * CHARS gives index -1 and throws.
     */
    private static final byte[] TILES = {1, 7, 18, 19, 20, 21, 22, 23, 24, 52, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51};

    /** Replaces the current level's map, as loadLevel and scanMap would, and lets it start. */
    static void map(String... rows) throws Exception {
        byte[][] tiles = (byte[][]) get("tileMap");
        // The whole 16 × 16 map is rewritten, so nothing of the level's own layout remains.
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                char ch = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '#';
                tiles[y][x] = TILES[CHARS.indexOf(ch)];
            }
        }
        set("itemCount", 0);
        // itemCount was cleared just above, so the count after scanMap covers this map only.
        call("scanMap");
        settle();
    }

    static int tile(int x, int y) {
        // The map is indexed row first: tileMap[y][x].
        return ((byte[][]) get("tileMap"))[y][x];
    }

    static int[] at() {
        return new int[] {integer("playerTileX"), integer("playerTileY")};
    }

    /** From the language menu, the title or the main menu, to the main menu. */
    static void toMainMenu() {
        // 16 is the language menu, where FIRE takes the preselected language; 2 is the title.
        if (integer("state") == 16) {
            press(FIRE);
        }
        if (integer("state") == 2) {
            press(LEFT_SOFT);
        }
        assertState(3);
    }

    /** Selects the main-menu item that shows localeStrings[index]. */
    static void choose(int index) {
        toMainMenu();
        String[] items = (String[]) get("menuItems");
        String text = string(index);
        // Matches by prefix, since an item's text may go on past the string; with no such item
        // this never ends, because the cursor wraps.
        while (!items[integer("menuIndex")].startsWith(text)) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void assertState(int expected) {
        int state = integer("state");
        if (state != expected) {
            throw new AssertionError("state " + state + ", expected " + expected);
        }
    }

    static String string(int index) {
        return screen.localeStrings[index];
    }

    static Object get(String name) {
        try {
            return field(name).get(screen);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int integer(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(screen, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            // The first declared method with that name and argument count wins; overloads of the
            // same arity are not told apart.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(String name) {
        try {
            // Only fields declared on GameScreen itself are found, whatever their access.
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static int recordCount() throws Exception {
        // With false, the store must already exist, or openRecordStore throws.
        RecordStore store = RecordStore.openRecordStore("EBData", false);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("EBData", false);
        try {
            // Record ids start at 1.
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    private Phone() {
    }
}
