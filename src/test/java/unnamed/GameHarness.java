package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.al.pig.PigMIDlet;

/**
 * Starts the real PigMIDlet in MicroEmulator headless, once per test class (each class runs in
 * a JVM of its own), and drives its canvas with key presses.
 */
public abstract class GameHarness
{
    static PigMIDlet midlet;
    static MainCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        PigMIDlet last = midlet;
        // The system classloader shares static fields with the tests. In-memory RMS starts each
        // JVM with no saves, and 240x320 matches paint().
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice",
                                    "240", "320", "com.al.pig.PigMIDlet"});
        // Up to 200 x 50 ms = 10 s for a new instance with its canvas set. Comparing with last
        // keeps a restart from taking the destroyed one.
        for (int i = 0; i < 200 && (midlet == last || midlet.canvas == null); i++)
        {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof PigMIDlet)
            {
                midlet = (PigMIDlet) MIDletBridge.getCurrentMIDlet();
            }
        }
        canvas = (MainCanvas) midlet.canvas;
    }

    /**
     * Starts the game again after it was destroyed, as a new start of the phone's Java runtime
     * would: with the router's memory empty.
     */
    static void restart() throws Exception
    {
        // The visited set is static and would outlive the midlet in this JVM.
        ScreenRouter.clearVisited();
        startMidlet();
    }

    /**
     * Id of the screen on top (state 4 or 5), "" when none.
     */
    static String currentId()
    {
        String[][] entries = canvas.getScreenEntries();
        for (int i = 0; i < entries.length; i++)
        {
            // The first entry in state 4 or 5 wins.
            if (entries[i][1].equals("4") || entries[i][1].equals("5"))
            {
                return entries[i][0];
            }
        }
        return "";
    }

    /**
     * Waits until the screen on top has an id starting with prefix, painting as the phone would.
     */
    static void waitFor(String prefix) throws Exception
    {
        // Up to 300 x 50 ms = 15 s. Each round renders a frame before waiting again.
        for (int i = 0; i < 300; i++)
        {
            if (currentId().startsWith(prefix))
            {
                return;
            }
            paint();
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + prefix + ", on top: " + currentId());
    }

    /**
     * Title, any key, Billing, "try": the Main Menu of an unpaid game.
     */
    static void toMainMenu() throws Exception
    {
        waitFor("Introduction");
        press(-5);
        waitFor("Billing");
        press(-7);
        waitFor("Main Menu");
    }

    /**
     * Main Menu, New game, the first difficulty: the stage 1 map.
     */
    static void newGameToMap() throws Exception
    {
        press(-5);
        // Lets the difficulty panel slide in before fire picks its first row.
        Thread.sleep(800);
        press(-5);
        waitFor("Stage Map");
    }

    /**
     * Fire on the map once its walk ends: the map of the flow's next stage.
     */
    static void mapToMap() throws Exception
    {
        GameScreen map = screen("Stage Map");
        // Ends once a different map object replaces this one. Fire only while a map is on top, as
        // presses elsewhere would act on other screens.
        for (int i = 0; i < 300 && screen("Stage Map") == map; i++)
        {
            if (currentId().startsWith("Stage Map"))
            {
                press(-5);
            }
            Thread.sleep(50);
        }
        waitFor("Stage Map");
    }

    /**
     * Fire on the maps once their walk ends, fire on the stage intro: the mini-game's intro
     * text.
     */
    static GameScreen2 mapToGame() throws Exception
    {
        mapToIntro();
        press(-5);
        waitFor("MiniGame");
        return (GameScreen2) screen("MiniGame");
    }

    /**
     * Paid, the stage 1 map with the saved flow at stage 3's map, fire through to the game.
     */
    static GameScreen2 stageThree() throws Exception
    {
        // Paid before the title, so the key goes straight to Main Menu without Billing.
        BillingScreen.billingService.status = 1;
        waitFor("Introduction");
        press(-5);
        waitFor("Main Menu");
        newGameToMap();
        // Makes the walk lead on to stage 3's map.
        canvas.currentGameFlowIndex = 6;
        return mapToGame();
    }

    static void mapToIntro() throws Exception
    {
        for (int i = 0; i < 300 && !currentId().startsWith("Introduction"); i++)
        {
            if (currentId().startsWith("Stage Map"))
            {
                press(-5);
            }
            Thread.sleep(50);
        }
        waitFor("Introduction");
    }

    /**
     * Fire through the intro text and the key prompt: the game in play.
     */
    static void startPlay(GameScreen2 game) throws Exception
    {
        press(-5);
        press(-5);
        // Up to 60 x 50 ms = 3 s for state 2, in play.
        for (int i = 0; i < 60 && game.state != 2; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(2, game.state);
    }

    /**
     * Opens the mini-game of a stage over the current screen, at the first difficulty.
     */
    static GameScreen2 openGame(int stage) throws Exception
    {
        if (currentId().startsWith("MiniGame"))
        {
            // a game's id is its stage's, so another game of the stage opens from the menu
            canvas.runFlowItem(FlowItem.byName("Main Menu"), screen(currentId()));
            waitFor("Main Menu");
        }
        canvas.setDifficulty(0, true);
        // Arguments: the stage number as bytes and a false flag.
        canvas.runFlowItem(new FlowItem(2, "MiniGame", FlowItem.encodeArgs(new byte[][] {
            String.valueOf(stage).getBytes(), FlowItem.encodeFlag(false)}), null), screen(currentId()));
        waitFor("MiniGame" + stage);
        return (GameScreen2) screen("MiniGame" + stage);
    }

    /**
     * A field of the object's class, or of the class above it.
     */
    static Object field(Object o, String name) throws Exception
    {
        Class c = o.getClass();
        Field f;
        try
        {
            f = c.getDeclaredField(name);
        }
        catch (NoSuchFieldException e)
        {
            // Only one class up; a field declared higher still throws NoSuchFieldException.
            f = c.getSuperclass().getDeclaredField(name);
        }
        f.setAccessible(true);
        return f.get(o);
    }

    static int intField(Object o, String name) throws Exception
    {
        return ((Integer) field(o, name)).intValue();
    }

    /**
     * The text box's lines, joined by spaces.
     */
    static String boxText() throws Exception
    {
        String[] lines = (String[]) field(MainCanvas.getRenderer(), "lines");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            sb.append(i > 0 ? " " : "").append(lines[i]);
        }
        return sb.toString();
    }

    /**
     * A string of the data, line breaks as spaces.
     */
    static String data(String store, String key) throws Exception
    {
        SaveStore ss = new SaveStore(3);
        ss.open(store);
        // '|' marks a line break in the data and becomes a space, as boxText joins lines.
        String text = ss.readString(key).replace('|', ' ');
        ss.close();
        return text;
    }

    /**
     * The settings as a new start reads them from RMS.
     */
    static SettingsStore savedSettings() throws Exception
    {
        // A new instance reads RMS afresh. getInstance() would return the in-memory values.
        java.lang.reflect.Constructor c = SettingsStore.class.getDeclaredConstructor(new Class[0]);
        c.setAccessible(true);
        return (SettingsStore) c.newInstance(new Object[0]);
    }

    /**
     * Waits until the game shows its result (state 8), then fires past it.
     */
    static void leaveResult(GameScreen2 game) throws Exception
    {
        for (int i = 0; i < 100 && game.state != 9; i++)
        {
            Thread.sleep(50);
        }
        press(-5);
    }

    /**
     * Stage 1 in play until its result: fire while the marker is inside the zone (hit) or while
     * it is outside (miss).
     */
    static void sweep(GameScreen2 game, boolean hit) throws Exception
    {
        // 40 s at most, while the game is in state 2 or 12.
        long deadline = System.currentTimeMillis() + 40000;
        while ((game.state == 2 || game.state == 12) && System.currentTimeMillis() < deadline)
        {
            int centre = intField(game, "markerCenter");
            Sprite zone = (Sprite) field(game, "zoneSprite");
            // A hit needs the marker speed px inside each edge, so one more step before the press
            // keeps it in; a miss needs it 8 px outside. Example: zone x 100, width 40, speed 3
            // gives a hit for 103 <= centre < 137.
            int margin = hit ? intField(game, "speed") : -8;
            boolean inside = centre >= zone.x + margin && centre < zone.x + zone.width - margin;
            // Fire only in state 2.
            if (game.state == 2 && inside == hit)
            {
                press(-5);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Stage 2 in play until its result: step toward the lane where an item of the kind (0 good,
     * 1 bad) comes down next ahead of any item of the other kind, else out of the way of the
     * other kind.
     */
    static void chase(GameScreen2 game, int kind) throws Exception
    {
        long deadline = System.currentTimeMillis() + 40000;
        while ((game.state == 2 || game.state == 12) && System.currentTimeMillis() < deadline)
        {
            boolean[] active = (boolean[]) field(game, "itemActive");
            int[] lane = (int[]) field(game, "itemLane");
            int[] y = (int[]) field(game, "itemY");
            int[] kinds = (int[]) field(game, "itemKind");
            // -1000 marks a lane with no such item.
            int[][] next = new int[2][3]; // lowest item y, per kind and lane
            for (int l = 0; l < 3; l++)
            {
                next[0][l] = next[1][l] = -1000;
            }
            for (int i = 0; i < active.length; i++)
            {
                // Items lower than the player's bottom edge have passed him.
                if (active[i] && y[i] <= intField(game, "playerY") + 32) // not past him (32 high)
                {
                    next[kinds[i]][lane[i]] = Math.max(next[kinds[i]][lane[i]], y[i]);
                }
            }
            int player = intField(game, "playerLane");
            int target = player;
            for (int l = 0; l < 3; l++)
            {
                // Move to lane l if its wanted item is lower than its unwanted one and lower than
                // the target's wanted one, or if the target meets an unwanted item first and l's
                // unwanted item is higher up.
                if (next[kind][l] > next[1 - kind][l] && next[kind][l] > next[kind][target]
                    || next[1 - kind][target] > next[kind][target]
                       && next[1 - kind][l] < next[1 - kind][target])
                {
                    target = l;
                }
            }
            if (target != player)
            {
                // One lane a round: -3 left, -4 right.
                canvas.keyPressed(target < player ? -3 : -4);
                canvas.keyReleased(target < player ? -3 : -4);
            }
            Thread.sleep(20);
        }
    }

    static Image paint()
    {
        // The device size the emulator is started with.
        Image shot = Image.createImage(240, 320);
        // Holding the canvas lock keeps this render from overlapping a key press sent under the
        // same lock.
        synchronized (canvas)
        {
            canvas.render(shot.getGraphics());
        }
        return shot;
    }

    static void press(int key) throws Exception
    {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // Time for the game to react before the next step.
        Thread.sleep(120);
    }

    static void press(int key, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            press(key);
        }
    }

    /**
     * The screen object whose id starts with prefix.
     */
    static GameScreen screen(String prefix) throws Exception
    {
        // Scans BaseCanvas's private list in order and returns the first match, or null.
        Field f = BaseCanvas.class.getDeclaredField("screens");
        f.setAccessible(true);
        Vector screens = (Vector) f.get(canvas);
        for (int i = 0; i < screens.size(); i++)
        {
            GameScreen s = (GameScreen) screens.elementAt(i);
            if (s.screenId.startsWith(prefix))
            {
                return s;
            }
        }
        return null;
    }
}
