package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas基类: runs the game loop and keeps the screens by id. The first screen added is the
 * loading overlay, painted on top while the screen asked to be current still loads.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    /**
     * 50 ms per frame gives about 20 frames a second; a frame that runs longer than this only
     * sleeps 1 ms.
     */
    private static final long TICK = 50L; // 每帧毫秒数

    public BaseMidlet midlet; // 所属MIDlet
    public int clearColor = 0; // 清屏颜色
    public boolean running = true; // 循环是否继续
    private boolean paused = false; // 是否暂停
    private Vector screens = new Vector(); // 所有Screen
    private GameScreen overlay; // 加载界面
    private GameScreen current; // 当前Screen
    private GameScreen pending; // 等待读取完成后成为当前的Screen
    private String[] softLabels = new String[2]; // 软键Label
    /**
     * Index is 11 - keyCode, so codes 11 down to -5 map to 0..16; setHeld ignores any other code.
     */
    private boolean[] heldKeys = new boolean[17]; // 按住的键, 下标 11 - keyCode

    public BaseCanvas(BaseMidlet midlet)
    {
        this.midlet = midlet;
    }

    public abstract void onFlowItem(FlowItem flowItem);

    /**
     * 显示Flow
     */
    public final void show(FlowItem flowItem)
    {
        onFlowItem(flowItem);
    }

    /**
     * Adds the screen and runs its load() on a thread of its own.
     */
    public final void addScreen(final GameScreen screen)
    {
        // Set before the load thread starts, so load() can already call getWidth() and
        // getHeight().
        screen.canvas = this;
        synchronized (this)
        {
            // The first screen added becomes the overlay and is never replaced afterwards.
            if (overlay == null)
            {
                overlay = screen;
            }
            screens.addElement(screen);
        }
        new Thread()
        {
            public void run()
            {
                // Runs outside the lock so load() does not block keys or painting; the final state
                // 3 is set under the lock.
                screen.state = 1;
                screen.load();
                synchronized (BaseCanvas.this)
                {
                    screen.state = 3;
                    // A screen asked to be current while it loaded takes over from the overlay as
                    // soon as loading ends.
                    if (pending == screen)
                    {
                        setCurrentScreen(screen.screenId);
                    }
                }
            }
        }.start();
    }

    private GameScreen find(String id)
    {
        for (int i = 0; i < screens.size(); i++)
        {
            GameScreen s = (GameScreen) screens.elementAt(i);
            if (s.screenId.equals(id))
            {
                return s;
            }
        }
        return null;
    }

    /**
     * 移除Screen: its unload() runs, then onScreenHidden().
     */
    public final void removeScreen(String id)
    {
        GameScreen s;
        synchronized (this)
        {
            s = find(id);
            if (s == null)
            {
                return;
            }
            screens.removeElement(s);
            if (current == s)
            {
                current = null;
            }
            if (pending == s)
            {
                pending = null;
            }
        }
        // Only screens that finished loading (state 3 or more) are unloaded; this runs outside the
        // lock.
        if (s.state >= 3)
        {
            s.unload();
        }
        onScreenHidden();
    }

    public void onScreenHidden()
    {
    }

    /**
     * 设置当前Screen; one still loading waits under the loading overlay.
     */
    public final synchronized void setCurrentScreen(String id)
    {
        GameScreen s = find(id);
        // Only a screen at 4 or 5 drops back to shown; a covered screen (6) keeps its state.
        if (current != null && current != s && current.state >= 4 && current.state <= 5)
        {
            current.state = 3;
        }
        if (s.state >= 3)
        {
            pending = null;
            current = s;
            s.state = 4;
        }
        else
        {
            // The overlay stands in as current, at state 5, until the loading thread calls back
            // for this screen.
            pending = s;
            current = overlay;
            overlay.state = 5;
        }
    }

    /**
     * Covers the screen under the menu overlay.
     */
    public final synchronized void coverScreen(String id)
    {
        GameScreen s = find(id);
        if (current == s)
        {
            current = null;
        }
        // At 6 the screen is neither painted by render (only 3 and 4 are) nor given keys.
        s.state = 6;
    }

    /**
     * Uncovers the screen; it is current again.
     */
    public final synchronized void uncoverScreen(String id)
    {
        // Set to 3 first so setCurrentScreen makes it current at once instead of waiting under the
        // overlay.
        find(id).state = 3;
        setCurrentScreen(id);
    }

    /**
     * {id, state} of every screen
     */
    public final synchronized String[][] getScreenEntries()
    {
        String[][] entries = new String[screens.size()][2];
        for (int i = 0; i < entries.length; i++)
        {
            GameScreen s = (GameScreen) screens.elementAt(i);
            entries[i][0] = s.screenId;
            entries[i][1] = String.valueOf(s.state);
        }
        return entries;
    }

    /**
     * Takes the screen off the top: it stays shown, no longer current.
     */
    public final synchronized void updateScreenRecord(String id)
    {
        GameScreen s = find(id);
        s.state = 3;
        if (current == s)
        {
            current = null;
        }
    }

    public final void setSoftLabels(String left, String right)
    {
        softLabels = new String[] {left, right};
    }

    public final void resetSoftKeys()
    {
        softLabels = new String[2];
    }

    /**
     * Label of the soft key -6 (left) or -7 (right).
     */
    public final String getKeyLabel(int softKey)
    {
        // Any code other than -6 reads the right label.
        return softLabels[softKey == -6 ? 0 : 1];
    }

    /**
     * 当前可用的Screen, or null
     */
    private synchronized GameScreen target()
    {
        // The overlay at state 5 passes this check, so it gets keys and updates while another
        // screen loads.
        if (paused || current == null || !current.active || current.state < 4)
        {
            return null;
        }
        return current;
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        // Held keys are recorded before the target check, so they stay tracked while paused or
        // with no current screen.
        setHeld(keyCode, true);
        GameScreen s = target();
        if (s == null)
        {
            return;
        }
        if (keyCode == -6 || keyCode == -7)
        {
            s.handleCommand(keyCode, getKeyLabel(keyCode));
        }
        else
        {
            s.handleKey(keyCode, System.currentTimeMillis());
        }
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        setHeld(keyCode, false);
        GameScreen s = target();
        if (s != null)
        {
            s.handleRelease(keyCode, System.currentTimeMillis());
        }
    }

    private void setHeld(int keyCode, boolean held)
    {
        // For example, up (-1) maps to 12 and fire (-5) to 16.
        int i = 11 - keyCode;
        if (i >= 0 && i < heldKeys.length)
        {
            heldKeys[i] = held;
        }
    }

    /**
     * 每帧: the current screen gets the held keys, then its update.
     */
    public void update()
    {
        GameScreen s = target();
        if (s != null)
        {
            s.handleKeys(heldKeys);
            s.update();
        }
    }

    /**
     * 清屏, then paints the shown screens, the current one last.
     */
    public void render(Graphics g)
    {
        g.setColor(clearColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        GameScreen top;
        GameScreen[] shown;
        synchronized (this)
        {
            // Current and the list are taken in one locked step, so the paint loop sees one
            // consistent set.
            top = current;
            shown = new GameScreen[screens.size()];
            screens.copyInto(shown);
        }
        for (int i = 0; i < shown.length; i++)
        {
            // The current screen and the overlay are painted only as top; loading and covered
            // screens are skipped.
            if (shown[i] != top && shown[i] != overlay && shown[i].visible && shown[i].state >= 3
                && shown[i].state <= 4)
            {
                shown[i].paint(g);
            }
        }
        if (top != null && top.visible)
        {
            top.paint(g);
        }
    }

    protected final synchronized void paint(Graphics g)
    {
        render(g);
    }

    public final void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            if (!paused)
            {
                // keys, update and paint take turns; repaints are served outside the lock
                synchronized (this)
                {
                    update();
                }
                repaint();
                serviceRepaints();
            }
            // What is left of the 50 ms: a frame that took 30 ms sleeps 20. It sleeps at least 1
            // ms even after an overrun.
            long rest = TICK - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * 暂停: the current screen enters its pause.
     */
    public final void pauseCanvas()
    {
        // Asked before paused is set, since target() returns null once paused.
        GameScreen s = target();
        if (s != null)
        {
            s.enterPause();
        }
        paused = true;
    }

    public final void resumeCanvas()
    {
        // Cleared first for the same reason: target() returns null while paused.
        paused = false;
        GameScreen s = target();
        if (s != null)
        {
            s.onShow();
        }
    }

    /**
     * 显示Canvas; setting it again while it is shown would hide and show it once more.
     */
    public final void showCanvas()
    {
        if (Display.getDisplay(midlet).getCurrent() != this)
        {
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    public final void hideCanvas()
    {
        Display.getDisplay(midlet).setCurrent(null);
    }

    protected void showNotify()
    {
        // The guard keeps a repeated notification from calling onShow() twice.
        if (paused)
        {
            resumeCanvas();
        }
    }

    protected void hideNotify()
    {
        // The guard keeps a repeated notification from calling enterPause() twice.
        if (!paused)
        {
            pauseCanvas();
        }
    }
}
