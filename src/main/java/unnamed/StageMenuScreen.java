/*
 * Drives the main menu: a list showing four icon rows whose actions start or continue a game, open
 * difficulty or sound and vibration panels, show score or about pages, list levels, open billing
 * or exit. The byte state selects the mode: 10 the list, 8 the difficulty panel, 2 the options
 * panel, 9 a confirmation label and 7 the level list. Panels slide in from the right as update
 * moves scrollOffset 20 pixels per tick, and input stays locked until each slide ends. Keys and
 * soft commands change flow, settings and bar texts through MainCanvas.
 */
package unnamed;

import com.al.pig.PigMIDlet;

import javax.microedition.lcdui.Graphics;

public final class StageMenuScreen extends GameScreen
{
    private Sprite[] images = new Sprite[2];
    private final String[] imageNames = {"005.jpg", "000.png"};
    /**
     * Index 1 is the title sprite's y, 5 minus half the screen height; on a 320-pixel screen it is
     * -155.
     */
    private final int[] imageOffsets = {0, 5 - MainCanvas.screenHeight / 2, 0};
    private Sprite scrollArrow;
    private Sprite itemFrame;
    private Sprite itemIcon;
    private Sprite background;

    private byte state = 10;
    /**
     * Chooses the panel drawn while sliding back to the list: 1 draws optionOffsets, any other
     * value draws secondaryOffsets.
     */
    private byte pendingAction = -1;
    /**
     * rowIcons holds the icon frames drawn for each row, rowActions the action id of
     * the same row; row 0 is a new game, row 1 a continued game.
     */
    private int[][] rowIcons = new int[][]{{0, 28, 14, 8, 6, 12}, {10, 0, 28, 14, 8, 6, 12}};
    private int[][] rowActions = new int[][]{{0, 3, 2, 4, 5, 6}, {1, 0, 3, 2, 4, 5, 6}};
    /**
     * The action and icon tables must keep equal row lengths, since itemCount bounds indexing
     * into both.
     */
    private int itemCount = rowActions[0].length;

    /**
     * selectedIndex is the entry within the whole row, windowRow its slot 0 to 3 among the visible
     * rows, and panelSelection the choice on a slide-in panel.
     */
    private int selectedIndex;
    private int windowRow;
    private int panelSelection;

    private int modeIndex = 0;
    /**
     * First and last visible entry indices, kept three apart.
     */
    private int[] visibleRange = new int[2];
    private int listTop;
    private boolean isNewGame;
    /**
     * Horizontal shift of the list: 0 shows the list, minus the width shows a panel fully in.
     * Panels are drawn at this shift plus the width.
     */
    private int scrollOffset = 0;

    private int baseRowA = 0x02;
    private int baseRowB = 0x1a;
    /**
     * Icon frames for the sound and vibration rows: 2 or 4 for sound on or off, 24 or 26 for
     * vibration on or off.
     */
    private int[] optionOffsets;

    private boolean transitioning = false;
    private boolean inputLocked = false;

    /**
     * Icon frames for the three difficulty rows.
     */
    private int[] secondaryOffsets = {0x10, 0x12, 0x14};

    /**
     * One pending MiniGame request per entry of MainCanvas.stageIds, built in load.
     */
    private FlowItem[] levelRequests = new FlowItem[MainCanvas.stageIds.length];
    private String[] levelLabels;
    private int selectedLevel = -1;

    public StageMenuScreen(String title, boolean newGame)
    {
        super(title);
        this.isNewGame = newGame;
        // Row 0 of the tables is used for a new game, row 1 for a continued one.
        this.modeIndex = this.isNewGame ? 0 : 1;
        this.optionOffsets = new int[] {baseRowA, baseRowB};
        this.levelLabels = new String[this.levelRequests.length];
        // Without active billing, each row gains action 11 with icon 30 just before the exit
        // entry; action 11 opens the Billing item.
        if (!BillingScreen.isBillingActive()) {
            this.rowIcons = new int[][]{{0, 28, 14, 8, 6, 30, 12}, {10, 0, 28, 14, 8, 6, 30, 12}};
            this.rowActions = new int[][]{{0, 3, 2, 4, 5, 11, 6}, {1, 0, 3, 2, 4, 5, 11, 6}};
        }
        // Set after any table swap so it matches the chosen row: 6 or 7 entries for a new game, 7
        // or 8 when continuing.
        this.itemCount = this.rowActions[this.modeIndex].length;
    }

    public final void load()
    {
        for (int i = 0; i < this.images.length; i++)
        {
            this.images[i] = Sprite.load(this.imageNames[i]);
        }
        this.images[1].setPosition((getWidth() - this.images[1].width) / 2, this.imageOffsets[1]);
        this.scrollArrow = Sprite.load("007.png", 1, 2);
        this.scrollArrow.setPosition((getWidth() - this.scrollArrow.width) / 2, 0);
        this.itemFrame = Sprite.load("008.png", 1, 2);
        this.itemIcon = Sprite.load("009.png", 2, 16);
        this.background = Sprite.load("047.jpg", 1, 1);
        for (int i = 0; i < this.levelRequests.length; i++)
        {
            // Each request is a MiniGame item whose args encode the stage id as text and a true
            // flag.
            this.levelRequests[i] = new FlowItem(2, "MiniGame", FlowItem.encodeArgs(new byte[][] { String.valueOf(MainCanvas.stageIds[i]).getBytes(), FlowItem.encodeFlag(true)}), null);
            // gameNames is indexed from 0, so level ids are taken to start at 1.
            this.levelLabels[i] = MainCanvas.glString + " " + MainCanvas.stageIds[i] + ": " + MainCanvas.gameNames[MainCanvas.stageIds[i] - 1];
        }
        this.visibleRange[0] = 0;
        this.visibleRange[1] = 3;
        // Centres two arrows, four frames and 25 pixels of gaps in the space below the title, then
        // moves the block up 5. Example: title y -155, height 200, screen 320, arrow 10, frame 40.
        // The space is 275 and the block is 205, so listTop is 45 + 35 - 5 = 75.
        this.listTop = this.imageOffsets[1] + this.images[1].height + (getHeight() - this.imageOffsets[1] - this.images[1].height - (this.scrollArrow.height * 2 + 4 * this.itemFrame.height + 25)) / 2 - 5;
        // The option icons start out matching the current sound and vibration settings.
        this.optionOffsets[0] = MainCanvas.soundEnabled ? 2 : 4;
        this.optionOffsets[1] = MainCanvas.vibrationEnabled ? 24 : 26;
    }

    public final void handleKey(int keyCode, long timestamp)
    {
        // Keys are dropped while a panel slides.
        if (this.inputLocked) return;

        if (this.state == 10)
        {
            switch (keyCode)
            {
            case -1: 
                // Up moves the selection and the window slot; at slot 0 the range starts at the
                // selection. Example: selection 4 in slot 1 becomes selection 3 in slot 0, with
                // range 3 to 6.
                this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                this.windowRow = Math.max(0, this.windowRow - 1);
                if (this.windowRow == 0)
                {
                    this.visibleRange[0] = this.selectedIndex;
                    this.visibleRange[1] = (this.selectedIndex + 4 - 1);
                }
                break;
            case -2: 
                // Down clamps to the last entry and slot 3, then pins the range to end at the
                // selection. With 7 entries, selection 5 in slot 3 becomes 6, with range 3 to 6.
                this.selectedIndex = Math.min(this.itemCount - 1, ++this.selectedIndex);
                this.windowRow = Math.min(3, ++this.windowRow);
                if (this.windowRow == 3)
                {
                    this.visibleRange[0] = (this.selectedIndex - 3);
                    this.visibleRange[1] = this.selectedIndex;
                }
                break;
            case -5:
                // The action comes from the same row and index as the highlighted icon.
                int current = this.rowActions[this.modeIndex][this.selectedIndex];
                String destination;
                switch (current)
                {
                // New game: an expired trial goes to Billing. A menu built for continuing shows
                // the confirmation label (state 9). Otherwise the difficulty panel slides in with
                // input locked.
                case 0: 
                    this.state = 10;
                    this.panelSelection = 0;
                    if (((MainCanvas)super.canvas).isTrialExpired())
                    {
                        ((MainCanvas)super.canvas).runFlowItem(FlowItem.byName("Billing"), this);
                        return;
                    }
                    if (!this.isNewGame)
                    {
                        this.state = 9;
                        this.itemIcon.setFrame(0);
                        MainCanvas.getRenderer().setLabel(this.itemIcon, MainCanvas.replaceLineBreaks(MainCanvas.ngString));
                        ((MainCanvas)super.canvas).setBarTexts(MainCanvas.imagePath4, MainCanvas.imagePath2);
                        return;
                    }
                    this.state = 8;
                    ((MainCanvas)super.canvas).setBarTexts(null, MainCanvas.imagePath2);
                    this.transitioning = true;
                    this.pendingAction = 0;
                    this.inputLocked = true;
                    return;
                
                // Continue: an expired trial goes to Billing. Otherwise this screen is closed over
                // an active screen, or the flow advances.
                case 1: 
                    if (((MainCanvas)super.canvas).isTrialExpired())
                    {
                        ((MainCanvas)super.canvas).runFlowItem(FlowItem.byName("Billing"), this);
                        return;
                    }
                    if (((MainCanvas)super.canvas).hasActiveScreen())
                    {
                        ((MainCanvas)super.canvas).finishScreen();
                        ((MainCanvas)super.canvas).removeScreen(this.screenId);
                    }
                    else
                    {
                        ((MainCanvas)super.canvas).advanceFlow(this);
                    }
                    return;
                
                // Options panel: it slides in, and input stays locked until update finishes the
                // slide.
                case 2: 
                    this.state = 2;
                    this.transitioning = true;
                    this.pendingAction = 1;
                    this.panelSelection = 0;
                    this.inputLocked = true;
                    ((MainCanvas)super.canvas).setBarTexts(null, MainCanvas.imagePath2);
                    break;
                
                // Resets MenuState.lastSelection, then falls through to the ScoreAbout routing
                // shared with actions 4 and 5.
                case 3: 
                    MenuState.lastSelection = -1;

                case 4: 
                case 5: 
                    this.state = ((byte)current);
                    if (((MainCanvas)super.canvas).hasActiveScreen())
                    {
                        ((MainCanvas)super.canvas).currentGameFlowIndex -= 1;
                    }
                    // ScoreAbout receives the action minus 3 as text: 3 gives "0", 4 gives "1", 5
                    // gives "2".
                    destination = String.valueOf(this.state - 3);
                    ((MainCanvas)super.canvas).runFlowItem(
                    new FlowItem(2, "ScoreAbout", destination.getBytes(), null), this);
                    break;
                
                case 6: 
                    ((PigMIDlet)super.canvas.midlet).exitApp();
                    return;
                // Level list: the titles sprite at MainCanvas.listFrame is shown with levelLabels
                // in the renderer.
                case 7: 
                    state = 7;
                    Sprite titleSprite = Sprite.load(MainCanvas.titlesImage, 1, 5);
                    titleSprite.setFrame(MainCanvas.listFrame);
                    MainCanvas.getRenderer().show(titleSprite, levelLabels);
                    ((MainCanvas)super.canvas).setBarTexts(MainCanvas.imagePath1, null);
                    break;
                case 11: 
                    ((MainCanvas)super.canvas).runFlowItem(FlowItem.byName("Billing"), this);
                    return;
                }
                break;
            }
        }
        else if (this.state == 8)
        {
            switch (keyCode)
            {
            case -1: 
                this.panelSelection = Math.max(0, this.panelSelection - 1);
                break;
            case -2: 
                // The difficulty choice is clamped to 0 through 2.
                this.panelSelection = Math.min(2, ++this.panelSelection);
                break;
            case -5:
                // Without billing, only the first difficulty row is playable and the others open
                // Billing. In every allowed case the difficulty is stored, settings are saved, and
                // the flow is finished and advanced.
                if (!BillingScreen.isBillingActive())
                {
                    if (this.panelSelection > 0)
                    {
                        ((MainCanvas)super.canvas).runFlowItem(FlowItem.byName("Billing"), this);
                        return;
                    }
                    ((MainCanvas)super.canvas).setDifficulty(this.panelSelection, true);
                    ((MainCanvas)super.canvas).saveSettings();
                    ((MainCanvas)super.canvas).finishFlow(this);
                    ((MainCanvas)super.canvas).advanceFlow(this);
                    return;
                }
                ((MainCanvas)super.canvas).setDifficulty(this.panelSelection, true);
                ((MainCanvas)super.canvas).saveSettings();
                ((MainCanvas)super.canvas).finishFlow(this);
                ((MainCanvas)super.canvas).advanceFlow(this);
            }

        }
        else if (this.state == 2)
        {
            switch (keyCode)
            {
            case -1: 
                // Up picks the sound row and down the vibration row.
                this.panelSelection = 0;
                break;
            case -2: 
                this.panelSelection = 1;
                break;
            case -5:
                // Toggles only the global flag and its icon frame; closing the panel with -7
                // applies and saves them.
                if (this.panelSelection == 0)
                {
                    MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                    this.optionOffsets[0] = (MainCanvas.soundEnabled ? 2 : 4);
                }
                else
                {
                    MainCanvas.vibrationEnabled = !MainCanvas.vibrationEnabled;
                    this.optionOffsets[1] = (MainCanvas.vibrationEnabled ? 24 : 26);
                }
                break;
            }

        }
        else if (this.state == 7)
        {
            if (keyCode == -1)
            {
                MainCanvas.getRenderer().scroll(-1);
            }
            else if (keyCode == -2)
            {
                MainCanvas.getRenderer().scroll(1);
            }
            else if (keyCode == -5)
            {
                // The first select takes the cursor as the level and switches the renderer layout
                // to MainCanvas.dataValues. The second select takes the cursor as the difficulty
                // and runs that level's request.
                if (this.selectedLevel == -1)
                {
                    this.selectedLevel = MainCanvas.getRenderer().cursor;
                    MainCanvas.getRenderer().setLayout(MainCanvas.dataValues);
                }
                else
                {
                    // When the menu is open over another screen, the flow index is stepped back one
                    // before routing.
                    if (((MainCanvas)super.canvas).hasActiveScreen())
                    {
                        ((MainCanvas)super.canvas).currentGameFlowIndex -= 1;
                    }
                    ((MainCanvas)super.canvas).setDifficulty(MainCanvas.getRenderer().cursor, false);
                    ((MainCanvas)super.canvas).runFlowItem(this.levelRequests[this.selectedLevel], this);
                    MainCanvas.getRenderer().clear();
                }
            }
        }
    }

    public final void handleCommand(int type, String label)
    {
        // Commands are also dropped while input is locked.
        if (this.inputLocked) return;
        if (type == -6)
        {
            // -6 in the level list clears it and returns to the menu list.
            if (this.state == 7)
            {
                MainCanvas.getRenderer().clear();
                this.selectedLevel = -1;
                this.state = 10;
                ((MainCanvas)super.canvas).setBarTexts(null, null);
                return;
            }
            if (this.state == 9)
            {
                // -6 on the confirmation switches to a new game: row 0 actions, flow index 0, and
                // the difficulty panel sliding in.
                this.state = 8;
                ((MainCanvas)super.canvas).setBarTexts(null, MainCanvas.imagePath2);
                this.modeIndex = 0;
                this.itemCount = this.rowActions[this.modeIndex].length;
                this.isNewGame = true;
                this.transitioning = true;
                this.pendingAction = 0;
                this.inputLocked = true;
                ((MainCanvas)super.canvas).setFlowIndex(0);
                ((MainCanvas)super.canvas).finishFlow(this);
                return;
            }
        }
        else if (type == -7)
        {
            // -7 closes either panel; closing the options panel applies and saves sound and
            // vibration first.
            if (this.state == 2 || this.state == 8)
            {
                if (this.state == 2)
                {
                    ((MainCanvas)super.canvas).setSound(MainCanvas.soundEnabled ? 1 : 0);
                    ((MainCanvas)super.canvas).setVibration(MainCanvas.vibrationEnabled ? 1 : 0);
                    ((MainCanvas)super.canvas).saveSettings();
                }
                // Leaving the difficulty panel of a new game moves the list back to the top.
                if ((this.isNewGame) && (this.state == 8))
                {
                    this.selectedIndex = (this.windowRow = 0);
                    this.visibleRange[0] = 0;
                    this.visibleRange[1] = 3;
                }
                this.state = 10;
                ((MainCanvas)super.canvas).setBarTexts(null, null);
                // Input stays locked until update has slid the list back to offset 0.
                this.inputLocked = true;
                return;
            }
            if (this.state == 9)
            {
                this.state = 10;
                ((MainCanvas)super.canvas).setBarTexts(null, null);
            }
        }
    }

    public final void update()
    {
        if (this.state == 10)
        {
            // With a width of 240, the list returns from -240 in 12 ticks of 20.
            if (this.scrollOffset < 0)
            {
                this.scrollOffset += 20;
                if (this.scrollOffset >= 0)
                {
                    this.scrollOffset = 0;
                    this.transitioning = false;
                    this.inputLocked = false;
                }
            }
        }
        else if ((this.state == 8) || (this.state == 2))
        {
            // Moves the panel in until the offset reaches minus the width, then unlocks input.
            if (this.scrollOffset > -getWidth())
            {
                this.scrollOffset -= 20;
                if (this.scrollOffset <= -getWidth())
                {
                    this.scrollOffset = (-getWidth());
                    this.inputLocked = false;
                }
            }
        }
    }

    public final void unload()
    {
        Sprite.releaseAll(this.images);
        this.images = null;
        this.scrollArrow.release();
        this.scrollArrow = null;
        this.itemFrame.release();
        this.itemFrame = null;
        this.itemIcon.release();
        this.itemIcon = null;
        this.background.release();
        this.background = null;
        if (this.levelRequests != null)
        {
            for (int i = 0; i < this.levelRequests.length; i++)
            {
                this.levelRequests[i] = null;
            }
            this.levelRequests = null;
        }
        if (this.levelLabels != null)
        {
            for (int i = 0; i < this.levelLabels.length; i++)
            {
                this.levelLabels[i] = null;
            }
            this.levelLabels = null;
        }
        MainCanvas.getRenderer().clear();
        System.gc();
    }

    private void drawBackground(Graphics g)
    {
        this.images[0].setPosition(0, 0);
        this.images[0].draw(g);
        this.images[1].draw(g);
        // Panels draw no scroll arrows.
        if ((this.state == 2) || (this.state == 8)) {
            return;
        }
        // The up arrow shows when entries lie above the window, the down arrow when entries lie
        // below it.
        if (this.visibleRange[0] > 0)
        {
            this.scrollArrow.setFrame(0);
            this.scrollArrow.setPosition(this.scrollArrow.x, this.listTop);
            this.scrollArrow.draw(g);
        }
        if (this.visibleRange[1] < this.itemCount - 1)
        {
            this.scrollArrow.setFrame(1);
            // The down arrow sits below the top arrow's height and four frames with 5-pixel gaps.
            this.scrollArrow.setPosition(this.scrollArrow.x, this.listTop + this.scrollArrow.height + (this.itemFrame.height + 5) * 4);
            this.scrollArrow.draw(g);
        }
    }

    /**
     * Draws up to four rows from startIndex, so iconIds needs an entry at every index drawn. The
     * selected row is moved 3 pixels up and left, using frame 1 and the next icon frame.
     */
    private void drawList(Graphics g, int xOffset, int selectedRow, int startIndex, int[] iconIds)
    {
        for (int i = 0; i < Math.min(4, iconIds.length); i++)
        {
            int offset;
            if (i == selectedRow)
            {
                offset = 3;
                this.itemFrame.setFrame(1);
            }
            else
            {
                offset = 0;
                this.itemFrame.setFrame(0);
            }
            // The icon frame is the row's id plus one when selected; id 28 selected gives frame
            // 29.
            this.itemIcon.setFrame(iconIds[(startIndex + i)] + offset / 3);
            // Each row sits 5 pixels below the top arrow, plus one frame height and 5 pixels per
            // earlier row.
            this.itemFrame.setPosition(xOffset + (getWidth() - this.itemFrame.width) / 2 - offset, this.listTop + this.scrollArrow.height + 5 + (this.itemFrame.height + 5) * i - offset);
            this.itemFrame.draw(g);
            this.itemIcon.setPosition(xOffset + (getWidth() - this.itemIcon.width) / 2 - offset, this.itemFrame.y + (this.itemFrame.height - this.itemIcon.height) / 2);
            this.itemIcon.draw(g);
        }
    }

    public final void paint(Graphics g)
    {
        if (this.state == 7)
        {
            for (int i = 0; i < 2; i++)
            {
                this.background.setMirrored(i == 1);
                // In the level list the background is drawn twice side by side, the second copy
                // mirrored.
                this.background.setPosition(this.background.width * i, -MainCanvas.screenHeight);
                this.background.draw(g);
            }
            MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[1]);
        }
        else
        {
            drawBackground(g);
            int[] offsets;
            if (this.state == 10)
            {
                // While sliding back, the panel is drawn at the offset plus the width, beside the
                // list.
                if ((this.transitioning) && (this.scrollOffset < 0))
                {
                    offsets = this.pendingAction == 1 ? this.optionOffsets : this.secondaryOffsets;
                    drawList(g, this.scrollOffset + getWidth(), this.panelSelection, 0, offsets);
                }
                drawList(g, this.scrollOffset, this.windowRow, this.visibleRange[0], this.rowIcons[this.modeIndex]);
            }
            else if (this.state == 9)
            {
                MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[1]);
            }
            else if (this.state == 8)
            {
                drawItems(g, this.secondaryOffsets);
            }
            else if (this.state == 2)
            {
                drawItems(g, this.optionOffsets);
            }
        }
        ((MainCanvas)super.canvas).drawBars(g);
    }

    private void drawItems(Graphics g, int[] offsets)
    {
        // Once the panel has fully slid in, the list behind it is no longer drawn.
        if (this.scrollOffset > -getWidth()) {
            drawList(g, this.scrollOffset, this.windowRow, this.visibleRange[0], this.rowIcons[this.modeIndex]);
        }
        drawList(g, this.scrollOffset + getWidth(), this.panelSelection, 0, offsets);
    }
}
