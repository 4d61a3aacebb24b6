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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static EB midlet;
    static GameScreen screen;
    /** The state that loading ended in, before any test touched the game. */
    static int stateAfterLoading;

    static GameScreen start() throws Exception {
        if (screen != null) {
            return screen;
        }
        Headless.main(new String[] {"--usesystemclassloader", "EB"});
        long until = System.currentTimeMillis() + 20000;
        while (midlet == null || midlet.display == null || midlet.display.getCurrent() == null) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
            if (MIDletBridge.getMIDletContext() != null) {
                midlet = (EB) MIDletBridge.getMIDletContext().getMIDlet();
            }
        }
        screen = (GameScreen) midlet.display.getCurrent();
        while (integer("state") <= 1) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("loading did not end");
            }
            Thread.sleep(20);
        }
        stateAfterLoading = integer("state");
        hold();
        return screen;
    }

    /** Stops the game thread's logic, so the test alone steps the game. */
    static void hold() throws InterruptedException {
        screen.hideNotify();
        Thread.sleep(150);
    }

    /** One press: down, one logic step, up. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.runFrame();
        screen.keyReleased(keyCode);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.runFrame();
        }
    }

    /** From the language menu, the title or the main menu, to the main menu. */
    static void toMainMenu() {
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
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static int recordCount() throws Exception {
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
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    private Phone() {
    }
}
