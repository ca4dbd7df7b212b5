package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stage 2: items fall in three lanes and the player steps between lanes to catch them. A good
 * item scores, a bad one costs a life, a missed one just falls off the bottom.
 */
public final class MiniGameTwo extends GameScreen2 {

    /**
     * These four arrays are indexed by difficulty, so it must be 0 to 2.
     */
    private final int[] levelTimes = {60000, 50000, 40000};
    private final int[] catchTargets = {8, 10, 12};
    private final int[] fallSpeeds = {4, 6, 8};
    /**
     * The number of advanceTurn calls between spawns.
     */
    private final int[] spawnPeriods = {20, 16, 12};
    private final int catchPoints = 10;
    private final String musicFile = "200.mid";
    private final int laneCount = 3;
    /**
     * At most six items fall at once.
     */
    private final int maxItems = 6;
    // item kinds, which are also the item sprite frames
    private final int ITEM_GOOD = 0;
    private final int ITEM_BAD = 1;
    private int level;
    private Sprite backgroundSprite;
    private Sprite playerSprite;
    private Sprite itemSprite;
    private int laneWidth;
    private int playerLane;
    private int playerY;
    private boolean[] itemActive;
    private int[] itemLane;
    private int[] itemY;
    private int[] itemKind;
    private int spawnTick;
    private int caught;
    private int catchTarget;
    private int speed;
    private int spawnPeriod;
    private boolean lifePending;
    // 0 play on, 1 won, -1 lost; kept once set
    private int outcome;

    public MiniGameTwo(String title, int level, boolean returnsToMainMenu) {
        super(title, 1, level, returnsToMainMenu);
        itemActive = new boolean[maxItems];
        itemLane = new int[maxItems];
        itemY = new int[maxItems];
        itemKind = new int[maxItems];
        playerLane = 1;
        spawnTick = 0;
        caught = 0;
        lifePending = false;
        outcome = 0;
    }

    public final void load() {
        super.load();
        // music
        setResult(0);
        ((MainCanvas)canvas).setMusic(musicFile);
        // timer and targets by difficulty
        setResult(20);
        level = MainCanvas.getDifficulty();
        startTimer(levelTimes[level]);
        catchTarget = catchTargets[level];
        speed = fallSpeeds[level];
        spawnPeriod = spawnPeriods[level];
        setLives(3);
        // load images; the item sheet holds the good and the bad frame
        setResult(40);
        backgroundSprite = Sprite.load("200.png");
        playerSprite = Sprite.load("201.png");
        itemSprite = Sprite.load("202.png", 2, 1);
        // initial positions: the player stands in the middle lane, clear of the soft key bar and
        // of the count drawn under him
        setResult(60);
        backgroundSprite.setPosition(0, 0);
        // Integer division: a width of 176 gives lanes 58 wide, and 2 px at the right belong to no
        // lane.
        laneWidth = getWidth() / laneCount;
        // The player's top sits 60 px plus his height above the bottom.
        playerY = getHeight() - 60 - playerSprite.height;
        placePlayer();
        setResult(99);
    }

    public final void unload() {
        super.unload();
        backgroundSprite.release();
        backgroundSprite = null;
        playerSprite.release();
        playerSprite = null;
        itemSprite.release();
        itemSprite = null;
        itemActive = null;
        itemLane = null;
        itemY = null;
        itemKind = null;
    }

    /**
     * Bits are shifted rather than Math.abs used, so the value is never negative.
     */
    private int randomInt(int range) {
        return (MainCanvas.random.nextInt() >>> 1) % range;
    }

    private int laneX(int lane, int width) {
        // Centres the sprite in its lane: lane 2 of width 58 with a sprite 20 wide gives 116 + 19
        // = 135.
        return lane * laneWidth + (laneWidth - width) / 2;
    }

    private void placePlayer() {
        playerSprite.setPosition(laneX(playerLane, playerSprite.width), playerY);
    }

    private boolean isPlaying() {
        // run state 2: playing
        return super.state == 2;
    }

    /**
     * A new item starts just below the HUD in a random lane; one in three is bad. Nothing
     * spawns while every slot is taken.
     */
    private void spawnItem() {
        for (int i = 0; i < maxItems; i++) {
            if (!itemActive[i]) {
                itemActive[i] = true;
                itemLane[i] = randomInt(laneCount);
                // Items start at y 45, where the lane lines begin.
                itemY[i] = 45;
                // randomInt(3) == 0 holds for one value in three, so one item in three is bad.
                itemKind[i] = randomInt(3) == 0 ? ITEM_BAD : ITEM_GOOD;
                return;
            }
        }
    }

    /**
     * An item is caught while it overlaps the player's row in the player's lane.
     */
    private void moveItems() {
        for (int i = 0; i < maxItems; i++) {
            if (!itemActive[i]) {
                continue;
            }
            itemY[i] += speed;
            // Inclusive overlap at both ends. The catch is tested before the fall-off, so an item
            // can still be caught on its last step.
            if (itemLane[i] == playerLane && itemY[i] + itemSprite.height >= playerY
                    && itemY[i] <= playerY + playerSprite.height) {
                itemActive[i] = false;
                if (itemKind[i] == ITEM_GOOD) {
                    addScore(catchPoints);
                    caught++;
                } else {
                    vibrate(500);
                    // Several bad items caught in one turn still set one pending life, so they
                    // cost a single life.
                    lifePending = true;
                }
            } else if (itemY[i] > getHeight()) {
                // missed: it fell off the bottom
                itemActive[i] = false;
            }
        }
    }

    public final void advanceTurn() {
        // When the timer runs out the game is lost, whatever else is going on.
        if (timer != null && timer.getElapsedMillis() == 0) {
            outcome = -1;
        }
        // Nothing moves while a lost life waits to be taken.
        if (!isPlaying() || outcome != 0 || lifePending || caught >= catchTarget) {
            return;
        }
        if (spawnTick == 0) {
            spawnItem();
        }
        // spawnTick runs 0 to spawnPeriod - 1: with a period of 20, items spawn on turns 0, 20, 40
        // and so on.
        spawnTick = (spawnTick + 1) % spawnPeriod;
        moveItems();
    }

    public final void handleKey(int key, long time) {
        super.handleKey(key, time);
        // Unlike stage 1, the player can still change lanes while a lost life is pending.
        if (!isPlaying() || outcome != 0) {
            return;
        }
        // -3: left, -4: right, one lane per press
        if (key == -3 && playerLane > 0) {
            playerLane--;
        } else if (key == -4 && playerLane < laneCount - 1) {
            playerLane++;
        }
        placePlayer();
    }

    public final int getOutcome() {
        if (outcome != 0) {
            return outcome;
        }
        if (lives <= 0 || (timer != null && timer.getElapsedMillis() == 0)) {
            outcome = -1;
            return outcome;
        }
        // -2 is given once per lost life; GameScreen2 takes the life itself.
        if (lifePending) {
            lifePending = false;
            return -2;
        }
        if (caught >= catchTarget) {
            outcome = 1;
            return outcome;
        }
        return 0;
    }

    public final void paintGame(Graphics g) {
        // paint background
        backgroundSprite.draw(g);
        // paint lanes
        Sprite.fillColor(g, 0x606060);
        for (int i = 1; i < laneCount; i++) {
            // Lane lines run from y 45 down to 30 px above the bottom.
            g.drawLine(i * laneWidth, 45, i * laneWidth, getHeight() - 30);
        }
        // paint items
        for (int i = 0; i < maxItems; i++) {
            if (itemActive[i]) {
                itemSprite.setFrame(itemKind[i]);
                itemSprite.setPosition(laneX(itemLane[i], itemSprite.width), itemY[i]);
                itemSprite.draw(g);
            }
        }
        playerSprite.draw(g);
        // paint caught over target just above the soft key bar
        MainCanvas.getRenderer().drawText(g, caught + "/" + catchTarget,
                new int[] {4, getHeight() - 32 - MainCanvas.getRenderer().getCharSize()[1]});
    }
}
