package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * An animated level map. It traces the path up to the highest stage
 * reached and, in state 1, lets the player pick a level.
 */
public final class StageMapScreen extends GameScreen implements ResultSource
{
    
    private int result = 0;
    
    /**
     * Each entry is x, y, sprite index into pathNodeSprites, and mirror sign (negative means mirrored).
     * Entries with only x and y must sit at level breakpoints, where paintPath never reads the
     * last two values.
     */
    private int[][] pathNodes = {{180, 237, 0, 0}, {164, 230, 0, 0}, {148, 223, 0, 0}, {133, 216, 0, 0}, {116, 208, 0, 0}, {99, 192}, {113, 195, 0, -1}, {130, 188, 0, -1}, {147, 182, 0, -1}, {163, 176, 0, -1}, {179, 170, 0, -1}, {189, 159}, {175, 160, 0, 0}, {160, 154, 0, 0}, {145, 147, 0, 0}, {130, 141, 0, 0}, {114, 133, 0, 0}, {98, 116}, {105, 108, 1, 0}, {111, 96, 1, 0}, {117, 83, 1, 0}, {123, 71, 1, 0}, {128, 59, 1, 0}, {134, 39}, {134, 39}};

    /**
     * The path index of each level's node; the indices must rise, because paintPath matches them
     * in order.
     */
    private final int[] levelBreakpoints = {0, 5, 11, 17, 23, 24};

    private int[][] cursorPositions;

    /**
     * Cursor mirroring for each breakpoint, in the same order as levelBreakpoints.
     */
    private final boolean[] mirrorFlags = {false, false, true, false, true, true};

    private byte blinkTimer = 6;

    private int maxLevelReached;

    private int cursorNode = 0;

    private int currentLevel;

    private int stepTimer = 4;

    private Sprite[] backgroundSprites = new Sprite[2];

    private final String[] backgroundFiles = {"010.png", "001.jpg"};

    private int[] counterLabelTextPos = {38, 27};

    private Sprite levelNode;

    private int[] counterLabelSize = new int[levelBreakpoints.length];

    private Sprite[] pathNodeSprites = new Sprite[2];

    private int[] titleRect = {30, 10, 170, 35};

    private Sprite cursor;

    private int mapState = 0;

    private boolean ready = false;

    private int selectedLevel = 0;

    private int targetNode = 0;

    private int stepDirection = 0;

    private int frameY;

    private boolean stageOpened = false;

    private int bobDirection = 1;

    private int bobTimer = 0;

    /**
     * The stage index must be at least 1 and at most 5, because load reads
     * gameNames[currentLevel - 1] and update indexes the breakpoints with it.
     */
    public StageMapScreen(FlowItem flowItem, int lastSelectedLevel) {
        super(flowItem.name + System.currentTimeMillis());

        // init definitions
        maxLevelReached = flowItem.getNumber();

        if (MainCanvas.flowJumped == false) {

            // Animation starts at the previous level's node. For stage 3 the cursor walks from
            // path index 11 to 17.
            cursorNode = levelBreakpoints[Math.max(0, maxLevelReached - 1)];
            mapState = 0; // enter animation
            currentLevel = Math.max(0, maxLevelReached);
            return;

        }

        cursorNode = levelBreakpoints[Math.max(0, lastSelectedLevel)];
        mapState = 1; // skip animation
        currentLevel = lastSelectedLevel;


    }

    public final void load() {
        // call the garbage collector
        System.gc();
        // The loading progress is reported in steps of 20, up to 100.
        setResult(20);
        // init various background gfx
        backgroundSprites[0] = Sprite.load(backgroundFiles[0], 1, 1);
        // init various background gfx
        backgroundSprites[1] = Sprite.load(backgroundFiles[1]);
        // define positions
        frameY = backgroundSprites[1].height - MainCanvas.bottomBar.height;
        // The frame's left half ends at the screen centre. frameY is where the background
        // ends above the HUD bar.
        backgroundSprites[0].setPosition(getWidth() / 2 - backgroundSprites[0].width, frameY);
        // The offsets below are added to the frame position, so they assume load runs once per
        // instance.
        backgroundSprites[1].setPosition(0, 0);
        // shift by the frame position
        titleRect[0] += backgroundSprites[0].x;
        titleRect[1] += backgroundSprites[0].y;
        counterLabelTextPos[0] += backgroundSprites[0].x;
        counterLabelTextPos[1] += backgroundSprites[0].y;
        setResult(40);
        // init various level nodes
        levelNode = Sprite.load("013.png", 1, 1);
        for (int i = 0; i < counterLabelSize.length; i++) {
            counterLabelSize[i] = Math.abs(MainCanvas.random.nextInt()) % 10 + 1;
        }
        // path nodes
        pathNodeSprites[0] = Sprite.load("014.png", 2, 1);
        pathNodeSprites[1] = Sprite.load("015.png", 2, 1);
        setResult(60);
        // cursor
        cursor = Sprite.load("052.png", 1, 1);
        cursorPositions = new int[pathNodes.length][2];
        for (int i = 0; i < cursorPositions.length; i++) {
            // The cursor is centred vertically on the node and shifted left by a sixth of its
            // width.
            cursorPositions[i][0] = pathNodes[i][0] - cursor.width / 6;
            cursorPositions[i][1] = pathNodes[i][1] - cursor.height / 2;
        }
        // define label
        setResult(80);
        MainCanvas.getRenderer().setLabel(titleRect, MainCanvas.replaceLineBreaks(MainCanvas.gameNames[currentLevel - 1]));
        // without animation a level can be chosen right away
        setResult(100);
        // Without the animation, the cursor, target and ready flag are set as if the walk had just
        // finished.
        if (mapState == 1) {
            // set options
            ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, MainCanvas.imagePath4);
            selectedLevel = currentLevel;
            targetNode = cursorNode;
            ready = true;
        } else {
            // only the left command while animating
            ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, null);
        }
    }

    public final void unload() {
        // dispose used mem
        counterLabelSize = null;
        Sprite.releaseAll(backgroundSprites);
        backgroundSprites = null;
        Sprite.releaseAll(pathNodeSprites);
        pathNodeSprites = null;
        if (levelNode != null) {
            levelNode.release();
            levelNode = null;
        }
        if (cursor != null) {
            cursor.release();
            cursor = null;
        }
        MainCanvas.getRenderer().clear();
        // call the garbage collector
        System.gc();
    }

    private void highlightNode() {
        for (int i = 0; i < mirrorFlags.length; i++) {
            // Mirroring changes only when the cursor is exactly on a level node; between nodes the
            // last setting is kept.
            if (levelBreakpoints[i] == cursorNode) {
                cursor.setMirrored(mirrorFlags[i]);
                return;
            }
        }
    }

    public final void update() {
        // update title and cursor mirroring
        highlightNode();
        if (titleChanged) {
            MainCanvas.getRenderer().setLabel(titleRect, MainCanvas.replaceLineBreaks(MainCanvas.gameNames[currentLevel - 1]));
            titleChanged = false;
        }
        // The cursor moves one path step every 4 updates, because stepTimer counts down 4 to 0.
        if (mapState == 0) {
            // max reached?
            if (cursorNode < levelBreakpoints[maxLevelReached] && stepTimer > 0 && --stepTimer <= 0) {
                // reset
                stepTimer = 4;
                ++cursorNode;
                // Reaching the highest level's node ends the animation and enables selection.
                if (cursorNode >= levelBreakpoints[maxLevelReached]) {
                    // set positions
                    mapState = 1;
                    selectedLevel = maxLevelReached;
                    targetNode = cursorNode;
                    ready = true;
                    // add options
                    ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, MainCanvas.imagePath4);
                }
            }
        } else if (stepDirection != 0 && stepTimer > 0 && --stepTimer <= 0) {
            // reset
            stepTimer = 4;
            cursorNode += stepDirection;
            // Stop when the target is reached or passed, whichever direction the cursor is moving.
            if (stepDirection < 0 && cursorNode <= targetNode || stepDirection > 0 && cursorNode >= targetNode) {
                // reset
                stepDirection = 0;
                ready = true;
                // add options
                ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, MainCanvas.imagePath4);
            }
        }
    }

    private boolean titleChanged;

    public final void onShow() {
        // Forces the label to be rebuilt on the next update after the screen returns.
        titleChanged = true;
    }

    public final void paint(Graphics g) {
        Sprite.fillColor(g, 0xff000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        // draw
        backgroundSprites[1].draw(g);
        paintPath(g);
        // frame, drawn as two mirrored halves
        for (int i = 0; i < 2; i++) {
            backgroundSprites[0].setMirrored(i != 0);
            // The second pass is mirrored and placed right of centre, so the two halves meet in
            // the middle.
            backgroundSprites[0].setPosition(getWidth() / 2 - backgroundSprites[0].width + backgroundSprites[0].width * i, frameY);
            backgroundSprites[0].draw(g);
        }
        cursor.draw(g);
        MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[0]);
    }

    private void paintPath(Graphics g) {
        int n = 0;
        // After the animation, the path stays drawn up to the highest level, even while the cursor
        // moves back.
        final int traversed = mapState == 0 ? cursorNode : levelBreakpoints[Math.max(0, maxLevelReached)];
        cursor.setPosition(cursorPositions[cursorNode][0], cursorPositions[cursorNode][1] - cursor.height / 4);
        // has player reached max?
        if (cursorNode == levelBreakpoints[maxLevelReached]) {
            // bob the cursor
            cursor.setPosition(cursor.x, cursor.y + bobDirection);
            // delta change
            if (bobTimer % 4 == 0) {
                // inverse delta
                bobDirection *= -1;
            }
            // update
            bobTimer += bobDirection;
        } else {
            // reset
            bobTimer = 0;
            // The cursor bobs 1 px up or down only at the highest level's node, and the direction
            // flips whenever bobTimer is a multiple of 4.
            bobDirection = 1;
        }
        // blink?
        if (blinkTimer > 0) {
            --blinkTimer;
        } else {
            // This cycles 6 to 0 every seven paints, moving the lit node toward the highest
            // level's node.
            blinkTimer = 6;
        }
        // paint path nodes
        for (int i = 0; i <= traversed; i++) {
            // not a level?
            if (i != levelBreakpoints[n]) {
                // set mirroring
                pathNodeSprites[pathNodes[i][2]].setMirrored(pathNodes[i][3] < 0);
                // is blinkable?
                if (i >= levelBreakpoints[maxLevelReached] - 6 && i != levelBreakpoints[maxLevelReached] - blinkTimer) {
                    // Of the last six path nodes before the highest level, only the node at the
                    // blink position uses frame 1; older nodes always use frame 1.
                    pathNodeSprites[pathNodes[i][2]].setFrame(0);
                } else {
                    pathNodeSprites[pathNodes[i][2]].setFrame(1);
                }
                // set position
                pathNodeSprites[pathNodes[i][2]].setPosition(pathNodes[i][0], pathNodes[i][1]);
                // draw
                pathNodeSprites[pathNodes[i][2]].draw(g);
            } else {
                // set position
                levelNode.setPosition(pathNodes[i][0], pathNodes[i][1]);
                // draw
                levelNode.draw(g);
                // increment
                ++n;
            }
        }
    }

    /**
     * Callers keep selectedLevel between 1 and maxLevelReached. Commands stay reduced until
     * update finishes the walk.
     */
    private final void changeLevel(int delta) {
        // increase movement - offset
        stepDirection = delta;
        // reset
        stepTimer = 4;
        // increment
        selectedLevel += stepDirection;
        // update
        targetNode = levelBreakpoints[selectedLevel];
        // update current level
        currentLevel = selectedLevel;
        // set label
        MainCanvas.getRenderer().setLabel(titleRect, MainCanvas.replaceLineBreaks(MainCanvas.gameNames[selectedLevel - 1]));
        // not ready yet
        ready = false;
        // remove options
        ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, null);
    }

    public final void handleKey(int keyCode, long time) {
        if (keyCode == -1) {
            MainCanvas.getRenderer().scroll(-1);
        } else if (keyCode == -2) {
            MainCanvas.getRenderer().scroll(1);
        }

        // Level changes are accepted only after the animation ends and any walk is complete.
        if (mapState == 1 && ready) {
            if (keyCode == -3) {
                if (selectedLevel > 1) {
                    changeLevel(-1);
                }
            } else if (keyCode == -4) {
                if (selectedLevel < maxLevelReached) {
                    changeLevel(1);
                }
            } else if (keyCode == -5) {
                if (selectedLevel == maxLevelReached) {
                    // stageOpened ensures that only one screen is opened, even if fire is
                    // pressed repeatedly.
                    if (!stageOpened) {
                        ((MainCanvas) canvas).advanceFlow(this);
                        stageOpened = true;
                    }
                } else if (!stageOpened) {
                    ((MainCanvas) canvas).jumpToStage(this, selectedLevel - 1);
                    // jumpToStage takes a zero-based index, hence the minus 1.
                    stageOpened = true;
                }
            }
        }
    }

    public final void handleCommand(int command, String label) {
        // OK advances regardless of the ready flag, even during the animation.
        if (command == -6) {
            if (MainCanvas.imagePath3.equals(label)) {
                ((MainCanvas) canvas).setActiveScreen(this);
            }
        } else if (command == -7) {
            // Cancel acts as fire, but only once the cursor has stopped.
            if (ready) {
                if (MainCanvas.imagePath4.equals(label)) {
                    handleKey(-5, 0L);
                }
            }
        }
    }

    public final int getResult() {
        return result;
    }

    public final void setResult(int result) {
        this.result = result;
        MainCanvas.sleepBriefly();
    }
}
