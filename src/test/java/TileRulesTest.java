/*
 * Each test lays a small map over level 1 of set 0 with Phone.map, where each character names a
 * tile and every unlisted cell is wall, then moves the player and reads tiles and counters back.
 * step returns false on a refused move, so refusals are checked with assertFalse and wanted moves
 * go through play, which fails on refusal. The last test writes the stored record and the result's
 * time and moves directly, to check which results count as records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tile rules that play rests on, each on a small map set into a running level, and the
 * record comparison at a level's result.
 */
public class TileRulesTest {
    @BeforeClass
    public static void startInEnglish() throws Exception {
        Phone.startInEnglish();
    }

    @Before
    public void enterALevel() throws Exception {
        // A fresh level before each test, so maps and counters from the previous one are gone.
        Phone.level(0, 1);
    }

    @Test
    public void wallsAndDoorsRefuseUntilTheirPickupAndTheExitWaitsForEveryItem() throws Exception {
        // Row 1 has key door K, start S, key k, exit E and item *; row 2 a gem door G and coin c.
        // A pickup or an opened door becomes floor, tile 7, the value '.' maps to.
        Phone.map("#######",
                  "#KSkE*#",
                  "#G.c###");
        assertFalse("wall", Phone.step('U'));
        assertFalse("key door without a key", Phone.step('L'));
        Phone.play("R");
        assertEquals(1, Phone.integer("keyCount"));
        assertEquals(7, Phone.tile(3, 1));
        Phone.play("LL");
        assertEquals("the door took the key", 0, Phone.integer("keyCount"));
        assertEquals(7, Phone.tile(1, 1));
        Phone.play("RDR");
        assertEquals(1, Phone.integer("coinCount"));
        Phone.play("L");
        assertFalse("a coin does not open a gem door", Phone.step('L'));
        Phone.play("URR");
        Phone.assertState(4);
        // Standing on the exit with the item still out leaves play running; taking it and stepping
        // back ends the level, state 7.
        assertEquals("the exit stays shut while an item is left", 1, Phone.integer("itemCount"));
        Phone.play("RL");
        Phone.assertState(7);
    }

    @Test
    public void cornersAndPassagesLetThePlayerInAndOutAlongTheirPathAndTurnAfterUse() throws Exception {
        // Passage - at 2,2 and corner J at 4,2. Each tile turns once left: the passage from 30 to
        // 31, the corner from 28 to 29 and then to 26, so corners cycle through 26 to 29.
        Phone.map("#######",
                  "#.....#",
                  "#S-.J.#");
        Phone.play("UR");
        assertFalse("into a passage from the side", Phone.step('D'));
        Phone.play("LDR");
        assertFalse("out of a passage sideways", Phone.step('U'));
        Phone.play("R");
        assertEquals("turned once left behind", 31, Phone.tile(2, 2));
        assertFalse("across a turned passage", Phone.step('L'));
        Phone.play("R");
        assertFalse("out of a corner against its exits", Phone.step('R'));
        Phone.play("U");
        assertEquals(29, Phone.tile(4, 2));
        Phone.play("DR");
        assertEquals(26, Phone.tile(4, 2));
    }

    @Test
    public void switchTurnsEveryCornerAndPassageAtOnce() throws Exception {
        // Stepping on switch s (32) at 3,1 turns it to t (33) and t at 5,2 to s; passages swap 30
        // and 31, and corners go one step round 26 to 29, so L (29) wraps to 26.
        Phone.map("#####",
                  "#S.s#",
                  "#-FL|t#");
        Phone.play("RR");
        assertArrayEquals(new int[] {33, 31, 27, 26, 30, 32},
                new int[] {Phone.tile(3, 1), Phone.tile(1, 2), Phone.tile(2, 2), Phone.tile(3, 2), Phone.tile(4, 2), Phone.tile(5, 2)});
    }

    @Test
    public void crackedGroundBecomesAHoleWhichKillsAndRestartsTheLevel() throws Exception {
        // Cracked ground x (34) stays whole while stood on and becomes a hole, 35, once left.
        // Walking back into it kills the player, and the level is read from its file again, so
        // this map is gone and level 1's tiles return.
        Phone.map("#####",
                  "#Sx.#");
        Phone.play("R");
        assertEquals("still whole underfoot", 34, Phone.tile(2, 1));
        Phone.play("R");
        assertEquals(35, Phone.tile(2, 1));
        Phone.screen.keyPressed(Phone.LEFT);
        Phone.frames(10);
        Phone.screen.keyReleased(Phone.LEFT);
        assertEquals("dying", 5, Phone.integer("playerDirection"));
        Phone.settle();
        Phone.assertState(4);
        assertEquals("the level file is read again", 24, Phone.tile(3, 1));
        assertArrayEquals(new int[] {1, 1}, Phone.at());
        assertEquals(1, Phone.integer("itemCount"));
    }

    @Test
    public void shieldLetsOneWayTilesLaunchOntoWaterAndBringBackToLand() throws Exception {
        // h at 1,1 gives the shield, v at 3,1 launches down onto o, an item on water that becomes
        // plain water (44) once taken, and ^ at 4,3 is the one-way tile back to land.
        Phone.map("######",
                  "#hSv.#",
                  "###o~#",
                  "####^#",
                  "####.#");
        Phone.play("R");
        assertFalse("no shield, no launch", Phone.step('D'));
        assertTrue(Phone.integer("shieldTimer") > 0);
        Phone.play("LLRRD");
        assertTrue("swimming", Phone.flag("swimming"));
        Phone.paint();
        assertEquals("the item on water is taken", 0, Phone.integer("itemCount"));
        assertEquals(44, Phone.tile(3, 2));
        Phone.play("R");
        assertFalse("no climbing out but by a one-way tile", Phone.step('U'));
        Phone.play("D");
        assertFalse(Phone.flag("swimming"));
        Phone.play("D");
        assertArrayEquals(new int[] {4, 4}, Phone.at());
    }

    @Test
    public void currentsCarryTheSwimmerOneWayAndTheWaterSwitchTurnsThem() throws Exception {
        // r at 5,1 carries the swimmer on to 6,1; the water switch W below turns to w (46) and r
        // to l (51), so a left move from 6,1 is then carried on to 4,1.
        Phone.map("########",
                  "#hS>~r~#",
                  "######W#");
        Phone.play("LRRRR");
        assertArrayEquals("carried on", new int[] {6, 1}, Phone.at());
        assertFalse("against the current", Phone.step('L'));
        Phone.play("D");
        assertEquals(51, Phone.tile(5, 1));
        assertEquals(46, Phone.tile(6, 2));
        Phone.play("UL");
        assertArrayEquals(new int[] {4, 1}, Phone.at());
        Phone.play("L");
        assertFalse("back on land", Phone.flag("swimming"));
    }

    @Test
    public void pushedRaftGlidesFollowsCurrentsAndCarriesThePlayer() throws Exception {
        // Raft positions count 32 units a tile, so 5 << 5 is tile 5; the second R pushes raft R
        // from 3,1 along the water, and the d currents take it down to 5,3 with the player on it.
        Phone.map("#######",
                  "#S.R~d#",
                  "#####d#",
                  "#####~#");
        Phone.play("RR");
        assertEquals(5 << 5, ((short[]) Phone.get("enemyX"))[0]);
        assertEquals(3 << 5, ((short[]) Phone.get("enemyY"))[0]);
        assertArrayEquals(new int[] {5, 3}, Phone.at());
        Phone.paint();
        assertFalse("nothing but water around the raft", Phone.step('L'));
    }

    @Test
    public void resultCountsAsARecordWithoutOneOrWhenFasterOrEquallyFastWithFewerMoves() throws Exception {
        // Stored time and moves, then this result's time and moves: a record or not.
        int[][] cases = {{0, 0, 500, 9, 1}, {400, 9, 500, 9, 0}, {600, 9, 500, 9, 1}, {500, 10, 500, 9, 1}, {500, 9, 500, 9, 0}};
        // Each case replays level 1 and overwrites the stored record and the result before FIRE
        // compares them. A stored time of 0 counts as no record, a lower stored time wins, and at
        // equal times only fewer moves win; a record shows as state 7 with entryStage 1.
        for (int[] c : cases) {
            Phone.level(0, 1);
            // The level must be finished first, so that the result's FIRE compares the values
            // written below.
            Phone.play("RRRR");
            ((int[]) Phone.get("recordTimes"))[0] = c[0];
            ((int[]) Phone.get("recordMoves"))[0] = c[1];
            Phone.set("timeScore", c[2]);
            Phone.set("moveCount", c[3]);
            Phone.press(Phone.FIRE);
            assertEquals(java.util.Arrays.toString(c), c[4] == 1, Phone.integer("state") == 7 && Phone.integer("entryStage") == 1);
        }
    }
}
