/*
 * Checks that a host pause during play puts the game in state 16 and takes the elapsed time out of
 * the countdown. It then checks that the remaining time stays frozen while paused, and that after
 * resume the soft keys offer Menu and Play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameHarness
{
    @Test
    public void hostPauseStopsTheGameAndResumeOffersMenuAndPlay() throws Exception
    {
        toMainMenu();
        newGameToMap();
        GameScreen2 game = mapToGame();
        startPlay(game);
        long before = game.timer.getElapsedMillis();
        // Holding the canvas lock keeps frames from running, so the timer is not read during the
        // 300 ms sleep or the pause call.
        synchronized (canvas)
        {
            Thread.sleep(300); // no frame reads the timer
            midlet.pauseApp();
        }
        assertEquals(16, game.state);
        long left = game.timer.getElapsedMillis();
        // The 300 ms slept before pausing is taken off the remaining time.
        assertTrue(left <= before - 300);
        Thread.sleep(300);
        // While paused, the remaining time does not change.
        assertEquals(left, game.timer.getElapsedMillis());
        midlet.startApp();
        Thread.sleep(300);
        assertEquals(MainCanvas.imagePath1, canvas.getKeyLabel(-6));
        assertEquals(MainCanvas.imagePath5, canvas.getKeyLabel(-7));
        press(-7); // Play
        assertEquals(2, game.state);
    }
}
