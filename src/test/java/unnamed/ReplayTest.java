/*
 * Starts a new game with stage 2 already reached, goes back on the map to replay stage 1 and loses
 * it. It checks that the replay starts at score 0 and the map returns at level 1 without the walk.
 * It also checks that the jump is flagged and the furthest flow index (3) stays stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplayTest extends GameHarness
{
    /**
     * Polls the map's ready flag for up to 200 × 50 ms = 10 s, since key presses before that may
     * be ignored.
     */
    private static void waitReady(GameScreen map) throws Exception
    {
        for (int i = 0; i < 200 && !((Boolean) field(map, "ready")).booleanValue(); i++)
        {
            Thread.sleep(50);
        }
    }

    @Test
    public void anEarlierStageReplaysFromZeroAndTheMapComesBackWithoutTheWalk() throws Exception
    {
        toMainMenu();
        newGameToMap();
        canvas.setGameScore(50);
        // Together with the score of 50 this puts the map at level 2.
        canvas.currentGameFlowIndex = 3; // stage 2 reached
        waitReady(screen("Stage Map"));
        press(-5);
        waitFor("Stage Map");
        GameScreen map = screen("Stage Map");
        assertEquals(2, intField(map, "maxLevelReached"));
        waitReady(map);
        press(-3); // back to stage 1
        waitReady(map);
        press(-5);
        waitFor("Introduction");
        press(-5);
        waitFor("MiniGame1");
        GameScreen2 game = (GameScreen2) screen("MiniGame1");
        // A replayed stage starts with a score of 0, not the running total.
        assertEquals(0, intField(game, "score"));
        startPlay(game);
        sweep(game, false);
        leaveResult(game);
        waitFor("Stage Map");
        map = screen("Stage Map");
        assertEquals(1, intField(map, "mapState")); // no walk
        assertEquals(1, intField(map, "currentLevel"));
        assertTrue(MainCanvas.flowJumped);
        // Replaying an earlier stage keeps the stored flow index at the furthest point reached.
        assertEquals(3, savedSettings().readInt("currentGameFlowIndex"));
    }
}
