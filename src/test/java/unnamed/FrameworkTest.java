/*
 * Checks how a key on the title reaches Billing through the loading overlay, and what the router
 * returns for repeated routes to one screen name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameworkTest extends GameHarness
{
    @Test
    public void titleKeyShowsBillingThroughTheLoadingOverlay() throws Exception
    {
        waitFor("Introduction");
        // Called directly, without press's pause, so the overlay's state and pending screen are
        // read before loading finishes.
        canvas.keyPressed(-5);
        LoadingScreen overlay = (LoadingScreen) screen("Loading");
        assertEquals(5, overlay.state);
        assertSame(screen("Billing"), overlay.pendingScreen);
        assertTrue(MainCanvas.pendingTrial);
        waitFor("Billing");
        assertEquals(3, overlay.state);
        assertNull(screen("Introduction"));

        // a name is routed once until a screen is removed
        assertEquals(1, ScreenRouter.routeScreen(FlowItem.byName("Main Menu"), null, canvas));
        // A second route of the same name, while the first is still on its way, gives 3 instead of
        // 1.
        assertEquals(3, ScreenRouter.routeScreen(FlowItem.byName("Main Menu"), null, canvas));
        waitFor("Main Menu");
        canvas.removeScreen(screen("Billing").screenId);
        assertEquals(1, ScreenRouter.routeScreen(FlowItem.byName("Billing"), null, canvas));
    }
}
