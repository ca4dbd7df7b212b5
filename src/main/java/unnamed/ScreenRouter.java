/*
 * Routes a flow item to the canvas at most once per name. A name seen before, or one outside the
 * fixed list of screens, yields 3. A listed name is shown on the canvas and yields 1. Names are
 * recorded before the list check, and clearVisited forgets them all so they can route again.
 */
package unnamed;

import java.util.Vector;

public final class ScreenRouter {
    private static Vector visitedScreens = new Vector();
    
    public static final byte routeScreen(FlowItem flowItem, GameScreen currentScreen, BaseCanvas canvas) {
        if (visitedScreens.contains(flowItem.name)) return 3;
        visitedScreens.addElement(flowItem.name);
        
        if ("Splash".equals(flowItem.name) ||
        "Main Menu".equals(flowItem.name) ||
        "MiniGame".equals(flowItem.name) ||
        "Stage Map".equals(flowItem.name) ||
        "NickName".equals(flowItem.name) ||
        "ScoreAbout".equals(flowItem.name) ||
        "Introduction".equals(flowItem.name) ||
        "Billing".equals(flowItem.name)) {
            canvas.show(flowItem);
            return 1;
        }
        return 3;
    }
    
    public static final void clearVisited() {
        visitedScreens.removeAllElements();
    }
}
