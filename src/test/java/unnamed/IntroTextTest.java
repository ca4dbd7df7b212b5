/*
 * Checks that a stage intro's text lands in the box wrapped to its width and that the down and up
 * keys scroll it a line at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class IntroTextTest extends GameHarness
{
    @Test
    public void stageIntroShowsItsTextWrappedToTheBoxAndScrolls() throws Exception
    {
        toMainMenu();
        newGameToMap();
        mapToIntro();
        Thread.sleep(200);
        assertEquals(data("in", "I1"), boxText());
        String[] lines = (String[]) field(MainCanvas.getRenderer(), "lines");
        int width = ((int[]) field(MainCanvas.getRenderer(), "rect"))[2];
        Font font = MainCanvas.getFont().font;
        // Needs more lines than fit in 53 pixels of rows, so the scroll below has room to move.
        assertTrue(lines.length > 53 / font.getHeight());
        for (int i = 0; i < lines.length; i++)
        {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
        }
        press(-2);
        // Down moves the first visible line from 0 to 1, and up brings it back to 0.
        assertEquals(1, intField(MainCanvas.getRenderer(), "firstLine"));
        press(-1);
        assertEquals(0, intField(MainCanvas.getRenderer(), "firstLine"));
    }
}
