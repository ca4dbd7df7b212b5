/*
 * Runs one of two intro screens, chosen by the first int of the flow request. Mode 1 shows a stage
 * background, a mirrored footer and the stage's text from the "in" save store in a scrollable
 * label. Mode 0 is a title screen with a blinking sprite, an animated sprite and a flashing
 * prompt. load reports progress through setProgress, which getResult exposes, and update hands
 * loaded text to the renderer on the next tick. In mode 0 the first key runs the follow-up item if
 * billing is active, otherwise Billing with a pending trial flag. unload releases whatever that
 * mode loaded.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends GameScreen implements ResultSource
{
    private final int mode;
    private int result;
    private Sprite[] images;
    private boolean inputReady = true;
    private int stage;
    /**
     * Label rectangle given to the renderer in update; load shifts its y.
     */
    private int[] textRect = {29, 23, 184, 53};
    private final int[] imageOffset = {0, 0};
    private String introText;
    private boolean dismissed = false;
    private final String[] loadingImageNames = {"000.png", "005.jpg", "003.png"};
    /**
     * Each title image takes its y from the same index here; its x is centred in load.
     */
    private final int[] imageYs = {5, 0, 270};
    private Sprite sparkles;
    private Sprite blinkImage;
    private Sprite pressHint = null;

    private int animFrames = 5;
    private int animFrame = 0;
    private int[] animPos = {164, 236};
    private int animFrameDelay = 2;
    private int animTick = 0;

    private int blinkIndex = 0;
    private int[] blinkSequence = {0, 0, 0, 0, 1, 0, 1, 0};
    private int blinkTick = 0;
    private int blinkDelay = 2;
    private int[] blinkPos = {86, 152};
    private long startTime;
    private FlowItem nextRequest;
    private boolean loadDone;
    private boolean started = false;

    public IntroScreen(FlowItem request, FlowItem followUp)
    {
        // The time suffix lets two screens built from the same request carry different ids.
        super(request.name + System.currentTimeMillis());
        // The request's first two ints are read in order: the mode, then the stage number.
        this.mode = request.nextInt();
        this.stage = request.nextInt();
        this.nextRequest = followUp;
    }

    public final void load()
    {
        if (this.mode == 1)
        {
            this.images = new Sprite[2];
            setProgress(10);
            this.images[0] = Sprite.load("026.png", 1, 1);
            this.images[0].setPosition(0, getHeight() - this.images[0].height);
            setProgress(40);
            // The background name is stage plus 19 with a leading 0, so stage 1 gives "020.jpg"
            // and stage 3 gives "022.jpg".
            this.images[1] = Sprite.load("0" + (20 + this.stage - 1) + ".jpg");
            this.images[1].setPosition(this.imageOffset[0], this.imageOffset[1]);
            setProgress(70);
            // Moves the label down by the footer's top edge. With a 320-pixel screen and a
            // 60-pixel footer, y goes from 23 to 283.
            textRect[1] += this.images[0].y;
            
            // Load the stage's intro text from the "in" store
            SaveStore store = super.canvas.midlet.saveStore;
            try {
            store.open("in");
            // The key is "I" plus the stage, e.g. "I2". onLoaded runs only if the read succeeds,
            // so after an IOException loadDone stays false and no label is set.
            this.introText = store.readString("I" + this.stage);
            onLoaded();
            } catch (IOException ex) {
            
            } finally {
                // The store is closed whether or not the read failed.
                store.close();
            }

            setProgress(99);
            ((MainCanvas)super.canvas).setBarTexts(MainCanvas.imagePath1, MainCanvas.imagePath5);
        }
        else if (this.mode == 0)
        {
            this.images = new Sprite[this.loadingImageNames.length];
            setProgress(25);
            for (int i = 0; i < this.images.length; i++)
            {
                this.images[i] = Sprite.load(this.loadingImageNames[i], 1, 1);
                this.images[i].setPosition((getWidth() - this.images[i].width) / 2, this.imageYs[i]);
            }
            // Re-centres the first image.
            this.images[0].setPosition((getWidth() - this.images[0].width) / 2, this.imageYs[0]);
            setProgress(50);
            this.pressHint = Sprite.load("004.png");
            // The prompt is centred horizontally, two thirds of the way down the free vertical
            // space.
            this.pressHint.setPosition((getWidth() - this.pressHint.width) / 2, (getHeight() - this.pressHint.height) * 2 / 3);
            this.sparkles = Sprite.load("054.jpg", 5, 1);
            this.blinkImage = Sprite.load("053.png", 1, 2);
            setProgress(100);
            // Reference time for the prompt flashing in paint.
            this.startTime = System.currentTimeMillis();
            ((MainCanvas)super.canvas).setBarTexts(null, null);
        }
    }

    public final void onLoaded()
    {
        if (this.mode == 1) {
            loadDone = true;
        }
    }

    public final void handleKey(int keyCode, long timestamp)
    {
        if (this.mode == 1)
        {
            // While inputReady is false, a key only sets it back to true and does nothing else.
            if (this.inputReady)
            {
                switch (keyCode)
                {
                case -2: 
                    MainCanvas.getRenderer().scroll(1);
                    break;
                case -1: 
                    MainCanvas.getRenderer().scroll(-1);
                    break;
                case -5: 
                    // The dismissed flag stops the flow from advancing twice when select is
                    // pressed again.
                    if (!this.dismissed)
                    {
                        ((MainCanvas)super.canvas).advanceFlow(this);
                        this.dismissed = true;
                    }
                    break;
                }
            }
            else {
                inputReady = true;
            }
        }
        else
        {
            if (this.mode != 0) { return; }
            // Only the first key in mode 0 acts; started stays true afterwards, so later keys are
            // ignored.
            if (!this.started)
            {
                this.started = true;
                if (BillingScreen.isBillingActive())
                {
                    ((MainCanvas)super.canvas).runFlowItem(this.nextRequest, this);
                }
                else
                {
                    // Marks a pending trial, then routes to the Billing item instead of the
                    // follow-up.
                    MainCanvas.pendingTrial = true;
                    ((MainCanvas)super.canvas).runFlowItem(FlowItem.byName("Billing"), this);
                }
            }
        }
    }

    public final void handleCommand(int type, String label)
    {
        if (this.mode == 1)
        {
            // Command -6 with the first bar text makes this screen active. Command -7 with the
            // second bar text acts like the select key -5.
            if (type == -6)
            {
                if (!MainCanvas.imagePath1.equals(label)) {
                    return;
                }
                ((MainCanvas)super.canvas).setActiveScreen(this);
            }
            else if (type == -7)
            {
                if (MainCanvas.imagePath5.equals(label)) {
                    handleKey(-5, 0L);
                }
            }
        }
    }

    public final void drawBlink(Graphics renderer)
    {
        // Each sequence entry lasts blinkDelay+1 paints. With delay 2 and eight entries the cycle
        // is 24 paints, and frame 1 shows in two of those entries.
        this.blinkImage.setFrame(blinkSequence[(this.blinkIndex)]);
        this.blinkImage.setPosition(this.blinkPos[0], this.blinkPos[1]);
        this.blinkImage.draw(renderer);
        if (this.blinkTick < this.blinkDelay)
        {
            this.blinkTick += 1;
            return;
        }
        this.blinkIndex = ((this.blinkIndex + 1) % this.blinkSequence.length);
        this.blinkTick = 0;
    }

    public final void drawSpinner(Graphics renderer)
    {
        // Same timing as drawBlink: each of the 5 frames lasts 3 paints with delay 2, then it
        // wraps to frame 0.
        this.sparkles.setFrame(this.animFrame);
        this.sparkles.setPosition(this.animPos[0], this.animPos[1]);
        this.sparkles.draw(renderer);
        if (this.animTick < this.animFrameDelay)
        {
            this.animTick += 1;
            return;
        }
        this.animFrame = ((this.animFrame + 1) % this.animFrames);
        this.animTick = 0;
    }

    public final void unload()
    {
        Sprite.releaseAll(this.images);
        this.images = null;
        if (this.mode == 1)
        {
            // Mode 1 clears the shared renderer that held the intro label.
            MainCanvas.getRenderer().clear();
        }
        else if (this.mode == 0)
        {
            this.sparkles.release();
            this.sparkles = null;
            this.blinkImage.release();
            this.blinkImage = null;
            this.pressHint.release();
            this.pressHint = null;
        }
        this.nextRequest = null;
        System.gc();
    }

    public final void update()
    {
        // onLoaded sets loadDone during load and this consumes it once, so the label is set on the
        // first update after loading.
        if (this.loadDone)
        {
            MainCanvas.getRenderer().setLabel(this.textRect, MainCanvas.replaceLineBreaks(this.introText));
            this.loadDone = false;
        }
    }

    public final void paint(Graphics g)
    {
        if (this.mode == 1)
        {
            this.images[1].draw(g);
            // While inputReady is false, only the background is drawn.
            if (!this.inputReady) {
                return;
            }
            // The footer is drawn twice: plain at x 0 and mirrored at half the width.
            for (int i = 0; i < 2; i++)
            {
                this.images[0].setMirrored(i != 0);
                this.images[0].setPosition(i * getWidth() / 2, getHeight() - this.images[0].height);
                this.images[0].draw(g);
            }
            MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[1]);
        }
        else if (this.mode == 0)
        {
            Sprite.fillColor(g, 3754013);
            g.fillRect(0, 0, getWidth(), getHeight());

            this.images[1].draw(g);

            this.images[0].draw(g);
            drawBlink(g);
            drawSpinner(g);

            // The prompt alternates 500 ms shown and 500 ms hidden. At 1200 ms elapsed, 1200/500
            // is 2, which is even, so it is drawn.
            if ((System.currentTimeMillis() - this.startTime) / 500L % 2L == 0L) {
                this.pressHint.draw(g);
            }
            this.images[2].draw(g);
        }
    }

    public final int getResult() {
        return this.result;
    }

    public final void setProgress(int result) {

        // Every progress step also waits in MainCanvas.sleepBriefly before load continues.
        this.result = result; MainCanvas.sleepBriefly();
    }
}
