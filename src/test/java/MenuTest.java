/*
 * Tests the title and main menu against the one GameScreen that Phone starts headless and holds,
 * so the game steps only when a test presses a key or calls runFrame. All tests share that screen
 * and the record store, so each begins by moving to the screen it needs, through choose or
 * showTitle, whatever the previous test left. A test that lets the game thread run again ends with
 * Phone.hold to stop it once more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The title, the main menu and what it opens, hiding and showing, the record store's check and
 * the error alert, with the game started by the emulator and English chosen.
 */
public class MenuTest {
    @BeforeClass
    public static void startInEnglish() throws Exception {
        // Takes English in the language menu once for the whole class; after it the game stands at
        // the title, state 2.
        Phone.startInEnglish();
    }

    @Test
    public void titleOpensTheMainMenuWhoseCursorWrapsAndBackReturns() throws Exception {
        Phone.call("showTitle", true);
        // The left soft key as the phone delivers it, through the emulator's display.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.LEFT_SOFT);
        // The emulator's keyPressed arrives on its own thread, so this polls for up to about two
        // seconds (100 waits of 20 ms) for the flag before stepping one frame.
        for (int i = 0; i < 100 && !Phone.flag("leftSoftPressed"); i++) {
            Thread.sleep(20);
        }
        Phone.frames(1);
        Phone.assertState(3);
        int count = Phone.integer("menuCount");
        // Seven items; the wrap checked below takes UP from index 0 to count - 1, and DOWN from
        // there back to 0.
        assertEquals(7, count);
        Phone.press(Phone.UP);
        assertEquals(count - 1, Phone.integer("menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.integer("menuIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertState(2);
    }

    @Test
    public void soundSwitchIsSavedInRecordOne() throws Exception {
        // Sound starts on, so choosing the item shown by localeStrings[34] turns it off, drops the
        // player, writes 0 into byte 0 of record 1 and leaves localeStrings[36] as the item's
        // text; FIRE on the same item turns it back on.
        Phone.choose(34);
        assertFalse(Phone.flag("soundEnabled"));
        assertEquals(null, Phone.get("player"));
        assertEquals(0, Phone.record(1)[0]);
        assertEquals(Phone.string(36), ((String[]) Phone.get("menuItems"))[Phone.integer("menuIndex")]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("soundEnabled"));
        assertTrue("the title music plays", Phone.get("player") != null);
        assertEquals(1, Phone.record(1)[0]);
    }

    @Test
    public void helpNamesTheDeviceKeysAndScrollsAndAboutShowsTheVersion() {
        Phone.choose(37);
        Phone.assertState(12);
        String help = (String) Phone.get("pageText");
        // The help text holds the device's own name for the FIRE key, taken from getKeyName, so
        // the check asks the canvas the same way instead of expecting a fixed name.
        assertTrue(help.startsWith(Phone.string(14) + Phone.string(15)));
        assertTrue(help.contains(Phone.screen.getKeyName(Phone.screen.getKeyCode(Canvas.FIRE)) + Phone.string(18)));
        assertTrue("the help is longer than a page", Phone.integer("pageLines") > Phone.integer("visibleRows"));
        Phone.press(Phone.DOWN);
        // pageTop moves one row per press and stops at 0, so two UPs from 1 end at 0.
        assertEquals(1, Phone.integer("pageTop"));
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(0, Phone.integer("pageTop"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertState(3);

        Phone.choose(38);
        Phone.assertState(12);
        // The About page is two strings with the version between them.
        assertEquals(Phone.string(19) + "1.0.3" + Phone.string(20), Phone.get("pageText"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertState(3);
    }

    @Test
    public void hiddenGameStopsAndResumesWithEveryKeyReleased() throws Exception {
        // startApp on an existing screen goes to showNotify, which sets running; pauseApp goes to
        // hideNotify, which clears it.
        Phone.midlet.startApp();
        assertTrue(Phone.flag("running"));
        Phone.midlet.pauseApp();
        assertFalse(Phone.flag("running"));
        Phone.screen.keyPressed(Phone.DOWN);
        Phone.screen.keyPressed(Phone.LEFT_SOFT);
        // Keys pressed while hidden must not count as held once the game shows again.
        Phone.midlet.startApp();
        assertTrue(Phone.flag("running"));
        assertFalse(Phone.flag("downPressed"));
        assertFalse(Phone.flag("leftSoftPressed"));
        Phone.hold();
    }

    @Test
    public void storeWithAnotherRecordCountIsResetAtStart() throws Exception {
        // A seventh record makes the count differ from the six the game writes, so initGame on a
        // fresh screen rebuilds the store with defaults, loses the saved language and starts at
        // the language menu, state 16.
        RecordStore store = RecordStore.openRecordStore("EBData", false);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
        assertEquals(7, Phone.recordCount());
        GameScreen next = new GameScreen(Phone.midlet);
        next.initGame();
        assertEquals(6, Phone.recordCount());
        assertEquals("no language saved any more", -1, Phone.record(1)[1]);
        assertEquals(16, Phone.field("state").getInt(next));
    }

    @Test
    public void missingResourceShowsTheErrorAlert() throws Exception {
        // A resource that cannot be read puts an Alert titled Program error on the display;
        // loading 1.lng and making the screen current again restore the shared state for the other
        // tests.
        Phone.screen.loadStrings("/missing.lng");
        assertTrue(Phone.midlet.display.getCurrent() instanceof Alert);
        assertEquals("Program error", Phone.midlet.display.getCurrent().getTitle());
        Phone.screen.loadStrings("1.lng");
        Phone.midlet.display.setCurrent(Phone.screen);
        Thread.sleep(200);
        Phone.hold();
    }
}
