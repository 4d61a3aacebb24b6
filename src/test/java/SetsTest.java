/*
 * Plays all four sets from New game with one scripted solution per level, on the shared headless
 * screen, then checks each end screen and what it writes to records 1 and 6. It needs a store
 * where only the first set is unlocked, since its first steps expect the second set to be refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every set played as a player plays it: New game, each level to its result and record, the end
 * screen, and the next set unlocked. The moves are a solution of each shipped level.
 */
public class SetsTest {
    /**
     * One row of moves per set, five levels in the first and ten in each other; a row's length
     * decides how many levels the loop plays before expecting the end screen.
     */
    static final String[][] SOLUTIONS = {
        {"RRRR", "RRRRRRDDLLLLLLRRR", "DDRRRUURRRRDDLL", "LLUULLDDDDRRRRRRRRUUUULLDDLRUURRDDDDLLLL", "RRRRRRDDDDDDLLLLLLUUUURRRRDDLL"},
        {"RRRRRR", "DDRRLLUURRRRRR", "RRDDRRUURRDD", "RRRRRRR", "LLLDDRRRUURRRLLLDDRRRRLLLLD", "RRRRRRDDLLLLLL", "ULLLDDRRRRRRUULLDDL", "RRRRRRRRDDLLLLLLLLRRRRRRRR", "DDRDRRRRRRUUUDDDLLL", "RRRRRRRRRDDLLLLLLLLLRRRRRRRRRDDLLLLLL"},
        {"RRRRRR", "RRUUDDRRR", "RRRRUULLDDDDD", "RRRDDD", "RRRUUDDRRR", "RRDDRURD", "RRRRRRLLLLLLD", "RDDRRUURRDD", "RRRRRRRDDLLLLLLL", "RRRRRDDLLLLL"},
        {"RRRR", "RRRRDDRDLL", "RRRRDRD", "RRLLLL", "RRRRDRLDDD", "DURRRRULL", "LDLULUL", "RRRDRD", "RRRRRRRRDDLLLLL", "RRRRDRRLLDRRRRR"},
    };

    @Test
    public void everySetIsPlayedFromNewGameToItsEndScreenWhichUnlocksTheNext() throws Exception {
        Phone.startInEnglish();
        Phone.choose(32);
        // The second set is still locked, so choosing it shows localeStrings[13] as a notice,
        // state 14, and RIGHT_SOFT returns to the set list, state 15.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.assertState(14);
        assertEquals("the locked set's notice", Phone.string(13), Phone.get("pageText"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertState(15);
        Phone.press(Phone.RIGHT_SOFT);

        for (int set = 0; set < 4; set++) {
            Phone.choose(32);
            // A set's index is the number of DOWN presses from the top of the list.
            for (int i = 0; i < set; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            for (int level = 1; level <= SOLUTIONS[set].length; level++) {
                Phone.assertState(4);
                assertEquals(set, Phone.integer("selectedSlot"));
                assertEquals(level, Phone.integer("levelNumber"));
                Phone.play(SOLUTIONS[set][level - 1]);
                Phone.assertState(7);
                // No record yet, so each result asks for a name, which OK keeps.
                Phone.press(Phone.FIRE, Phone.FIRE);
                Phone.assertState(17);
                Phone.press(Phone.LEFT_SOFT);
                Phone.frames(1);
            }
            // After the last level the end screen, state 11, marks the set completed and unlocks
            // the next set only, none beyond it.
            Phone.assertState(11);
            Phone.paint();
            boolean[] completed = (boolean[]) Phone.get("levelCompleted");
            boolean[] unlocked = (boolean[]) Phone.get("levelUnlocked");
            assertTrue(completed[set]);
            assertTrue(set == 3 || unlocked[set + 1]);
            assertFalse(set < 2 && unlocked[set + 2]);
            byte[] settings = Phone.record(1);
            // Record 1 keeps unlock flags in bytes 8 to 11 and completion flags in bytes 12 to 15;
            // for set 0 the next set's flag is byte 9, and for set 3 the index is capped at its
            // own flag, byte 11.
            assertEquals(1, settings[8 + Math.min(set + 1, 3)]);
            assertEquals(1, settings[12 + set]);
            // Record 6 holds nine bytes per set, and the end screen clears the first byte of this
            // set's nine.
            assertEquals("no progress left to continue", 0, Phone.record(6)[set * 9]);
            Phone.press(Phone.LEFT_SOFT);
            Phone.assertState(2);
        }
    }
}
