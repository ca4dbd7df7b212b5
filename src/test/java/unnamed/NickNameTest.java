/*
 * Checks the end of a paid game. With a score of 500 the game asks for a nickname, and the name
 * and score are inserted at the top of the table and saved under "user 0" and "score 0". A second
 * game scoring 0 skips the name prompt and shows the table unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class NickNameTest extends GameHarness
{
    /**
     * A paid game with the score, past its last stage: the closing intro, then fire.
     */
    private static void finishGame(int score) throws Exception
    {
        newGameToMap();
        canvas.setGameScore(score);
        canvas.currentGameFlowIndex = 12;
        mapToIntro();
        press(-5);
    }

    @Test
    public void aHighScoreAsksForTheNameAndALowOneGoesStraightToTheTable() throws Exception
    {
        BillingScreen.billingService.status = 1;
        waitFor("Introduction");
        press(-5);
        waitFor("Main Menu");
        finishGame(500);
        // Gives the screen change time to finish before the current displayable is read as the
        // name box.
        Thread.sleep(500);
        TextBox box = (TextBox) Display.getDisplay(midlet).getCurrent();
        assertEquals(MainCanvas.nnString, box.getString());
        box.setString("Tester");
        ((CommandListener) field(canvas, "nickNameScreen")).commandAction(null, box);
        waitFor("ScoreAbout");
        // The "> " mark is placed before the entry just added.
        assertEquals("> 1. Tester 500 2. Ava 0 3. Ben 0 4. Cleo 0 5. Dan 0", boxText());
        assertEquals("Tester", savedSettings().readString("user 0"));
        assertEquals("500", savedSettings().readString("score 0"));

        press(-6);
        waitFor("Main Menu");
        // A score of 0 does not enter the table, so no name is asked for and the earlier row stays
        // first without a mark.
        finishGame(0);
        waitFor("ScoreAbout");
        assertTrue(boxText().startsWith("1. Tester 500 2. Ava 0"));
    }
}
