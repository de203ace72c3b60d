/*
 * Plays quick-game rounds of the real game through Phone. startRound reaches a running round and
 * captures its world, and dropAtRight drops by key at a fixed moment of the swing. dropOnto
 * instead pauses the host, writes a tower and a falling block into the world and runs a single
 * tick, so each landing rule is checked on exact numbers. Within one test hitCount and lives carry
 * over between dropOnto calls, while pathPos and pathLength are rewritten each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuickGameTest {
    private Object world;

    /** Opens the quick-game menu and starts a round, past the first-round hint. */
    private void startRound() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(64, Phone.state());
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.state() == 23);
        Phone.press('5');
        assertEquals(16, Phone.state());
        world = Phone.world();
    }

    private int intField(String name) throws Exception {
        return (Integer) Phone.get(world, name);
    }

    /** Drops the hanging block when the crane is near the right end of its swing. */
    private void dropAtRight() throws Exception {
        // The height is read before the drop; && binds before ||, so the wait ends once the tower
        // has grown and stopped sliding, or once the state leaves 16.
        int height = intField("pathLength");
        Phone.waitFor(() -> intField("frame") == 8 && !(Boolean) Phone.get(world, "dropping"));
        Phone.press('5');
        Phone.waitFor(() -> intField("pathLength") > height && intField("slideOffset") == 0 || Phone.state() != 16);
    }

    @Test
    public void quickGameMenuMovesActsAndGoesBack() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Object stage = Phone.get(Phone.get(Phone.game, "canvas"), "stage");
        Phone.press(Phone.DOWN);
        // '8' moves down as DOWN does and '2' moves up, so two downs give selection 2.
        Phone.press('8');
        assertEquals(2, Phone.get(stage, "selected"));
        Phone.press('2');
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(66, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.state());
    }

    @Test
    public void roundPlaysToTheResultsAndStoresRecordsThatOutliveARestart() throws Exception {
        startRound();
        // Three drops without a miss stack three blocks and keep three lives.
        for (int block = 1; block <= 3; block++) {
            dropAtRight();
        }
        assertEquals(3, intField("pathLength"));
        assertEquals(3, intField("lives"));
        // A drop at frame 32 misses: lives fall to 2 and the tower stays at 3.
        Phone.waitFor(() -> intField("frame") == 32);
        Phone.press('5');
        Phone.waitFor(() -> intField("lives") == 2);
        assertEquals(3, intField("pathLength"));
        Phone.waitFor(() -> Phone.state() == 16);
        // '0' ends the round at once in state 56; both low bits of newRecords are set.
        Phone.press('0');
        assertEquals(56, Phone.state());
        assertEquals(3, intField("newRecords") & 3);
        int score = intField("scoreCache");
        int perfect = intField("hitCount");
        assertTrue(score > 4);
        Phone.press(Phone.SELECT);
        assertEquals(64, Phone.state());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        // Records survive the restart: readBits(8644, k) gives back the score, the height 3 and
        // the perfect count.
        Phone.start(true);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('1');
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(66, Phone.state());
        assertEquals(score, Phone.call("GameCanvas", "readBits", 8644, 0));
        assertEquals(3, Phone.call("GameCanvas", "readBits", 8644, 1));
        assertEquals(perfect, Phone.call("GameCanvas", "readBits", 8644, 2));
    }

    @Test
    public void inGameMenuContinuesTogglesSoundAndEndsTheRound() throws Exception {
        startRound();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(20, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.SELECT);
        assertEquals(16, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(255, Phone.get("GameCanvas", "soundVolume"));
        Phone.press('6');
        Phone.press(Phone.SELECT);
        assertEquals(56, Phone.state());
    }

    /** Freezes the live loop by pausing the host, then drops a block at x onto the tower. */
    private void dropOnto(int x, int... tower) throws Exception {
        // Pauses only while the game is not yet hidden, so later calls in the same test do not
        // pause again.
        if ((Boolean) Phone.get("GameCanvas", "hidden") == false) {
            MIDletBridge.getMIDletAccess().pauseApp();
            Phone.frames(3);
        }
        int[] positions = (int[]) Phone.get(world, "pathPos");
        System.arraycopy(tower, 0, positions, 0, tower.length);
        Phone.set(world, "pathLength", tower.length);
        // Each call resets the trend offsets and a block at height 98 with no speed, so the single
        // tick starts from the same block state every time.
        Phone.set(world, "trendOffsets", new int[5]);
        Phone.set(world, "dropX", x);
        Phone.set(world, "dropY", 98);
        Phone.set(world, "dropSpeed", 0);
        Phone.set(world, "dropping", true);
        Phone.set(world, "slideOffset", 0);
        Phone.call(world, "tick");
    }

    @Test
    public void dropsLandPerfectlyLandOrMissByDistanceAndMissesCascade() throws Exception {
        startRound();
        // On tower 93, 93 a drop 1 off snaps to 93 and counts as perfect; 10 off lands at 103
        // without counting; 11 off misses, costing a block and a life.
        dropOnto(94, 93, 93);
        assertEquals(3, intField("pathLength"));
        assertEquals(93, ((int[]) Phone.get(world, "pathPos"))[2]);
        assertEquals(1, intField("hitCount"));
        dropOnto(103, 93, 93);
        assertEquals(3, intField("pathLength"));
        assertEquals(103, ((int[]) Phone.get(world, "pathPos"))[2]);
        assertEquals(1, intField("hitCount"));
        dropOnto(104, 93, 93);
        assertEquals(2, intField("pathLength"));
        assertEquals(2, intField("lives"));
        // On the stair 93 to 114, 130 is 16 from the top: the miss takes the tower down to one
        // block and costs one life.
        dropOnto(130, 93, 100, 107, 114);
        assertEquals(1, intField("pathLength"));
        assertEquals(1, intField("lives"));
        // 108 on a straight tower of four, 15 off, takes the last life but leaves all four blocks.
        dropOnto(108, 93, 93, 93, 93);
        assertEquals(4, intField("pathLength"));
        assertEquals(0, intField("lives"));
    }

    @Test
    public void scoreFallsWithDistanceAndCombosAddBonus() throws Exception {
        startRound();
        int[] scores = new int[5];
        int[] distances = {0, 1, 5, 8, 9};
        // A two-block score falls from 8 at distance 0 through 7 and 6 to 5 at 8, and stays 5 at
        // 9.
        for (int k = 0; k < distances.length; k++) {
            int[] positions = (int[]) Phone.get(world, "pathPos");
            positions[0] = 93;
            positions[1] = 93 + distances[k];
            Phone.set(world, "pathLength", 2);
            scores[k] = (Integer) Phone.call(world, "computeScore");
        }
        assertEquals(8, scores[0]);
        assertEquals(7, scores[1]);
        assertEquals(6, scores[2]);
        assertEquals(5, scores[3]);
        assertEquals(5, scores[4]);

        // hitCount keeps counting over these calls: the first perfect drop gives baseScore 0, the
        // second 2, the third 8.
        dropOnto(93, 93, 93);
        assertEquals(0, intField("baseScore"));
        dropOnto(93, 93, 93, 93);
        assertEquals(2, intField("baseScore"));
        dropOnto(93, 93, 93, 93, 93);
        assertEquals(8, intField("baseScore"));
    }

    @Test
    public void roundEndsWithTheResultsAfterTheLastLife() throws Exception {
        startRound();
        Phone.set(world, "lives", 1);
        // With one life, a drop at 20, far from 93, keeps falling; setting dropY 207 and speed 16
        // and restarting the host lets the live loop finish the fall and end the round in state
        // 56.
        dropOnto(20, 93);
        Phone.set(world, "dropY", 207);
        Phone.set(world, "dropSpeed", 16);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(() -> Phone.state() == 56);
        assertEquals(0, intField("lives"));
        assertEquals(1, intField("pathLength"));
    }
}
