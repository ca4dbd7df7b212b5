package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ContinueTest extends GameHarness
{
    @Test
    public void exitDuringStageTwoThenContinueOpensItsMapAndNewGameConfirmsStageOne()
        throws Exception
    {
        toMainMenu();
        newGameToMap();
        canvas.currentGameFlowIndex = 3;
        mapToMap();
        press(-6);
        waitFor("Main Menu");
        press(-2, 7); // Exit, the last row
        BaseCanvas old = canvas;
        press(-5);
        assertFalse(old.running);

        restart();
        toMainMenu();
        press(-5); // Continue, the first row
        waitFor("Stage Map");
        assertEquals(2, intField(screen("Stage Map"), "i_max_level_reached"));

        press(-6);
        waitFor("Main Menu");
        press(-2); // New game
        press(-5);
        assertEquals(MainCanvas.replaceLineBreaks(MainCanvas.ngString).replace('\n', ' '),
                     boxText());
        press(-6); // confirm
        Thread.sleep(800);
        press(-5);
        waitFor("Stage Map");
        assertEquals(1, intField(screen("Stage Map"), "i_max_level_reached"));
    }
}
