/*
 * Checks the first start: the title screen shows with result 100, and a default difficulty of 1 is
 * both set and saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void startShowsTheTitleScreen() throws Exception
    {
        waitFor("Introduction");
        IntroScreen title = (IntroScreen) screen("Introduction");
        assertEquals(100, title.getResult());
        assertTrue(title.visible);
        // a first start stores the default difficulty
        assertEquals(1, MainCanvas.getDifficulty());
        assertEquals(1, savedSettings().readInt("difficulty"));
    }
}
