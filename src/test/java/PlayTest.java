/*
 * Plays real levels of set 0 and the bonus level on the shared headless screen, then checks what a
 * finished level leaves in the game's fields and in the EBData record store. Phone.level enters a
 * level directly and play feeds moves until the player and rafts stand still, so each test can
 * start in a level whatever the previous test left. Records 2, 3 and 6 are read back to check what
 * a result or a progress save wrote. Several tests first overwrite fields such as recordTimes or
 * recordNames to force the case they need.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing levels: the result, records and the scoreboard, continue, the bonus level, the free
 * camera, the pause menu and the clock while hidden.
 */
public class PlayTest {
    @BeforeClass
    public static void startInEnglish() throws Exception {
        Phone.startInEnglish();
    }

    @Test
    public void newGameStartsTheSetsFirstLevelWhoseResultShowsTimeAndMoves() throws Exception {
        // showMainMenu first, so choose starts from the main menu.
        Phone.call("showMainMenu");
        Phone.choose(32);
        // FIRE takes the first set in the list that New game opens, and its level 1 starts at
        // once.
        Phone.press(Phone.FIRE);
        Phone.assertState(4);
        assertEquals(0, Phone.integer("selectedSlot"));
        assertEquals(1, Phone.integer("levelNumber"));
        assertEquals(1, Phone.integer("itemCount"));
        Phone.play("RRR");
        // The pause puts more than a second on the level clock, so the packed timeScore shifted
        // right by 8 reads 1, as asserted below.
        Thread.sleep(1000);
        Phone.play("R");
        Phone.assertState(7);
        assertEquals(0, Phone.integer("entryStage"));
        // Four R steps over two play calls still give moveCount 1, since it counts directions
        // taken, not tiles walked.
        assertEquals("one direction taken", 1, Phone.integer("moveCount"));
        assertEquals("a second and a bit, packed", 1, Phone.integer("timeScore") >> 8);
        Phone.paint();
    }

    @Test
    public void newRecordAsksForANameAndSavesIt() throws Exception {
        // Zeroing recordTimes[0] makes this result count as a new record, the same as the first
        // case in TileRulesTest.
        Phone.level(0, 1);
        ((int[]) Phone.get("recordTimes"))[0] = 0;
        Phone.play("RRRR");
        Phone.press(Phone.FIRE);
        // The first FIRE moves the result to entryStage 1; the second opens name entry, state 17.
        assertEquals(1, Phone.integer("entryStage"));
        Phone.press(Phone.FIRE);
        Phone.assertState(17);
        // These presses spell the name saved below as AB9 followed by three spaces, six bytes in
        // all.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        Phone.assertState(7);
        // LEFT_SOFT returns to the result with the name kept, and one more frame goes on to level
        // 2.
        Phone.frames(1);
        Phone.assertState(4);
        assertEquals(2, Phone.integer("levelNumber"));
        byte[] saved = Phone.record(2);
        // Record 2 holds set 0's records: bytes 0 to 3 the time, big-endian, byte 7 here the one
        // move made, bytes 8 to 13 the name in ISO-8859-1.
        assertEquals(Phone.integer("timeScore"), ((saved[0] & 255) << 24) | ((saved[1] & 255) << 16) | ((saved[2] & 255) << 8) | (saved[3] & 255));
        assertEquals(1, saved[7]);
        assertEquals("AB9   ", new String(saved, 8, 6, "ISO-8859-1"));
    }

    @Test
    public void recordsShowTheSetsScoreboardFromTheStore() throws Exception {
        // Spoiling the first name in memory shows that the scoreboard reloads it from record 2
        // rather than drawing the fields as they stand.
        Phone.level(0, 1);
        ((byte[][]) Phone.get("recordNames"))[0][0] = '?';
        Phone.call("showMainMenu");
        Phone.choose(33);
        Phone.assertState(15);
        Phone.press(Phone.FIRE);
        Phone.assertState(8);
        assertEquals(10, Phone.integer("scoreCount"));
        byte[] saved = Phone.record(2);
        assertEquals(new String(saved, 8, 6, "ISO-8859-1"), new String(((byte[][]) Phone.get("recordNames"))[0], "ISO-8859-1"));
        Phone.paint();
        Phone.screen.keyPressed(Phone.DOWN);
        Phone.frames(8);
        Phone.screen.keyReleased(Phone.DOWN);
        // Eight frames of held DOWN scroll two rows, or fewer when fewer rows are hidden; with 9
        // visible rows only one of the ten is hidden, so scoreScroll would be 1.
        assertEquals(Math.min(2, Math.max(0, 10 - Phone.integer("visibleRows"))), Phone.integer("scoreScroll"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertState(3);
    }

    @Test
    public void continueResumesTheSetAtTheSavedLevelWithItsTimeAndScore() throws Exception {
        Phone.level(0, 2);
        // Finishing level 2 saves progress to record 6, whose byte 0 then names level 3.
        Phone.play("RRRRRRDDLLLLLLRRR");
        Phone.assertState(7);
        byte[] progress = Phone.record(6);
        assertEquals(3, progress[0]);
        int time = Phone.integer("elapsedTime");
        int score = Phone.integer("totalScore");
        Phone.call("showMainMenu");
        // With progress saved, Continue, localeStrings[31], heads the main menu.
        assertEquals(Phone.string(31), ((String[]) Phone.get("menuItems"))[0]);
        Phone.choose(31);
        Phone.assertState(15);
        // Continue lists only sets with progress and restores level, elapsedTime and totalScore
        // from the store.
        assertEquals("only the set with progress", 1, Phone.integer("menuCount"));
        Phone.press(Phone.FIRE);
        Phone.assertState(4);
        assertEquals(3, Phone.integer("levelNumber"));
        assertEquals(time, Phone.integer("elapsedTime"));
        assertEquals(score, Phone.integer("totalScore"));
    }

    @Test
    public void titleKeyCodeStartsTheBonusLevelWhichKeepsNoRecord() throws Exception {
        Phone.call("showTitle", true);
        // Taken before the bonus level and compared after it, to show that it writes no record or
        // progress.
        byte[][] before = {Phone.record(2), Phone.record(3), Phone.record(6)};
        // This digit sequence typed at the title enters the bonus level, which has selectedSlot
        // -1.
        Phone.press(Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM3);
        Phone.assertState(4);
        assertEquals(-1, Phone.integer("selectedSlot"));
        Phone.play("RRRRRRRDDLLLLLLL");
        Phone.assertState(7);
        // After the bonus result FIRE returns to the title, state 2, not to a next level.
        Phone.press(Phone.FIRE);
        Phone.assertState(2);
        assertArrayEquals(new byte[][] {Phone.record(2), Phone.record(3), Phone.record(6)}, before);
    }

    @Test
    public void fireTogglesTheFreeCameraWhichPansWithoutMovingThePlayer() throws Exception {
        Phone.level(0, 1);
        // FIRE in play frees the camera, and held arrows then pan it 8 pixels a frame: five frames
        // right give scrollX 40 and three frames down give scrollY 24, while the player stays on
        // tile 1,1.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("cameraFree"));
        Phone.screen.keyPressed(Phone.RIGHT);
        Phone.frames(5);
        Phone.screen.keyReleased(Phone.RIGHT);
        Phone.screen.keyPressed(Phone.DOWN);
        Phone.frames(3);
        Phone.screen.keyReleased(Phone.DOWN);
        assertEquals(40, Phone.integer("scrollX"));
        assertEquals(24, Phone.integer("scrollY"));
        assertArrayEquals(new int[] {1, 1}, Phone.at());
        // FIRE again ends the free camera and scrolls back to the player at 0,0.
        Phone.press(Phone.FIRE);
        assertFalse(Phone.flag("cameraFree"));
        assertEquals("back on the player", 0, Phone.integer("scrollX"));
        assertEquals(0, Phone.integer("scrollY"));
    }

    @Test
    public void pauseMenuPausesRestartsShowsTheTileGuideSwitchesSoundAndQuits() throws Exception {
        Phone.level(0, 1);
        // LEFT_SOFT opens the pause menu, state 6, whose first item gives state 5; LEFT_SOFT there
        // lists localeStrings[42] first, and FIRE on it resumes play.
        Phone.press(Phone.LEFT_SOFT);
        Phone.assertState(6);
        Phone.press(Phone.FIRE);
        Phone.assertState(5);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.string(42), ((String[]) Phone.get("menuItems"))[0]);
        Phone.press(Phone.FIRE);
        Phone.assertState(4);

        Phone.play("RR");
        // The second pause item restarts the level: the player is back on 1,1 with moveCount 0.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        Phone.settle();
        Phone.assertState(4);
        assertArrayEquals("restarted at the start", new int[] {1, 1}, Phone.at());
        assertEquals(0, Phone.integer("moveCount"));

        // The third item opens the tile guide, state 13; ten RIGHT presses stop at pageIndex 9, so
        // there are ten pages, 0 to 9.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.assertState(13);
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("ten pages", 9, Phone.integer("pageIndex"));
        Phone.press(Phone.LEFT);
        // One LEFT from the last page shows localeStrings[29].
        assertEquals(Phone.string(29), Phone.get("pageText"));
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertState(6);

        // The fourth item switches sound and saves it in record 1, as the main menu does; FIRE
        // again switches it back on.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(Phone.flag("soundEnabled"));
        assertEquals(0, Phone.record(1)[0]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("soundEnabled"));

        // The fifth item asks to quit, state 14, and RIGHT_SOFT declines. Confirming leaves state
        // 4 for some frames, and settle runs them until the title, state 2.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.assertState(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.assertState(6);
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        Phone.assertState(4);
        Phone.settle();
        Phone.assertState(2);
    }

    @Test
    public void hiddenGameStopsTheClock() throws Exception {
        Phone.level(0, 1);
        // elapsedMillis banks the time played; 200 ms shown must add at least 200 ms and less than
        // 1000 ms.
        long banked = (Long) Phone.get("elapsedMillis");
        Phone.midlet.startApp();
        Thread.sleep(200);
        Phone.midlet.pauseApp();
        long played = (Long) Phone.get("elapsedMillis") - banked;
        assertTrue(played >= 200 && played < 1000);
        // Hidden time is not counted: showing again sets sessionStart to the current time, at or
        // after shown.
        Thread.sleep(300);
        long shown = System.currentTimeMillis();
        Phone.midlet.startApp();
        assertTrue("the clock restarts when shown", (Long) Phone.get("sessionStart") >= shown);
        Phone.hold();
    }
}
