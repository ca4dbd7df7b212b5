/*
 * Opens the high-score, help and about entries from the main menu. It checks each text screen and
 * returns to the menu. On the help screen, keys -2 and -1 scroll the first shown line down and
 * back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreAboutTest extends GameHarness
{
    /**
     * Selects the given main-menu row through the harness, fires it and waits for the text screen.
     */
    private static void open(int row) throws Exception
    {
        press(-2, row);
        press(-5);
        waitFor("ScoreAbout");
    }

    private static void back() throws Exception
    {
        press(-6);
        waitFor("Main Menu");
    }

    @Test
    public void highScoresHelpAndAboutShowAndGoBackToTheMenu() throws Exception
    {
        toMainMenu();
        open(1);
        assertEquals("1. Ava 0 2. Ben 0 3. Cleo 0 4. Dan 0 5. Eve 0", boxText());
        back();
        open(3);
        // Only the first 20 characters of the help text are compared, since later wrapping depends
        // on the screen.
        assertTrue(boxText().startsWith(data("", "HELP").substring(0, 20)));
        press(-2);
        // Key -2 moves the first shown line to 1, and -1 brings it back to 0.
        assertEquals(1, intField(MainCanvas.getRenderer(), "firstLine"));
        press(-1);
        assertEquals(0, intField(MainCanvas.getRenderer(), "firstLine"));
        back();
        open(4);
        assertTrue(boxText().startsWith(data("", "ABOUT").substring(0, 20)));
        back();
    }
}
