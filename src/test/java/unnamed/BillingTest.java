/*
 * Walks the unpaid trial flow: the first Billing visit offers five trials, choosing try lands on
 * the Main Menu with one trial used and saved, and once all five are used the screen offers only
 * buy or back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BillingTest extends GameHarness
{
    @Test
    public void trialTextCountsOneTrialPerVisitUntilFiveThenOnlyBuyOrBack() throws Exception
    {
        waitFor("Introduction");
        press(-5);
        waitFor("Billing");
        assertEquals(data("hkbpi", "BILLING_CONTENT1") + "5" + data("hkbpi", "BILLING_CONTENT2"),
                     boxText());
        assertEquals(MainCanvas.imagePath7, canvas.getKeyLabel(-7));
        press(-7); // try
        press(-7);
        waitFor("Main Menu");
        // Five trials minus this one visit leaves 4, and the settings record already counts the
        // visit.
        assertEquals(4, canvas.remainingTrials());
        assertEquals(1, savedSettings().readInt("trialTimes"));

        for (int i = 0; i < 4; i++)
        {
            // Four more uses bring the count to five, so none remain.
            canvas.incrementTrials();
        }
        press(-5); // New game
        waitFor("Billing");
        assertEquals(data("hkbpi", "BILLING_CONTENT3"), boxText());
        assertEquals(MainCanvas.imagePath6, canvas.getKeyLabel(-6));
        assertEquals(MainCanvas.imagePath2, canvas.getKeyLabel(-7));
        press(-6); // Buy: the stand-in stays unpaid
        assertEquals(0, BillingScreen.getBillingStatus());
        press(-7); // Back
        waitFor("Main Menu");
        assertEquals(0, canvas.remainingTrials());
    }
}
