/*
 * In the unpaid menu, checks for seven items including Buy. It checks that Buy leads to Billing
 * and back, and that picking the second difficulty in a new game also sends the player to Billing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnpaidMenuTest extends GameHarness
{
    @Test
    public void unpaidMenuHasBuyAndOnlyTheFirstDifficulty() throws Exception
    {
        toMainMenu();
        // One more item than the paid menu's six.
        assertEquals(7, intField(screen("Main Menu"), "itemCount"));
        press(-2, 5); // Buy
        press(-5);
        waitFor("Billing");
        press(-7);
        waitFor("Main Menu");
        press(-5); // New game
        Thread.sleep(800);
        // Only the first difficulty is free. Firing the second one opens Billing instead of a
        // game.
        press(-2); // the second difficulty
        press(-5);
        waitFor("Billing");
    }
}
