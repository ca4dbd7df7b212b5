/*
 * With billing marked paid, the menu shows six items. Running the Billing flow item by hand opens
 * that screen, which then closes itself and returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PaidBillingTest extends GameHarness
{
    @Test
    public void paidTitleGoesToTheMenuAndBillingLeavesByItself() throws Exception
    {
        BillingScreen.billingService.status = 1;
        waitFor("Introduction");
        press(-5);
        waitFor("Main Menu");
        // Six items here against seven in the unpaid menu.
        assertEquals(6, intField(screen("Main Menu"), "itemCount"));
        canvas.runFlowItem(FlowItem.byName("Billing"), screen("Main Menu"));
        assertNotNull(screen("Billing"));
        waitFor("Main Menu");
        assertNull(screen("Billing"));
    }
}
