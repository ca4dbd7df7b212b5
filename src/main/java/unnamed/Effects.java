/*
 * Vibrates the phone for the given number of milliseconds, through the Display of the canvas's
 * MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/**
 * 效果: the phone's vibration.
 */
public final class Effects
{
    private MainCanvas canvas;

    public Effects(MainCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * 振动指定毫秒
     */
    public final void playEffect(int millis)
    {
        Display.getDisplay(canvas.midlet).vibrate(millis);
    }
}
