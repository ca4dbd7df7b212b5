package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageThreeTossTest extends GameHarness
{
    /**
     * Waits until the scene's own state (GameScene.state) is at least the given one.
     */
    private static void waitForScene(GameScreen2 game, int sceneState) throws Exception
    {
        // Up to 200 × 10 ms, about 2 s; returns without failing on timeout.
        for (int i = 0; i < 200 && intField(game, "state") < sceneState; i++)
        {
            Thread.sleep(10);
        }
    }

    @Test
    public void holdingFireChargesTheMeterAndLettingGoTossesWithThatPower() throws Exception
    {
        GameScreen2 game = stageThree();
        startPlay(game);
        for (int i = 0; i < 100 && intField(game, "state") != 0; i++)
        {
            Thread.sleep(50);
        }
        canvas.keyPressed(-5); // held: READY, AIM, then SWING charges
        // Waits while holding fire until powerCharge reaches 60.
        for (int i = 0; i < 200 && intField(game, "powerCharge") < 60; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(2, intField(game, "state")); // SWING while held
        assertTrue(intField(game, "powerCharge") >= 60);
        canvas.keyReleased(-5); // let go: the toss
        waitForScene(game, 4);
        int charge = intField(game, "powerCharge");
        int speed = intField(game, "verticalSpeed");
        // A charge over 50 tosses with vertical speed near charge / 2, e.g. 60 gives about 30; 10
        // is the fall-back speed.
        assertTrue(charge > 50);
        assertTrue(speed != 10 && Math.abs(speed - charge / 2) <= 5); // strong, not the fall

        // back to READY with the goat idle (PATROL 0 or SWAY 3), so fire is taken
        for (int i = 0; i < 300
             && (intField(game, "state") != 0 || intField(game, "action") % 3 != 0); i++)
        {
            // paint() drives frames so the scene can return to READY.
            paint();
            Thread.sleep(20);
        }
        press(-5); // a tap tosses weakly: it falls back
        waitForScene(game, 4);
        // A tap leaves the charge at 50 or less, which gives speed 10.
        assertTrue(intField(game, "powerCharge") <= 50);
        assertEquals(10, intField(game, "verticalSpeed"));
    }
}
