/*
 * Tests for the first two mini-games. Each test opens a stage through the shared harness and plays
 * it with a scripted helper. It then checks the outcome, where 1 is a win and -1 a loss, and the
 * counter or lives the screen keeps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniGamesTest extends GameHarness
{
    private static GameScreen2 start(int stage) throws Exception
    {
        // An empty current id means no screen has been reached yet, so the title is passed first.
        // Later calls open the stage from where the harness already stands.
        if (currentId().length() == 0)
        {
            toMainMenu();
        }
        GameScreen2 game = openGame(stage);
        startPlay(game);
        return game;
    }

    @Test
    public void sweepFiredInsideTheZoneWins() throws Exception
    {
        GameScreen2 game = start(1);
        sweep(game, true);
        assertEquals(1, game.getOutcome());
        // A winning sweep inside the zone counts five hits.
        assertEquals(5, intField(game, "hits"));
    }

    @Test
    public void sweepFiredOutsideTheZoneLosesTheLives() throws Exception
    {
        GameScreen2 game = start(1);
        sweep(game, false);
        assertEquals(-1, game.getOutcome());
        assertEquals(0, game.lives);
    }

    @Test
    public void catchingGoodItemsWins() throws Exception
    {
        GameScreen2 game = start(2);
        chase(game, 0);
        assertEquals(1, game.getOutcome());
        assertEquals(8, intField(game, "caught"));
    }

    @Test
    public void catchingBadItemsLoses() throws Exception
    {
        GameScreen2 game = start(2);
        chase(game, 1);
        assertEquals(-1, game.getOutcome());
        assertEquals(0, game.lives);
    }
}
