/*
 * Walks a free new game end to end: map, stage 1, map, stage 2, then Billing. It checks along the
 * way the level unlocked, the score carried over and the flow reset stored when the trial ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameFlowTest extends GameHarness
{
    @Test
    public void newGameRunsStagesOneAndTwoThenTheTrialEndsInBilling() throws Exception
    {
        toMainMenu();
        newGameToMap();
        GameScreen map = screen("Stage Map");
        assertEquals(0, intField(map, "mapState")); // the walk to stage 1
        // Waits up to 100 × 50 ms = 5 s for the map to leave state 0, so fire lands on the stage
        // and not on the walk.
        for (int i = 0; i < 100 && intField(map, "mapState") == 0; i++)
        {
            Thread.sleep(50);
        }
        press(-5);
        waitFor("Introduction");
        press(-7); // the right soft key starts the game too
        waitFor("MiniGame1");
        GameScreen2 game = (GameScreen2) screen("MiniGame1");
        startPlay(game);
        sweep(game, true);
        leaveResult(game);
        waitFor("Stage Map");
        // Winning stage 1 unlocks level 2 and adds 50 to the running score.
        assertEquals(2, intField(screen("Stage Map"), "maxLevelReached"));
        assertEquals(50, canvas.gameScore);

        game = mapToGame();
        assertEquals(2, game.stageNumber);
        startPlay(game);
        chase(game, 0);
        leaveResult(game);
        waitFor("Billing");
        // Ending the trial puts the flow index and score back to 0, and records the new-game flow
        // flag as 1 in storage.
        assertEquals(0, canvas.currentGameFlowIndex);
        assertEquals(0, canvas.gameScore);
        assertTrue(savedSettings().readInt("isNewGameFlow") == 1);
    }
}
