import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The first start on an empty record store: the language menu, then the title; the choice is
 * saved and the next start goes straight to the title in that language.
 */
public class FirstStartTest {
    @Test
    public void firstStartAsksForTheLanguageAndTheNextStartUsesIt() throws Exception {
        Phone.start();
        // This reads stateAfterLoading, not the current state, since another test in this JVM may
        // already have moved the shared game on.
        assertEquals("language menu first", 16, Phone.stateAfterLoading);
        assertEquals("English preselected", 1, Phone.integer("menuIndex"));
        assertEquals(6, Phone.recordCount());
        // Defaults in record 1: sound on, no language, the default name, only set 1 unlocked.
        assertArrayEquals(new byte[] {1, -1, 'L', 'O', 'V', 'E', ' ', ' ', 1, 0, 0, 0, 0, 0, 0, 0}, Phone.record(1));

        // DOWN from English, then FIRE, takes the next language, saved as 2 in byte 1 of record 1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.assertState(2);
        assertEquals("Nouvelle partie", Phone.string(32));
        assertEquals(2, Phone.record(1)[1]);

        // A second screen reads the saved choice as the next start would, so it skips the menu.
        GameScreen next = new GameScreen(Phone.midlet);
        next.initGame();
        assertEquals(2, Phone.field("state").getInt(next));
        assertEquals("Nouvelle partie", next.localeStrings[32]);
    }
}
