/*
 * Drives the real game through Phone to test its city mode. Keyed tests start a new city with
 * newCity, which also captures the world object the field helpers read by reflection, walk the
 * build menu with choose and build, and use playToTarget to prop up the tower so a round ends at
 * its target. The other tests pause the host, plant values straight into the world's cell arrays,
 * indexed col + (row << 3), and call world methods such as canPlace, computeTotal and checkUnlock
 * directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CityTest {
    /**
     * Set by newCity and fetched again after a restart, since a restarted game has a new world;
     * field reads from it.
     */
    private Object world;

    /**
     * Wipes the records, picks the main menu's second item, and expects state 54 before '5' leads
     * to state 49, where choose and build begin.
     */
    private void newCity() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(54, Phone.state());
        Phone.press('5');
        assertEquals(49, Phone.state());
        world = Phone.world();
    }

    private Object field(String name) throws Exception {
        return Phone.get(world, name);
    }

    /**
     * Reads the live array each time, so changes the game has made since are seen.
     */
    private byte cellType(int cell) throws Exception {
        return ((byte[]) field("cellType"))[cell];
    }

    /** From the grid, opens the build menu and selects a choice by its column and row. */
    private void choose(int column, int row) throws Exception {
        // If the soft key does not reach state 48 the test fails before any cursor moves; column
        // presses come before row presses.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(48, Phone.state());
        for (int k = 0; k < column; k++) {
            Phone.press(Phone.RIGHT);
        }
        for (int k = 0; k < row; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    /** Chooses a building and places it on a cell of the first row. */
    private void build(int column, int row, int cursorRight) throws Exception {
        choose(column, row);
        assertEquals(50, Phone.state());
        for (int k = 0; k < cursorRight; k++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
    }

    /** Plays the round for a target: the tower stands one block short, the last is dropped by key. */
    private void playToTarget() throws Exception {
        // A round may open with state 23 first, which '5' dismisses.
        Phone.waitFor(() -> Phone.state() == 16 || Phone.state() == 23);
        if (Phone.state() == 23) {
            Phone.press('5');
        }
        // Pausing the host and waiting three frames stops the game loop, so the fields below are
        // rewritten while nothing ticks.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.frames(3);
        int target = (Integer) field("targetIndex");
        // Every block below the target stands at the hook's x, pathX[10] plus 88, so the last
        // block dropped lands on the stack.
        int hookX = ((byte[]) field("pathX"))[10] + 88;
        // fill covers indices 0 up to target exclusive; with target 10 the tower is pathPos[0..9],
        // ten blocks.
        java.util.Arrays.fill((int[]) field("pathPos"), 0, target, hookX);
        Phone.set(world, "pathLength", target);
        MIDletBridge.getMIDletAccess().startApp();
        // The same drop moment as QuickGameTest's dropAtRight: frame 8 with no block already
        // falling.
        Phone.waitFor(() -> (Integer) field("frame") == 8 && !(Boolean) field("dropping"));
        Phone.press('5');
        Phone.waitFor(() -> Phone.state() == 56 || Phone.state() == 23);
        if (Phone.state() == 23) {
            Phone.press('5');
        }
        Phone.waitFor(() -> Phone.state() == 56);
        Phone.press(Phone.SELECT);
        // Ends in 49, or in 53 while there are messages to show; callers dismiss each 53 with
        // LEFT_SOFT.
        Phone.waitFor(() -> Phone.state() == 49 || Phone.state() == 53);
    }

    @Test
    public void newCityWelcomesThenShowsTheGridThatPansAndTurns() throws Exception {
        newCity();
        assertEquals(3, field("levelIndex"));
        assertEquals(3, field("gridCols"));
        int offsetX = (Integer) field("offsetX");
        // offsetX is read before the press, so only the pan's direction is checked, not its step.
        Phone.press(Phone.RIGHT);
        assertTrue((Integer) field("offsetX") < offsetX);
        Phone.press('*');
        assertEquals(15, field("rotation"));
        Phone.press('#');
        assertEquals(10, field("rotation"));
    }

    @Test
    public void continueWithNoSavedCityStartsANewOne() throws Exception {
        // toMainMenu deleted the records, so selecting the first item twice finds no saved city
        // and lands where newCity does, in state 54 with levelIndex 3.
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals(54, Phone.state());
        assertEquals(3, Phone.get(Phone.world(), "levelIndex"));
    }

    @Test
    public void buildMenuKeepsColumnsAndRefusesLockedChoices() throws Exception {
        newCity();
        Phone.press(Phone.LEFT_SOFT);
        // Choices are indexed column × 6 + row: seven DOWN presses stop at the bottom row, choice
        // 5; RIGHT keeps the row, giving 11, and DOWN there stays at 11.
        for (int k = 0; k < 7; k++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(5, field("buildChoice"));
        // Selecting choice 5 keeps state 48 instead of going on to placing.
        Phone.press(Phone.SELECT);
        assertEquals(48, Phone.state());
        Phone.press(Phone.RIGHT);
        assertEquals(11, field("buildChoice"));
        Phone.press(Phone.DOWN);
        assertEquals(11, field("buildChoice"));
        // Five UP presses reach row 0 from row 5; the sixth stays there, leaving choice 6.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(6, field("buildChoice"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(49, Phone.state());
        // Column 1 row 5 is choice 11, which leads to state 2, the state toMainMenu waits for.
        choose(1, 5);
        assertEquals(2, Phone.state());
    }

    @Test
    public void buildingsAreEarnedRefusedDemolishedSavedAndContinued() throws Exception {
        newCity();
        // Row 1 of column 0 placed one cell right: after the round cell 1 holds type 1 at height
        // 10, and as the only building its value is the whole total.
        build(0, 1, 1);
        playToTarget();
        assertEquals(1, cellType(1));
        assertEquals(10, ((byte[]) field("cellHeight"))[1]);
        int value = ((int[]) field("cellValue"))[1];
        assertTrue(value > 0);
        assertEquals(value, field("totalScore"));
        while (Phone.state() == 53) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertEquals(49, Phone.state());

        // Placing on the taken cell 1 is refused with state 54 and a message; '5' returns to
        // placing in state 50 and RIGHT_SOFT cancels it.
        build(0, 1, 1);
        assertEquals(54, Phone.state());
        assertTrue(((String) field("message")).startsWith("\u4e0d\u80fd\u5efa\u5728\u8fd9\u91cc!!"));
        Phone.press('5');
        assertEquals(50, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);

        build(0, 1, 0);
        playToTarget();
        // The snapshot follows choice 0; after the restart the city must match it exactly, though
        // cell 1 is cleared in between.
        choose(0, 0);
        assertEquals(54, Phone.state());
        Phone.press('5');
        byte[] saved = ((byte[]) field("cellType")).clone();

        // Column 1 row 0 on the taken cell 1 passes through state 55 back to 49 and clears the
        // cell, leaving only cell 0's value in the total.
        build(1, 0, 1);
        assertEquals(55, Phone.state());
        Phone.waitFor(() -> Phone.state() == 49);
        assertEquals(0, cellType(1));
        assertEquals(((int[]) field("cellValue"))[0], field("totalScore"));

        // start(true) keeps the record files; RIGHT_SOFT and '1' answer the sound prompt as
        // toMainMenu does, then two SELECTs continue the saved city, so world is fetched again.
        Phone.start(true);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('1');
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        world = Phone.world();
        assertEquals(54, Phone.state());
        assertEquals("\u5df2\u8bfb\u53d6\u4fdd\u5b58\u7684\u57ce\u5e02.", field("message"));
        assertArrayEquals(saved, (byte[]) field("cellType"));
        assertEquals(3, field("levelIndex"));
    }

    @Test
    public void specialBuildingNeedsItsPermitRaisesNeighboursAndGrowthShowsEachMessage() throws Exception {
        newCity();
        ((byte[]) field("cellHeight"))[0] = 10;
        ((int[]) field("cellValue"))[0] = 300;
        ((byte[]) field("cellType"))[0] = 1;
        Phone.call(world, "computeTotal");
        // Column 1 row 1 is choice 7; it stays in state 48 until unlockedBits is set, then SELECT
        // is accepted and RIGHT puts the building on cell 1.
        choose(1, 1);
        assertEquals(48, Phone.state());
        Phone.set(world, "unlockedBits", 1);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(7, field("level"));
        assertEquals(10, field("targetIndex"));
        playToTarget();
        assertEquals(7, cellType(1));
        assertEquals(20, ((byte[]) field("cellHeight"))[1]);
        assertEquals(0, field("unlockedBits"));
        // 390 is cell 0's 300 plus the 30 percent of it that a type 7 neighbour adds, as in
        // specialsAddTheirShareOfNeighboursAndTowersMultiply; the permit bit is used up.
        assertEquals(390, field("totalScore"));
        java.util.List<Object> messages = new java.util.ArrayList<>();
        while (Phone.state() == 53) {
            messages.add(field("message"));
            Phone.press(Phone.LEFT_SOFT);
        }
        // 390 passes 300, the population that gives unlockStage 2 in
        // populationUnlocksTiersGrowsTheGridAndGrantsRoofsAndPermits.
        assertEquals(2, messages.size());
        assertTrue(((String) messages.get(0)).contains("\u94f6\u9876"));
        assertEquals(1, field("silverTier"));
        assertEquals(2, field("unlockStage"));
        assertEquals(49, Phone.state());
    }

    /**
     * Stops the game loop so the test alone calls world methods on cells it has planted.
     */
    private void pausedCity() throws Exception {
        newCity();
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.frames(3);
    }

    /**
     * Cells are stored eight to a row whatever gridCols is: (1, 2) is index 17.
     */
    private void put(int col, int row, int type, int value) throws Exception {
        ((byte[]) field("cellType"))[col + (row << 3)] = (byte) type;
        ((int[]) field("cellValue"))[col + (row << 3)] = value;
    }

    private boolean canPlace(int col, int row, int tier) throws Exception {
        return (Boolean) Phone.call(world, "canPlace", col, row, tier);
    }

    @Test
    public void aTierNeedsAnEmptyCellWithEveryLowerTierNextToIt() throws Exception {
        pausedCity();
        // Tier 2 fits at (2,0) beside the tier 1 at (1,0) but not at (2,1), none of whose
        // neighbours holds one; tier 3 at (2,1) needs tiers 1 and 2 beside it, so it passes only
        // once tier 1 is at (2,2).
        put(1, 0, 1, 0);
        assertTrue(canPlace(1, 1, 1));
        assertFalse(canPlace(1, 0, 1));
        assertTrue(canPlace(2, 0, 2));
        assertFalse(canPlace(2, 1, 2));
        put(2, 0, 2, 0);
        assertFalse(canPlace(2, 1, 3));
        put(2, 2, 1, 0);
        assertTrue(canPlace(2, 1, 3));
    }

    @Test
    public void specialsAddTheirShareOfNeighboursAndTowersMultiply() throws Exception {
        pausedCity();
        // The four neighbours of (1,1) hold 400 in all; types 7, 8 and 9 there add 30, 60 and 100
        // percent of it, and their own 5000 is not counted.
        put(0, 1, 1, 100);
        put(1, 0, 1, 100);
        put(2, 1, 2, 100);
        put(1, 2, 1, 100);
        int[] expected = {520, 640, 800};
        for (int type = 7; type <= 9; type++) {
            put(1, 1, type, 5000);
            assertEquals(expected[type - 7], Phone.call(world, "computeTotal"));
        }
        // Each tower adds the pre-tower total once more, 800 to 1600 to 2400, again without its
        // own value.
        put(0, 0, 10, 5000);
        assertEquals(1600, Phone.call(world, "computeTotal"));
        put(2, 2, 10, 5000);
        assertEquals(2400, Phone.call(world, "computeTotal"));
    }

    private boolean unlock(int population, boolean force) throws Exception {
        Phone.set(world, "totalScore", population);
        return (Boolean) Phone.call(world, "checkUnlock", force);
    }

    @Test
    public void populationUnlocksTiersGrowsTheGridAndGrantsRoofsAndPermits() throws Exception {
        pausedCity();
        // Even forced, 199 unlocks nothing; 300 gives stage 2, 1500 grows the grid to 4 columns,
        // and a repeat at the same population returns false.
        assertFalse(unlock(199, true));
        assertTrue(unlock(300, false));
        assertEquals(2, field("unlockStage"));
        assertFalse(unlock(1499, false));
        assertTrue(unlock(1500, false));
        assertEquals(4, field("levelIndex"));
        assertEquals(4, field("gridCols"));
        assertFalse(unlock(1500, false));
        assertTrue(unlock(2500, false));
        assertEquals(3, field("unlockStage"));
        // At 2500 each of four forced calls grants one roof, ending at two silver and two gold; a
        // fifth grants nothing.
        for (int roofs = 1; roofs <= 4; roofs++) {
            assertTrue(unlock(2500, true));
        }
        assertEquals(2, field("silverTier"));
        assertEquals(2, field("goldTier"));
        assertFalse(unlock(2500, true));
        // With bonusTier 3 on level 3 one unforced call grants permit bit 2, and only once.
        Phone.set(world, "bonusTier", 3);
        Phone.set(world, "level", 3);
        assertTrue(unlock(2500, false));
        assertEquals(2, field("unlockedBits"));
        assertFalse(unlock(2500, false));
    }

    @Test
    public void theRoofFollowsTheRoundsScoreAndTheTiersEarned() throws Exception {
        pausedCity();
        // Eleven blocks all at 93 stack perfectly, so bonusTier rises with each roof tier earned,
        // 1 to 3.
        Phone.call(world, "init", 10, 1);
        java.util.Arrays.fill((int[]) field("pathPos"), 93);
        Phone.set(world, "pathLength", 11);
        int[] tiers = new int[3];
        for (int earned = 0; earned < 3; earned++) {
            Phone.set(world, "silverTier", earned >= 1 ? 1 : 0);
            Phone.set(world, "goldTier", earned >= 2 ? 1 : 0);
            Phone.call(world, "computeScore");
            tiers[earned] = (Integer) field("bonusTier");
        }
        assertArrayEquals(new int[] {1, 2, 3}, tiers);
        ((int[]) field("pathPos"))[3] = 103;
        ((int[]) field("pathPos"))[6] = 103;
        Phone.call(world, "computeScore");
        assertEquals(2, field("bonusTier"));
    }

    private long[] screen(int cell) throws Exception {
        // The arrays hold fixed-point values with 20 fraction bits; shifting by 20 gives whole
        // units.
        return new long[] {((long[]) field("cellScreenX"))[cell] >> 20, ((long[]) field("cellDepth"))[cell] >> 20};
    }

    @Test
    public void cellsProjectToARegularGridThatKeepsItsPlacesAsItTurns() throws Exception {
        pausedCity();
        // Cell 9, (1,1), projects to the origin; its neighbours 8, 10, 1 and 17 lie symmetrically
        // about it, within 1 for rounding.
        assertArrayEquals(new long[] {0, 0}, screen(9));
        long[] left = screen(8), right = screen(10), top = screen(1), bottom = screen(17);
        assertTrue(right[0] > 20 && left[0] < -20);
        assertTrue(bottom[1] > 5 && top[1] < -5);
        assertEquals(-right[0], left[0], 1);
        assertEquals(-bottom[1], top[1], 1);
        // After setRotation(-90) the grid has turned a quarter: cell 10 takes 17's old place and
        // 17 takes 8's.
        Phone.call(world, "setRotation", -90);
        assertEquals(100, field("rotation"));
        assertEquals(bottom[0], screen(10)[0], 1);
        assertEquals(bottom[1], screen(10)[1], 1);
        assertEquals(left[0], screen(17)[0], 1);
        assertEquals(left[1], screen(17)[1], 1);
    }
}
