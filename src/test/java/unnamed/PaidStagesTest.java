/*
 * Drives paid stages 3 and 4. Stage 3 checks the intro text, held-key movement, the countdown,
 * pause and resume, and leaving by Menu. It then forces a winning catch that unlocks level 4.
 * Stage 4 forces the timer to run out and checks that neither the level nor the score changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaidStagesTest extends GameHarness
{
    /**
     * Keeps only characters above the space code, so text compares equal however the screen wraps
     * or spaces it.
     */
    private static String squeeze(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) > ' ')
            {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Writes a private int field by reflection, to put the game straight into a chosen state.
     */
    private static void setField(Object o, String name, int value) throws Exception
    {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    @Test
    public void stageThreePlaysPausesWinsAndStageFourLosesBackToItsMap() throws Exception
    {
        GameScreen2 game = stageThree();
        assertEquals(3, game.stageNumber);
        assertEquals(0, game.state);
        assertEquals(squeeze(data("g3", "IT0") + data("", "G")), squeeze(boxText()));
        startPlay(game);
        // Polls up to 5 s for the scene state to settle at 0 before keys are sent.
        for (int i = 0; i < 100 && intField(game, "state") != 0; i++)
        {
            Thread.sleep(50);
        }
        int x = ((int[]) field(game, "platformPos"))[0];
        canvas.keyPressed(-3); // held: the platform moves left
        Thread.sleep(300);
        canvas.keyReleased(-3);
        assertTrue(((int[]) field(game, "platformPos"))[0] < x);
        // The stage timer counts down, so after the short play it is already below 80000.
        assertTrue(game.timer.getElapsedMillis() < 80000);

        press(-6); // pause
        // State 16 is the paused state, with the soft keys relabelled for Menu and Play.
        assertEquals(16, game.state);
        assertEquals(MainCanvas.imagePath1, canvas.getKeyLabel(-6));
        assertEquals(MainCanvas.imagePath5, canvas.getKeyLabel(-7));
        press(-7); // Play
        assertEquals(2, game.state);
        press(-6);
        press(-6); // Menu: back to the stage's map
        waitFor("Stage Map");
        assertEquals(3, intField(screen("Stage Map"), "maxLevelReached"));

        game = mapToGame();
        startPlay(game);
        // Score 9 and state 8 together make the next frame count one catch, which reaches the
        // target of 10.
        setField(game, "score", 9); // one catch short of the easy target
        setField(game, "state", 8); // a catch
        leaveResult(game);
        waitFor("Stage Map");
        assertEquals(4, intField(screen("Stage Map"), "maxLevelReached"));
        // The win adds 50 and the score is saved at once under "gameScore".
        assertEquals(50, canvas.gameScore);
        assertEquals(50, savedSettings().readInt("gameScore"));

        game = mapToGame();
        assertEquals(4, game.stageNumber);
        startPlay(game);
        // A one-millisecond countdown that pause starts, as RulesTest shows, so it reaches zero
        // almost at once.
        game.timer = Stopwatch.countdown(1);
        game.timer.pause(); // the time runs out
        leaveResult(game);
        waitFor("Stage Map");
        assertEquals(4, intField(screen("Stage Map"), "maxLevelReached"));
        // Losing stage 4 leaves the highest level at 4 and the score at 50.
        assertEquals(50, canvas.gameScore);
    }
}
