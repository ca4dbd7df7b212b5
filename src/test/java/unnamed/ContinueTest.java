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
        // With this flow index, the next walk lands on stage 2's map.
        canvas.currentGameFlowIndex = 3;
        mapToMap();
        press(-6);
        waitFor("Main Menu");
        press(-2, 7); // Exit, the last row
        BaseCanvas old = canvas;
        press(-5);
        // Exit stops the old canvas.
        assertFalse(old.running);

        // RMS is in memory, so saved progress survives the restart within this JVM.
        restart();
        toMainMenu();
        press(-5); // Continue, the first row
        waitFor("Stage Map");
        // Continue reopens the saved stage 2 map.
        assertEquals(2, intField(screen("Stage Map"), "maxLevelReached"));

        press(-6);
        waitFor("Main Menu");
        press(-2, 4);
        press(-1, 3); // New game, the window now from row 1
        press(-5);
        assertEquals(MainCanvas.replaceLineBreaks(MainCanvas.ngString).replace('\n', ' '),
                     boxText());
        // Both presses go in under the canvas lock, with no render between them.
        synchronized (canvas)
        {
            press(-6); // confirm
            press(-7); // close at once: ignored while the mode panel slides in
        }
        // Gives the panel time to finish sliding.
        Thread.sleep(800);
        press(-7); // close the mode panel
        Thread.sleep(800);
        // After the panel closes, the menu window starts at row 0 again.
        assertEquals(0, ((int[]) field(screen("Main Menu"), "visibleRange"))[0]);
        press(-5); // New game, the first row
        Thread.sleep(800);
        press(-5);
        waitFor("Stage Map");
        // The confirmed new game starts over at stage 1.
        assertEquals(1, intField(screen("Stage Map"), "maxLevelReached"));
    }
}
