package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet基类: creates the save store and the game canvas on the first start and runs the canvas
 * loop.
 */
public abstract class BaseMidlet extends MIDlet
{
    public BaseCanvas canvas; // 游戏Canvas
    public SaveStore saveStore; // 字串数据

    public abstract BaseCanvas createGame();

    public abstract SaveStore createSaveStore();

    public void startApp() throws MIDletStateChangeException
    {
        // startApp runs again on every resume; the null check keeps the store, canvas and loop
        // thread to one each.
        if (canvas == null)
        {
            // The store is made before the game, so createGame can already use it.
            saveStore = createSaveStore();
            canvas = createGame();
            canvas.showCanvas();
            new Thread(canvas).start();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if (canvas != null)
        {
            // The loop stops after the frame it is in; nothing waits for it to end.
            canvas.running = false;
        }
    }
}
