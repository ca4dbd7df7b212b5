package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕基类. state is the screen's life on the canvas: 0 added, 1 loading, 2 loaded, 3 shown,
 * 4 current (on top, gets the keys), 5 the loading overlay on top while the screen asked to be
 * current still loads, 6 covered by the menu overlay.
 */
public abstract class GameScreen
{
    public String screenId; // Screen Id
    public boolean visible = true; // 是否绘制
    /**
     * An inactive screen gets no keys or updates from the canvas, but it is still painted.
     */
    public boolean active = true; // 是否接收按键和更新
    public int state = 0; // 生命周期状态
    public BaseCanvas canvas; // 所在的Canvas

    public GameScreen(String screenId)
    {
        this.screenId = screenId;
    }

    /**
     * Valid only once addScreen has set canvas.
     */
    public final int getWidth()
    {
        return canvas.getWidth();
    }

    public final int getHeight()
    {
        return canvas.getHeight();
    }

    /**
     * 读取资源, run off the paint thread while the loading overlay shows the progress
     */
    public void load()
    {
    }

    /**
     * 释放资源
     */
    public void unload()
    {
    }

    public void update()
    {
    }

    public void paint(Graphics g)
    {
    }

    public void handleKey(int keyCode, long time)
    {
    }

    /**
     * A soft key press: -6 left, -7 right, with the label that key shows.
     */
    public void handleCommand(int softKey, String label)
    {
    }

    /**
     * Held keys, index 11 - keyCode: 12 up, 13 down, 14 left, 15 right, 16 fire.
     */
    public void handleKeys(boolean[] keys)
    {
    }

    public void handleRelease(int keyCode, long time)
    {
    }

    /**
     * 恢复显示
     */
    public void onShow()
    {
    }

    /**
     * 暂停
     */
    public void enterPause()
    {
    }
}
