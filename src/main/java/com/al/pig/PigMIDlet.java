/*
 * Supplies a MainCanvas game and a three-slot save store to BaseMidlet, and handles lifecycle
 * events. A paused flag makes the next startApp resume and show the existing canvas instead of
 * starting again. Billing is set up on every startApp and stopped in destroyApp.
 */
package com.al.pig;

import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BaseCanvas;
import unnamed.BaseMidlet;
import unnamed.BillingScreen;
import unnamed.MainCanvas;
import unnamed.SaveStore;

public class PigMIDlet
    extends BaseMidlet
{
    /**
     * Set by pauseApp and cleared by startApp, so a repeated pause does not pause the canvas
     * twice.
     */
    private boolean paused = false;

    public final BaseCanvas createGame()
    {
        return new MainCanvas(this);
    }
    
    public final SaveStore createSaveStore()
    {
        return new SaveStore(3);
    }

    public final void pauseApp()
    {
        synchronized (this) {
            if (!paused) {
                paused = true;
                super.canvas.pauseCanvas();
                super.canvas.hideCanvas();
            }
        }
    }

    public final void startApp() throws MIDletStateChangeException
    {
        BillingScreen.initBilling(this);
        if (this.paused) {
            this.paused = false;
            super.canvas.resumeCanvas();
            super.canvas.showCanvas();
        } else 
            super.startApp();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        BillingScreen.stopBilling();
        super.destroyApp(unconditional);
    }
    
    public final void exitApp()
    {
        try {
            // An exception during shutdown is swallowed so that notifyDestroyed still runs.
            destroyApp(false);
        }
        catch (Exception e) {
        }
        notifyDestroyed();
    }
}
