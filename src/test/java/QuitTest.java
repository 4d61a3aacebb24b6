/*
 * Checks the quit question from the main menu: RIGHT_SOFT declines back to the menu, while
 * LEFT_SOFT sets stopping, so the game thread's loop ends and the MIDlet is destroyed. The
 * MIDlet's private destroyed flag is read by reflection and polled for up to five seconds.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Quit from the main menu: No returns to the menu, Yes ends the MIDlet.
 */
public class QuitTest {
    @Test
    public void quitAsksAndYesEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.choose(39);
        Phone.assertState(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertState(3);
        Phone.choose(39);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.flag("stopping"));
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        long until = System.currentTimeMillis() + 5000;
        while (!destroyed.getBoolean(Phone.midlet) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertTrue("the game loop ended and notified the platform", destroyed.getBoolean(Phone.midlet));
    }
}
