/*
 * Checks that the left soft key on the map opens the Main Menu over it, and that Continue removes
 * the menu and returns to the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuOverlayTest extends GameHarness
{
    @Test
    public void leftSoftKeyOnTheMapOpensTheMenuAndContinueClosesIt() throws Exception
    {
        toMainMenu();
        newGameToMap();
        GameScreen map = screen("Stage Map");
        press(-6);
        waitFor("Main Menu");
        // The map stays in the screen list under the menu, with state 6.
        assertEquals(6, map.state);
        press(-5); // Continue, the first row
        waitFor("Stage Map");
        assertNull(screen("Main Menu"));
        assertEquals(MainCanvas.imagePath3, canvas.getKeyLabel(-6));
    }
}
