/*
 * Runs one side-scrolling level in which the hero stays near a fixed screen x while the world
 * moves past him. The player steers him up and down between three rows, and left or right, to
 * avoid ledges, obstacles and balls. Three sequence tables, picked by difficulty, become rows of
 * Slot objects whose x values are shifted on every paint by scrollSegment. advanceTurn tests the
 * hero against the on-screen slots and sets the shared hit, jumping, sliding, moving and busy
 * flags. paintGame draws the rows and animates according to those flags, and getOutcome reports
 * loss, a pause, or reaching the flag. Key input reaches handleButton, which maps each physical
 * button to an action through the shuffled buttonOrder.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A side scrolling level: the hero runs towards the finish flag while the
 * player steers him between three rows, avoiding obstacles and balls.
 */
public final class GameLevel extends GameScreen2 {

	// how far before the finish segment the run to the flag starts
	private int exitOffset = 113;

	private Sprite bridgeSprite;

	private Sprite skySprite;

	private Sprite groundTile;

	private Sprite cloudSprite;

	private Sprite hillSprite;

	private Sprite signSprite;

	/**
	 * Indexed by slot kind 0 to 2; index 0 has three frames for a ledge's left cap, middle and
	 * right cap, and index 2 has three hit frames. Kind 3 slots are drawn with flagSprite instead.
	 */
	private Sprite[] obstacleSprites;

	private Sprite flagSprite;

	// our characters sprite
	private Sprite playerSprite;

	private Sprite effectSprite;

	private Sprite buttonSprite;

	private Sprite messageSprite;

	private Sprite markerSprite;

	private Sprite attackSprite;

	private Sprite enemySprite;

	private String musicFile = "400.mid";

	/**
	 * Only its length is read, as the last step of animateFinish.
	 */
	private final int[] stepOrder = { 0, 1, 2 };

	/**
	 * frameCounter, frameLimit and stepIndex are the counters of animateFinish.
	 */
	private int frameCounter = 0;

	private int frameLimit = 1;

	private int stepIndex = 0;

	/**
	 * Added to the hero's drawn x during the run to the flag; advanceToFinish raises it by 14 each
	 * turn.
	 */
	private int scrollOffset = 0;

	// is the background scrolling?
	private boolean scrolling = false;

	// the total level length in pixels
	private int totalDistance;

	// the remaining distance we need to travel (in pixels)
	private int remainingDistance;

	/**
	 * Level length in pixels for difficulty 0, 1 and 2.
	 */
	private int[] levelLengths = { 3220, 3520, 3400 };

	// where the remaining distance text is drawn
	private int[] distanceTextPos = { 0, 42 };

	private int baseOffsetY = 10;

	// the current difficulty the user selected
	private int difficulty;

	/**
	 * One array of slots per row, built from sequenceA, sequenceB and sequenceC in that order.
	 */
	private Slot[][] segmentGrid = null;

	private int[] parallaxOffsets = { 0, 0 };

	/**
	 * Accumulated scroll per background layer; each one is reset to 0 once its size reaches a
	 * screen or sprite width, so the layer tiles wrap.
	 */
	private int skyScroll = 1;

	private int bridgeScroll = 1;

	private int cloudScroll = 0;

	private int hillScroll = 0;

	private int farScroll = 0;

	private int groundScroll = 0;

	// player x and base y
	private final int[] playerBase = { 30, 137 };

	/**
	 * Top of the hero sprite in world coordinates; MainCanvas.topOffset is subtracted only when
	 * drawing.
	 */
	private int playerY = playerBase[1];

	/**
	 * Clamp range for playerY in moveBy, 110 to 160 with the base offset of 10.
	 */
	private final int[] yLimits = { 100 + baseOffsetY, 150 + baseOffsetY };

	// is the hero standing idle?
	private boolean readyFlag = true;

	private int slideWidth = 40;

	// distance from the sprite top to the hero's feet
	private int screenOffsetY = 108;

	// our player frame to show
	private int animFrame = 1;

	/**
	 * When set, clearFlags clears one active state flag on the next paint.
	 */
	private boolean resetFlag = true;

	// direction the level scrolls in
	private int scrollDir = 1;

	private boolean moving = false;

	/**
	 * Ledge cell counts for the kind 0 entries of sequenceA, one list per difficulty, used in
	 * order. For example, at difficulty 0 the ledges at x 740 and 1640 get 15 and 12 cells.
	 */
	private int[][] gapsA = { { 15, 12 }, { 9, 6, 10 }, { 15, 10 } };

	// row, x position, kind
	private int[][][] sequenceA = {
			{ { 0, 440, 2 }, { 0, 740, 0 }, { 0, 1047, 1 }, { 0, 1640, 0 }, { 0, 2222, 1 }, { 0, 2422, 2 },
					{ 0, 2650, 2 }, { 0, 3000, 1 } },
			{ { 0, 240, 2 }, { 0, 640, 2 }, { 0, 832, 1 }, { 0, 1340, 2 }, { 0, 1508, 1 }, { 0, 1636, 0 },
					{ 0, 1828, 1 }, { 0, 1879, 0 }, { 0, 2050, 1 }, { 0, 2150, 2 }, { 0, 2405, 0 }, { 0, 2610, 1 },
					{ 0, 2800, 1 }, { 0, 2933, 1 }, { 0, 3050, 2 }, { 0, 3350, 1 } },
			{ { 0, 240, 0 }, { 0, 640, 2 }, { 0, 840, 2 }, { 0, 1444, 2 }, { 0, 1572, 2 }, { 0, 2037, 2 },
					{ 0, 2300, 2 }, { 0, 2405, 0 }, { 0, 2900, 2 }, { 0, 3308, 2 } } };

	/**
	 * Ledge cell counts for the kind 0 entries of sequenceB, per difficulty.
	 */
	private int[][] gapsB = { { 21, 12, 10 }, { 15, 12, 6, 5 }, { 6, 18, 12, 5, 10, 8, 6 } };

	/**
	 * Only this table holds kind 3 entries, so finishSegment is always taken from row 1.
	 */
	private int[][][] sequenceB = {
			{ { 1, 240, 2 }, { 1, 600, 2 }, { 1, 868, 0 }, { 1, 1500, 2 }, { 1, 1768, 0 }, { 1, 2011, 1 },
					{ 1, 2422, 2 }, { 1, 2522, 1 }, { 1, 2650, 0 }, { 1, 2860, 1 }, { 1, 3300, 3 } },
			{ { 1, 640, 0 }, { 1, 947, 1 }, { 1, 1144, 2 }, { 1, 1444, 0 }, { 1, 1700, 1 }, { 1, 2010, 0 },
					{ 1, 2363, 0 }, { 1, 2468, 1 }, { 1, 2800, 1 }, { 1, 3050, 2 }, { 1, 3230, 2 }, { 1, 3600, 3 } },
			{ { 1, 304, 0 }, { 1, 419, 1 }, { 1, 940, 1 }, { 1, 1244, 0 }, { 1, 1687, 1 }, { 1, 1845, 0 },
					{ 1, 2137, 1 }, { 1, 2350, 0 }, { 1, 2800, 0 }, { 1, 3140, 1 }, { 1, 3500, 3 } } };

	/**
	 * Ledge cell counts for the kind 0 entries of sequenceC, per difficulty.
	 */
	private int[][] gapsC = { { 12, 10 }, { 9, 3, 3, 5, 3 }, { 6, 9, 12, 9, 13 } };

	private int[][][] sequenceC = {
			{ { 2, 240, 1 }, { 2, 440, 1 }, { 2, 1350, 2 }, { 2, 1896, 0 }, { 2, 2222, 1 }, { 2, 2522, 0 },
					{ 2, 2732, 1 }, { 2, 3000, 1 } },
			{ { 2, 440, 2 }, { 2, 640, 0 }, { 2, 819, 1 }, { 2, 1508, 2 }, { 2, 1879, 0 }, { 2, 1930, 1 },
					{ 2, 2010, 0 }, { 2, 2300, 0 }, { 2, 2405, 1 }, { 2, 2600, 1 }, { 2, 2870, 0 }, { 2, 2933, 1 },
					{ 2, 3230, 1 }, { 2, 3350, 1 } },
			{ { 2, 240, 0 }, { 2, 355, 1 }, { 2, 419, 0 }, { 2, 840, 0 }, { 2, 1083, 1 }, { 2, 1180, 0 },
					{ 2, 1359, 1 }, { 2, 1909, 2 }, { 2, 2505, 1 }, { 2, 2715, 1 }, { 2, 2900, 0 }, { 2, 3140, 1 } } };

	// top of the first row
	private int groundY = 200 + baseOffsetY;

	/**
	 * Effect frame for each attackPhase; the jump ends when attackPhase reaches the last index, 8.
	 */
	private final int[] attackFrames = { 0, 1, 2, 3, 2, 3, 2, 3, 0 };

	// which anim frame we are in
	private int attackPhase = 0;

	private int effectOffsetRight = 2;

	private int effectOffsetLeft = 22;

	private int frameTimer = 0;

	private int frameDelay = 1;

	private boolean jumping = false;

	private int jumpOffsetY;

	private boolean jumpStarted = false;

	/**
	 * Ensures that scrollAdjust is set only on the first turn of contact with a kind 1 slot.
	 */
	private boolean firstContact = true;

	/**
	 * Enemy frame for each hitPhase; a hit ends once hitPhase passes index 7.
	 */
	private final int[] runFrames = { 0, 1, 0, 1, 0, 1, 0, 1 };

	private int hitPhase = 0;

	private int hitTimer = 0;

	private int hitFrame = 0;

	/**
	 * Once the obstacle has played its three hit frames, this stops hitFrame from advancing again
	 * during the same hit.
	 */
	private boolean hitFrameDone = false;

	private int hitSlotId;

	private boolean hit = false;

	private int hitSpeed = 0;

	/**
	 * Number of turns to wait between hitPhase steps.
	 */
	private int hitDelay = 3;

	private Slot currentTarget = null;

	private int slideSpeed = 5;

	private boolean sliding = false;

	private int slideTimer = 0;

	private int slideDelay = 1;

	private int slideFrame = 0;

	private int slideFrameCount = 3;

	// time until the buttons are shuffled
	private long spawnDelay = 0L;

	private long startTime = 0L;

	/**
	 * Millisecond range per difficulty from which spawnDelay is drawn.
	 */
	private final int[][] spawnRanges = { { 5000, 7000 }, { 8000, 10000 }, { 11000, 13000 } };

	private boolean needsRandomize = true;

	/**
	 * Maps a physical button index to an action: 0 up, 1 down, 2 left, 3 right.
	 */
	private int[] buttonOrder = new int[4];

	private boolean showMessage = false;

	private int textTimer = 0;

	/**
	 * 1 when the hero faces right and -1 when he faces left; scrollDir is kept at its negative.
	 */
	private int facing = 1;

	private int[] messagePos;

	/**
	 * Computed once from the starting playerY.
	 */
	private int[] buttonY = { playerY - 55 - MainCanvas.topOffset, playerY - 100 - MainCanvas.topOffset };

	/**
	 * Two on-screen marker positions; on difficulty 1, advanceTurn rewrites their y values every
	 * turn.
	 */
	private int[][] markerPos = { { playerBase[0] - 30, buttonY[0] }, { playerBase[0] - 10, buttonY[1] } };

	private int markerStart = 0;

	/**
	 * Highlighted for one paint by drawButtons, which then sets it to -1.
	 */
	private int pressedButton;

	private int lastAction;

	// blocks the user input while an animation runs
	private boolean busy = false;

	private boolean timing = false;

	/**
	 * blinkTicks, actionTicks and their limits drive the marker sequence in updateTimer.
	 */
	private int blinkTicks = 0;

	private int blinkLimit = 8;

	private int actionTicks = 0;

	private int actionLimit = 4;

	private long actionStartTime = 0L;

	private long actionDelay = 1500L;

	private boolean buttonsShuffled = false;

	/**
	 * Runs across all three rows, so every slot id in the grid is unique.
	 */
	private int segmentIndex = 0;

	/**
	 * -1 means every on-screen slot is tested; any other value locks collision tests to that slot.
	 */
	private int targetId = -1;

	private boolean levelPaused = false;

	private Slot finishSegment = null;

	private boolean ending = false;

	private boolean finishing = false;

	private boolean levelDone = false;

	private int scrollAdjust = 0;

	private boolean reachedEnd = false;

	private long elapsed = 0L;

	private boolean leaving = false;

	/**
	 * Initial x of the first slot in row 0. Slots move while the hero stays put, so the drift of
	 * that slot from startX gives the distance covered.
	 */
	private int startX;

	/**
	 * x offsets from playerBase[0] to the hero's two edges, for facing right (index 0) and
	 * mirrored (index 1).
	 */
	private int[][] hitBoxes = { { 10, 42 }, { 42, 10 } };

	private int hitBoxIndex = 0;

	private int travelled = 0;

	private int bonusStartX;

	private int bonusCount = 0;

	private int bonusTotal = 0;

	private int penalty = -50;

	private int bonusAmount = 100;

	/**
	 * Cleared when a penalty is taken and set again once the hero is clear, so each contact costs
	 * only once.
	 */
	private boolean penaltyPending = true;

	private final int[] levelTimes = { 80000, 100000, 110000 };

	private Sprite impactSprite;

	private Sprite ballSprite;

	private boolean ballActive = false;

	private int ballRow = 0;

	/**
	 * Ball x and y in screen coordinates.
	 */
	private int[] ballPos = new int[2];

	private int ballDelay = 6;

	private int ballFrameCounter = 0;

	private final int[] shadowSize = { 50, 8 };

	// distances at which a ball starts in each row
	private int[][][] ballSpawnTable = { { new int[0], new int[0], new int[0] },
			{ { 3250 }, { 400, 1000, 2600 }, { 0, 1100 } },
			{ new int[0], { 100, 1600, 3000 }, { 600, 1100, 1800, 2400 } } };

	private int[] spawnIndex = { 0, 0, 0 };

	private boolean hitRecently = false;

	/**
	 * Time of the last ball hit; busy stays set for 1000 ms after it.
	 */
	private long hitTime = 0L;

	public GameLevel(String screenId, int stageNumber, boolean returnsToMainMenu) {
		super(screenId, 1, stageNumber, returnsToMainMenu);
	}

	/**
	 * Reports load progress with setResult from 20 to 99. Any exception is swallowed, and
	 * initLevel runs afterwards in every case, reading playerSprite.width and messageSprite.width.
	 */
	public final void load() {
		super.load();
		try {
			((MainCanvas) canvas).setMusic(musicFile);
			setResult(20);
			skySprite = Sprite.load("207.jpg");
			flagSprite = Sprite.load("415.png", 1, 1);
			hillSprite = Sprite.load("410.png", 1, 1);
			bridgeSprite = Sprite.load("208.png");
			setResult(40);

			groundTile = Sprite.load("402.png");
			cloudSprite = Sprite.load("209.png");
			signSprite = Sprite.load("414.png");
			setResult(60);

			obstacleSprites = new Sprite[4];
			obstacleSprites[0] = Sprite.load("407.png", 3, 1);
			obstacleSprites[1] = Sprite.load("408.png");
			obstacleSprites[2] = Sprite.load("409.png", 3, 1);
			setResult(80);

			playerSprite = Sprite.load("403.png", 2, 2);
			effectSprite = Sprite.load("406.png", 2, 2);
			enemySprite = Sprite.load("405.png", 2, 1);
			setResult(99);

			attackSprite = Sprite.load("404.png", 3, 1);
			markerSprite = Sprite.load("411.png", 2, 1);
			messageSprite = Sprite.load("412.png");
			buttonSprite = Sprite.load("413.png", 4, 2);
			impactSprite = Sprite.load("416.png", 3, 1);
			ballSprite = Sprite.load("203.png", 1, 3);

		} catch (Exception e) {

		}
		initLevel();

	}

	/**
	 * buildSegments must run before segmentGrid[0][0] is read. For example, at difficulty 0
	 * totalDistance is 3220 - 30 - playerSprite.width. The timer gets the time limit for the
	 * difficulty, and only difficulty 1 starts with the message shown.
	 */
	private void initLevel() {
		setLives(4);

		difficulty = MainCanvas.getDifficulty();
		startTimer(levelTimes[difficulty]);
		timing = difficulty != 2;
		buildSegments();

		startX = segmentGrid[0][0].x;
		bonusStartX = segmentGrid[0][0].x;
		totalDistance = levelLengths[difficulty] - playerBase[0] - playerSprite.width;
		remainingDistance = totalDistance;
		playerSprite.setPosition(playerBase[0], playerBase[1] - MainCanvas.topOffset);
		playerY = playerBase[1];

		randomizeButtons();

		needsRandomize = true;
		startTime = 0L;

		if (difficulty == 1) {
			showMessage = true;
		} else {
			showMessage = false;
		}
		messagePos = new int[2];
		messagePos[0] = getWidth() / 2 - messageSprite.width / 2;
		messagePos[1] = getHeight() / 6;

	}

	/**
	 * Each row array is sized to its whole sequence, even though fillSegments can skip entries.
	 */
	private void buildSegments() {
		segmentGrid = new Slot[3][];
		segmentGrid[0] = new Slot[sequenceA[difficulty].length];
		segmentGrid[1] = new Slot[sequenceB[difficulty].length];
		segmentGrid[2] = new Slot[sequenceC[difficulty].length];
		fillSegments(segmentGrid[0], sequenceA[difficulty], gapsA[difficulty]);
		fillSegments(segmentGrid[1], sequenceB[difficulty], gapsB[difficulty]);
		fillSegments(segmentGrid[2], sequenceC[difficulty], gapsC[difficulty]);
	}

	/**
	 * Turns table rows of (row, x, kind) into slots. A kind 0 entry takes the next cell count from
	 * gapState and is skipped, leaving grid[i] null and using no id, once the counts run out; the
	 * shown tables have exactly one count per kind 0 entry. The y offsets place each kind relative
	 * to its row top: kind 2 at -58 is drawn well above the row.
	 */
	private void fillSegments(Slot[] grid, int[][] segs, int[] gapState) {
		int index = 0;
		for (int i = 0; i < segs.length; i++) {
			Slot slot = new Slot();
			slot.id = segmentIndex;
			slot.index = segs[i][0];
			slot.x = segs[i][1];
			slot.kind = segs[i][2];

			if (slot.kind == 0) {
				if (index >= gapState.length) {
					continue;
				}
				slot.y = rowY(slot.index) + 1;
				// length of a segment
				slot.cellWidth = obstacleSprites[0].width;
				slot.count = gapState[index];
				index++;
			} else if (slot.kind == 1) {
				slot.y = rowY(slot.index) + 2;
			} else if (slot.kind == 2) {
				slot.y = rowY(slot.index) - 58;
			} else if (slot.kind == 3) {
				slot.y = rowY(slot.index) - 8;
				// If a sequence holds no kind 3 entry, finishSegment stays null, and the finish
				// checks in advanceTurn and handleButton need it.
				finishSegment = slot;
			}

			grid[i] = slot;
			segmentIndex++;
		}
	}

	/**
	 * Top of a row: 210 for row 0, 230 for row 1 and 250 for row 2.
	 */
	private int rowY(int index) {
		return groundY + 20 * index;
	}

	/**
	 * Unloads the images and other assets for this level.
	 */
	public final void unload() {
		// Every sprite is released and its field set to null, so the level needs load again before
		// it can be drawn.
		super.unload();

		bridgeSprite.release();
		bridgeSprite = null;
		skySprite.release();
		skySprite = null;
		hillSprite.release();
		hillSprite = null;
		groundTile.release();
		groundTile = null;
		cloudSprite.release();
		cloudSprite = null;
		flagSprite.release();
		flagSprite = null;
		signSprite.release();
		signSprite = null;

		Sprite.releaseAll(obstacleSprites);
		obstacleSprites = null;
		playerSprite.release();
		playerSprite = null;
		effectSprite.release();
		effectSprite = null;
		enemySprite.release();
		enemySprite = null;
		buttonSprite.release();
		buttonSprite = null;
		messageSprite.release();
		messageSprite = null;
		markerSprite.release();
		markerSprite = null;
		attackSprite.release();
		attackSprite = null;
		impactSprite.release();
		impactSprite = null;

		if (segmentGrid != null) {
			for (int i = 0; i < segmentGrid.length; i++) {
				for (int j = 0; j < segmentGrid[i].length; j++) {
					segmentGrid[i][j] = null;
				}
				segmentGrid[i] = null;
			}
			segmentGrid = null;
		}

		currentTarget = null;
		finishSegment = null;

		parallaxOffsets = null;
		sequenceA = null;
		sequenceB = null;
		sequenceC = null;
		buttonOrder = null;
		messagePos = null;

		ballSprite.release();
		ballSprite = null;

		gapsA = null;
		gapsB = null;
		gapsC = null;

		hitBoxes = null;
		ballPos = null;
		ballSpawnTable = null;
		spawnIndex = null;

		System.gc();
	}

	/**
	 * Stops the timer and other actions during the pause.
	 */
	public final void enterPause() {
		super.enterPause();
		// Returns the hero to idle unless an animation has set busy.
		handleRelease(-1, 0L);
	}

	/**
	 * Resumes the game.
	 */
	public final void onShow() {
		super.onShow();
		// Moves startTime forward so elapsed resumes where it stopped: 3000 ms elapsed at pause
		// gives startTime = now - 3000.
		startTime = System.currentTimeMillis() - elapsed;
	}

	/**
	 * Picks a new spawnDelay and a new button mapping. At difficulty 0, spawnDelay is abs(random)
	 * % 2000 + 5000, which gives 5000 to 6999 ms.
	 */
	private void randomizeButtons() {

		spawnDelay = Math.abs(MainCanvas.random.nextInt()) % (spawnRanges[difficulty][1] - spawnRanges[difficulty][0])
				+ spawnRanges[difficulty][0];

		for (int i = 0; i < buttonOrder.length; i++) {
			buttonOrder[i] = -1;
		}
		// a random permutation of 0..3
		for (int i = 0; i < buttonOrder.length; i++) {
			if (i == 3) {
				// The four values sum to 0+1+2+3 = 6, so the last one is what remains: picks of 2,
				// 0 and 3 leave 1.
				buttonOrder[3] = 6 - buttonOrder[0] - buttonOrder[1] - buttonOrder[2];
			} else {
				buttonOrder[i] = Math.abs(MainCanvas.random.nextInt()) % buttonOrder.length;
				if (i == 1) {
					while (buttonOrder[1] == buttonOrder[0]) {
						buttonOrder[1] = Math.abs(MainCanvas.random.nextInt()) % buttonOrder.length;
					}
				} else if (i == 2) {
					while (buttonOrder[2] == buttonOrder[1] || buttonOrder[2] == buttonOrder[0]) {
						buttonOrder[2] = Math.abs(MainCanvas.random.nextInt()) % buttonOrder.length;
					}
				}
			}
		}
	}

	/**
	 * Does nothing while a ball is active. Each row places the ball 26 px lower, starting at y
	 * 120.
	 */
	private void startBall(int index) {
		if (!ballActive) {
			ballActive = true;
			ballRow = index;

			ballPos[0] = getWidth();
			ballPos[1] = 120 + 26 * index;

			ballFrameCounter = 0;
		}
	}

	/**
	 * Moves an active ball left by 4 px per turn, or 12 px after it has struck, and steps its
	 * frame every ballDelay turns. With three frames, the counter wraps at 18. The ball strikes
	 * when its centre lies within the hero's width on his row, unless he is jumping or being hit
	 * while not idle. A strike costs a life and blocks input. With no ball active, the first row
	 * whose next spawn distance is below the distance covered starts one. Any later row that
	 * qualifies in the same turn still advances its index.
	 */
	private void updateBall() {
		if (ballActive) {
			if (!hitRecently) {
				ballPos[0] -= 4;
				ballFrameCounter = (ballFrameCounter + 1) % (ballDelay * ballSprite.frameCount());
			} else {
				ballPos[0] -= 12;
				ballFrameCounter = (ballFrameCounter + 2) % (ballDelay * ballSprite.frameCount());
			}

			ballSprite.setFrame(ballFrameCounter / ballDelay);
			ballSprite.setPosition(ballPos[0], ballPos[1]);

			int segment = currentRow();
			if (!hitRecently && segment == ballRow && (readyFlag || !jumping && !hit)
					&& ballPos[0] + ballSprite.width / 2 < playerBase[0] + playerSprite.width
					&& ballPos[0] + ballSprite.width / 2 > playerBase[0]) {
				hitRecently = true;
				hitTime = System.currentTimeMillis();
				setLives(lives - 1);
				if (lives <= 0) {
					levelDone = true;
				}
				busy = true;
				readyFlag = true;
				moving = false;
				sliding = false;
			}
			// if the ball exits the screen
			if (ballPos[0] + ballSprite.width <= 0) {
				ballActive = false;
				ballPos[0] = getWidth();
			}

		} else {
			// Distance covered, measured from the full level length; it therefore starts at
			// playerBase[0] plus the sprite width.
			int relTime = levelLengths[difficulty] - remainingDistance;
			for (int i = 0; i < ballSpawnTable[difficulty].length; i++) {
				if (spawnIndex[i] < ballSpawnTable[difficulty][i].length
						&& ballSpawnTable[difficulty][i][spawnIndex[i]] < relTime) {
					startBall(i);
					spawnIndex[i]++;
				}
			}
		}

		// Ends the strike state 1000 ms after it began, which also releases input.
		if (hitRecently && System.currentTimeMillis() > hitTime + 1000L) {
			hitRecently = false;
			busy = false;
		}
	}

	private void drawBall(Graphics gc) {
		if (ballActive) {
			ballSprite.draw(gc);
		}
	}

	private void drawBallShadow(Graphics gc) {
		if (ballActive) {
			Sprite.fillColor(gc, 0);
			// A 50 by 8 ellipse centred under the ball and 90 px below its top.
			gc.fillArc(ballPos[0] + (ballSprite.width - shadowSize[0]) / 2, ballPos[1] + 90, shadowSize[0],
					shadowSize[1], 0, 360);
		}
	}

	/**
	 * Updates the gamestate.
	 */
	public final void advanceTurn() {
		// Game logic runs only while state is 2.
		if (super.state == 2) {
			if (needsRandomize) {
				startTime = System.currentTimeMillis();
				needsRandomize = false;
			}
			elapsed = System.currentTimeMillis() - startTime;

			// Once spawnDelay has passed, the message is shown. When paintGame has counted
			// textTimer past 20, the buttons are shuffled again and the clock restarts on the next
			// turn.
			if (elapsed > spawnDelay) {
				showMessage = true;
				timing = difficulty != 2;
				if (textTimer > 20) {
					randomizeButtons();
					needsRandomize = true;
				}
			}
			updateBonus();

			// Uses the drift of the first slot in row 0, clamped at 0.
			remainingDistance = Math.max(0, totalDistance - (startX - segmentGrid[0][0].x));

			if (!leaving) {
				hitBoxIndex = playerSprite.mirrored ? 1 : 0;
				checkSegments();
			}
			if (difficulty == 1) {
				updateTimer();
				// Places the two markers one third and two thirds of the way from the message down
				// to the hero. With messagePos y 40 and playerY 137, (137 - 40) / 3 = 32, so the
				// markers sit at 72 and 104 before topOffset is taken.
				markerPos[1][1] = messagePos[1] + (playerY - messagePos[1]) / 3 - MainCanvas.topOffset;
				markerPos[0][1] = messagePos[1] + (playerY - messagePos[1]) / 3 * 2 - MainCanvas.topOffset;
			}
			if (!hit && !jumping) {
				levelPaused = false;
			}
			// Branch order sets priority: a hit, then the finish zone, then sliding, then jumping.
			// The finish zone starts when the hero's front edge comes within exitOffset of the
			// flag slot.
			if (hit) {
				updateHit();
				if (hitPhase == 0) {
					scroll(hitSpeed + scrollAdjust, -1);
				}
			} else if (playerBase[0] + hitBoxes[hitBoxIndex][1] >= finishSegment.x - exitOffset) {
				busy = true;
				finishing = true;
				moving = false;
				timing = false;
				showMessage = false;
				timer.resume();
				advanceToFinish();
			} else if (sliding) {
				scroll(slideSpeed, 1);
				animateSlide();
			} else if (jumping) {
				if (attackPhase == 0) {
					scroll(scrollAdjust, scrollDir);
				}
				animateJump();
			}

			// The ball moves on every running turn, whatever the hero is doing.
			updateBall();
		}
	}

	/**
	 * Awards bonusAmount each time another tenth of totalDistance is covered, at most once per
	 * turn and at most 10 times. For example, a totalDistance of 3000 pays every 300 px.
	 */
	private void updateBonus() {
		int bonusIncrement = totalDistance / 10;
		travelled = bonusStartX - segmentGrid[0][0].x;
		if (bonusCount < 10 && travelled >= bonusIncrement * (bonusCount + 1)) {
			addScore(bonusAmount);
			bonusTotal += bonusAmount;
			bonusCount++;
		}
	}

	/**
	 * True once the world has moved right of its start, meaning the hero has gone back past his
	 * starting point; leftward movement is refused there.
	 */
	private boolean pastStart() {
		if (segmentGrid[0][0].x > startX) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the drawn hero 14 px per turn and eases playerY 1 px per turn towards 137. This stops
	 * with reachedEnd once his front edge reaches the middle of the flag. When scrolling is set,
	 * the finish walk runs instead.
	 */
	private void advanceToFinish() {
		if (scrolling) {
			animateFinish();
			return;
		}
		if (playerBase[0] + hitBoxes[hitBoxIndex][1] + scrollOffset >= finishSegment.x + flagSprite.width / 2) {
			// the hero is at the finish flag
			reachedEnd = true;
			return;
		}
		if (playerY > playerBase[1]) {
			playerY--;
		} else if (playerY < playerBase[1]) {
			playerY++;
		}
		scrollOffset += 14;
	}

	/**
	 * Animates the hero walking on the finish.
	 */
	private void animateFinish() {
		// stepIndex advances on every (frameLimit + 2)th call. Reaching the last step ends the
		// level with reachedEnd.
		if (frameCounter > frameLimit) {
			stepIndex++;
			frameCounter = 0;
			return;
		}
		if (stepIndex >= stepOrder.length - 1) {
			stepIndex = stepOrder.length - 1;
			reachedEnd = true;
			ending = false;
			readyFlag = true;
		}
		frameCounter++;
	}

	/**
	 * Frame 0 is shown first, and the frames then alternate between 1 and 2. The frame changes on
	 * every (slideDelay + 2)th call, because slideTimer must exceed slideDelay.
	 */
	private void animateSlide() {
		if (slideTimer > slideDelay) {
			if (slideFrame == 0) {
				slideFrame++;
			} else {
				slideFrame = slideFrame == 1 ? 2 : 1;
			}
			slideTimer = 0;
			return;
		}
		if (slideFrame > slideFrameCount - 1) {
			slideFrame = 0;
		}
		slideTimer++;
	}

	/**
	 * attackPhase advances every (frameDelay + 2) calls. Once it reaches 8, all the jump state is
	 * reset and input is unblocked.
	 */
	private void animateJump() {
		if (frameTimer > frameDelay) {
			attackPhase++;
			frameTimer = 0;
			return;
		}
		frameTimer++;
		if (attackPhase < attackFrames.length - 1) {
			if (attackPhase > 8) {
				scroll(obstacleSprites[1].width / 2, 1);
				if (!jumpStarted) {
					jumpOffsetY = -30;
					jumpStarted = true;
					return;
				}
			}
		} else {
			attackPhase = 0;
			jumpOffsetY = 0;
			jumpStarted = false;
			jumping = false;
			busy = false;
			moving = false;
			readyFlag = true;
		}
	}

	/**
	 * Slots move inside drawBackground through drawSegments, so world scrolling follows the paint
	 * rate as well as the turn rate.
	 */
	public final void paintGame(Graphics gc) {
		if (ending) {
			showMessage = false;
		}
		drawBackground(gc);

		if (difficulty == 0) {
			drawMessage(gc);
		}

		if (showMessage) {
			if (super.state == 2) {
				// The text timer only counts while the game is running. It advances in paint, not
				// in advanceTurn.
				textTimer++;
			}
			if (difficulty == 1) {
				drawPhaseMessage(gc);

				// While the marker sequence runs, the counter is held at 0. Once it ends,
				// textTimer is set to 50, so the check below hides the message in this same paint.
				if (timing) {
					textTimer = 0;
				} else {
					textTimer = 50;
					needsRandomize = true;
					buttonsShuffled = false;
				}
			} else {
				signSprite.setPosition((getWidth() - signSprite.width) / 2, 76);
				signSprite.draw(gc);
			}

			// On difficulties other than 1, the sign stays up for 41 counted paints.
			if (textTimer > 40) {
				showMessage = false;
				textTimer = 0;
			}
		}
	}

	// the row the hero's feet are on
	private int currentRow() {
		// The row comes from the hero's feet at playerY + 108. playerY 137 gives (245 - 210) / 20
		// = 1, and the result is clamped to rows 0 to 2.
		return Math.min(2, Math.max(0, (playerY + screenOffsetY - groundY) / 20));
	}

	/**
	 * Facing becomes -1 when the point 35 px into the hero is at or past the obstacle's centre,
	 * and 1 otherwise.
	 */
	private void faceTarget() {
		int[] offsets = { 35, 35 };
		int index = !playerSprite.mirrored ? 0 : 1;
		if (playerBase[0] + offsets[index] >= currentTarget.x + obstacleSprites[2].width / 2) {
			facing = -1;
		} else if (playerBase[0] + offsets[index] < currentTarget.x + obstacleSprites[2].width / 2) {
			facing = 1;
		}
		scrollDir = -facing;
	}

	/**
	 * Deducts 50 points, but never more than the bonus earned so far: with a bonusTotal of 30,
	 * only 30 is taken. It also vibrates for 500 ms.
	 */
	private void applyPenalty() {
		if (penaltyPending) {
			if (-penalty >= bonusTotal) {
				addScore(-bonusTotal);
				bonusTotal = 0;
			} else {
				addScore(penalty);
				bonusTotal += penalty;
			}
			vibrate(500);
			penaltyPending = false;
		}
	}

	/**
	 * Tests one slot against the hero's two edges and the row band that holds his feet. A kind 2
	 * contact starts a hit, faces the hero towards the obstacle, and sets scrollAdjust so the next
	 * paint moves the slots to push him clear. A kind 1 contact starts a jump. A kind 0 overlap
	 * sets sliding. Releasing a kind 2 or kind 1 slot clears targetId, so every slot is tested
	 * again.
	 */
	private void checkSegment(Slot slot) {
		int segmentY = groundY + 20 * slot.index;
		int bottom = segmentY + 20;
		if (slot.kind == 2) {
			if ((playerBase[0] + hitBoxes[hitBoxIndex][1] >= slot.x + 10
					&& playerBase[0] + hitBoxes[hitBoxIndex][1] <= slot.x + obstacleSprites[2].width - 10
					|| playerBase[0] + hitBoxes[hitBoxIndex][0] >= slot.x + 10
							&& playerBase[0] + hitBoxes[hitBoxIndex][0] <= slot.x + obstacleSprites[2].width - 10)
					&& playerY + screenOffsetY > segmentY && playerY + screenOffsetY <= bottom) {
				hit = true;
				targetId = slot.id;
				hitSlotId = targetId;
				currentTarget = slot;
				busy = true;
				applyPenalty();
				faceTarget();
				if (facing == 1) {
					// When facing right, this puts the obstacle at the hero's front edge less 50
					// px.
					scrollAdjust = playerBase[0] + playerSprite.width - 50 - slot.x;
					return;
				}
				scrollAdjust = playerBase[0] - (slot.x + obstacleSprites[2].width);
				return;
			}
			penaltyPending = true;
			currentTarget = null;
			targetId = -1;
			return;
		}
		if (slot.kind == 1) {
			if ((playerBase[0] + hitBoxes[hitBoxIndex][1] < slot.x
					|| playerBase[0] + hitBoxes[hitBoxIndex][1] > slot.x + obstacleSprites[1].width)
					&& (playerBase[0] + hitBoxes[hitBoxIndex][0] < slot.x
							|| playerBase[0] + hitBoxes[hitBoxIndex][0] > slot.x + obstacleSprites[1].width)
					|| playerY + screenOffsetY < segmentY || playerY + screenOffsetY >= bottom) {
				penaltyPending = true;
				firstContact = true;
				targetId = -1;
				return;
			}
			jumping = true;
			busy = true;
			applyPenalty();
			targetId = slot.id;
			if (firstContact) {
				if (facing == 1) {
					scrollAdjust = playerBase[0] - slot.x;
				} else {
					scrollAdjust = playerBase[0] + slideWidth - (slot.x + obstacleSprites[1].width);
				}
				firstContact = false;
				return;
			}
		} else if (slot.kind == 0) {
			// Mirrors the 5 and 20 px edge insets when the hero faces left.
			int facingMult = hitBoxIndex == 0 ? 1 : -1;
			if (jumping) {
				return;
			}
			if ((playerBase[0] + hitBoxes[hitBoxIndex][1] - 5 * facingMult >= slot.x
					&& playerBase[0] + hitBoxes[hitBoxIndex][1] - 5 * facingMult <= slot.x + slot.span()
					|| playerBase[0] + hitBoxes[hitBoxIndex][0] + 20 * facingMult >= slot.x
							&& playerBase[0] + hitBoxes[hitBoxIndex][0] + 20 * facingMult <= slot.x + slot.span())
					&& playerY + screenOffsetY >= slot.y
					&& playerY + screenOffsetY < slot.y + obstacleSprites[0].height) {
				sliding = true;
				targetId = slot.id;
				return;
			}
			targetId = -1;
			sliding = false;
		}
	}

	private void checkSegments() {
		for (int i = 0; i < segmentGrid.length; i++) {
			for (int j = 0; j < segmentGrid[i].length; j++) {
				// Once targetId is set, only that slot is tested, so the contact lasts until that
				// slot reports the hero clear.
				if (isOnScreen(segmentGrid[i][j]) && (segmentGrid[i][j].id == targetId || targetId == -1)) {
					checkSegment(segmentGrid[i][j]);
				}
			}
		}
	}

	/**
	 * Does nothing while state is 16. Otherwise hitPhase advances every fourth call, and hitFrame
	 * plays obstacle frames 0 to 2 once. Once hitPhase passes 7, the hit ends and the hero returns
	 * to idle. With no lives left, the level ends after phase 4.
	 */
	private void updateHit() {
		busy = true;
		if (hitTimer < hitDelay) {
			if (super.state != 16) {
				hitTimer++;
				return;
			}
		} else if (super.state != 16) {
			hitPhase++;
			if (!hitFrameDone) {
				if (hitFrame >= 2) {
					hitFrameDone = true;
					hitFrame = 0;
				} else {
					hitFrame++;
				}
			}
			hitTimer = 0;
			if (lives <= 0 && hitPhase > 4) {
				finishLevel();
				levelDone = true;
			}
			if (hitPhase > runFrames.length - 1) {
				hitPhase = 0;
				resetFlag = true;
				busy = false;
				moving = false;
				jumping = false;
				readyFlag = true;
				hitFrameDone = false;
				hitSlotId = -1;
			}
		}
	}

	/**
	 * While leaving, the enemy sprite is drawn where it last stood.
	 */
	private void drawEnemy(Graphics gc) {
		setSpriteFlip(enemySprite, facing);
		int targetX = playerSprite.mirrored ? -10 : -15;
		if (leaving) {
			enemySprite.draw(gc);
			return;
		}
		enemySprite.setFrame(runFrames[hitPhase]);
		enemySprite.setPosition(playerBase[0] + targetX, playerY - MainCanvas.topOffset);
		enemySprite.draw(gc);
	}

	/**
	 * Clears only the first set flag in the order hit, moving, jumping, ending, sliding, and only
	 * once per resetFlag.
	 */
	private void clearFlags() {
		if (resetFlag) {
			if (hit) {
				hit = false;
			} else if (moving) {
				moving = false;
			} else if (jumping) {
				jumping = false;
			} else if (ending) {
				ending = false;
			} else if (sliding) {
				sliding = false;
			}
			resetFlag = false;
		}
	}

	private void drawAttack(Graphics gc) {
		setSpriteFlip(attackSprite, facing);
		attackSprite.setFrame(slideFrame);
		attackSprite.setPosition(playerBase[0], playerY + 4 - MainCanvas.topOffset);
		attackSprite.draw(gc);
	}

	/**
	 * Draws the left cap, count - 2 middle cells and a right cap. A count of 15 puts the right cap
	 * at x + 14 * cellWidth, so the ledge covers span().
	 */
	private void drawLedge(Graphics gc, Slot slot) {
		int middleCount = slot.count - 2;
		int x = slot.x;
		int y = slot.y;
		obstacleSprites[0].setFrame(0);
		obstacleSprites[0].setPosition(x, y - MainCanvas.topOffset);
		obstacleSprites[0].draw(gc);
		int i;
		for (i = 1; i <= middleCount; i++) {
			obstacleSprites[0].setFrame(1);
			obstacleSprites[0].setPosition(x + slot.cellWidth * i, y - MainCanvas.topOffset);
			obstacleSprites[0].draw(gc);
		}
		obstacleSprites[0].setFrame(2);
		obstacleSprites[0].setPosition(x + slot.cellWidth * i, y - MainCanvas.topOffset);
		obstacleSprites[0].draw(gc);
	}

	/**
	 * Moves every layer by its base speed plus extra, signed by dir times facing. The ball moves 4
	 * px against dir.
	 */
	private void scroll(int extra, int dir) {
		int step = dir * facing;
		groundScroll += (4 + extra) * step;
		farScroll += (5 + extra) * step;
		cloudScroll += (3 + extra) * step;
		hillScroll += (3 + extra) * step;
		skyScroll += (1 + extra) * step;
		bridgeScroll += (2 + extra) * step;
		ballPos[0] += 4 * -dir;
	}

	private void drawEffect(Graphics gc) {
		setSpriteFlip(effectSprite, facing);

		// Ends the level from within drawing when the jump reaches phase 6 with no lives left.
		if (lives <= 0 && attackPhase == 6) {
			finishLevel();
			levelDone = true;
		}

		int containerY = groundY - 80 + 20 * currentRow() + jumpOffsetY - MainCanvas.topOffset;

		effectSprite.setFrame(attackFrames[attackPhase]);

		if (facing == 1) {
			effectSprite.setPosition(playerBase[0] - effectOffsetRight, containerY);
		} else if (facing == -1) {
			effectSprite.setPosition(playerBase[0] - effectOffsetLeft, containerY);
		}

		effectSprite.draw(gc);
	}

	/**
	 * A ball strike outranks the jump, the finish zone, sliding, a hit and idle, in that order.
	 */
	private void drawPlayerLayer(Graphics gc) {
		if (hitRecently) {
			drawEnemy(gc);
			return;
		}
		if (jumping) {
			drawEffect(gc);
			return;
		}
		if (playerBase[0] + hitBoxes[hitBoxIndex][1] >= finishSegment.x - exitOffset) {
			if (reachedEnd) {
				playerSprite.setPosition(playerBase[0] + scrollOffset, playerY - MainCanvas.topOffset);
				playerSprite.draw(gc);
				return;
			}
			drawRunner(gc);
			return;
		}
		if (sliding) {
			drawAttack(gc);
			return;
		}
		if (hit) {
			drawEnemy(gc);
			return;
		}
		if (readyFlag) {
			drawPlayer(gc);
			return;
		}
		drawRunner(gc);
	}

	/**
	 * Always shows frame 0 as the idle pose.
	 */
	private void drawPlayer(Graphics gc) {
		setSpriteFlip(playerSprite, facing);

		int targetX = playerSprite.mirrored ? -30 : -20;
		playerSprite.setPosition(playerBase[0] + targetX, playerY - MainCanvas.topOffset);
		playerSprite.setFrame(0);
		playerSprite.draw(gc);
	}

	/**
	 * Draws the player running animation
	 */
	private void drawRunner(Graphics gc) {
		setSpriteFlip(playerSprite, facing);

		int targetX = playerSprite.mirrored ? -30 : -15;

		playerSprite.setPosition(playerBase[0] + targetX + scrollOffset, playerY - MainCanvas.topOffset);
		playerSprite.setFrame(animFrame);
		playerSprite.draw(gc);

		// cycle through the running frames 1..3
		animFrame = (animFrame + 1) % 4;
		// Frame 3 wraps to 0, which is replaced by 1, so frame 0 (idle) never appears.
		animFrame = animFrame == 0 ? 1 : animFrame;
	}

	private void setSpriteFlip(Sprite s, int face) {
		if (face == 1) {
			s.setMirrored(false);
			s.setPosition(s.x, s.y);
			return;
		}
		s.setMirrored(true);
		s.setPosition(s.x, s.y);
	}

	/**
	 * Each row draws the ball shadow, then its slots, then the hero if he stands on that row, and
	 * then the ball, so lower rows cover upper ones. Slots stop scrolling while leaving, and while
	 * the hero is past the start and faces left. scrollAdjust is applied to every slot in this one
	 * paint and then cleared.
	 */
	private void drawSegments(Graphics gc) {
		for (int i = 0; i < segmentGrid.length; i++) {
			if (i == ballRow) {
				drawBallShadow(gc);
			}
			for (int j = 0; j < segmentGrid[i].length; j++) {
				Slot slot = segmentGrid[i][j];
				if (!leaving && (!pastStart() || facing == 1)) {
					scrollSegment(slot);
				}
				drawSegment(gc, slot);
			}
			if (currentRow() == i) {
				drawPlayerLayer(gc);
			}
			if (i == ballRow) {
				drawBall(gc);
			}
		}
		clearFlags();
		scrollAdjust = 0;
	}

	private void drawSegment(Graphics gc, Slot slot) {
		int x = slot.x;
		int kind = slot.kind;
		int y = slot.y;
		if (!isOnScreen(slot)) {
			return;
		}
		if (kind == 0) {
			drawLedge(gc, slot);
			return;
		}
		if (kind == 3) {
			// The flag is placed at the finish slot's x - 35, 6 px above the screen bottom.
			flagSprite.setPosition(finishSegment.x - 35, getHeight() - flagSprite.height - 6);
			flagSprite.draw(gc);
			// The impact frame depends on the hero's distance from the flag while he is left of
			// flag.x + 14: more than 12 px past it gives frame 2, more than 6 px gives frame 1,
			// and otherwise frame 0.
			if (playerSprite.x < flagSprite.x + 14) {
				if (playerSprite.x > flagSprite.x + 12) {
					impactSprite.setFrame(2);
				} else if (playerSprite.x > flagSprite.x + 6) {
					impactSprite.setFrame(1);
				} else {
					impactSprite.setFrame(0);
				}
				impactSprite.setPosition(flagSprite.x + 19, flagSprite.y + 10);
				impactSprite.draw(gc);
				return;
			}
		} else {
			if (kind == 2) {
				// Only the slot that was struck shows hit frames.
				int frame = hitSlotId != slot.id ? 0 : hitFrame;
				obstacleSprites[2].setFrame(frame);
				obstacleSprites[kind].setPosition(x, y - MainCanvas.topOffset);
				obstacleSprites[2].draw(gc);
				return;
			}
			obstacleSprites[kind].setPosition(x, y - MainCanvas.topOffset);
			obstacleSprites[kind].draw(gc);
		}
	}

	/**
	 * Measures each kind with its own width: ledge span, flag width or obstacle sprite width.
	 */
	private boolean isOnScreen(Slot slot) {
		if (slot.kind == 0) {
			if (slot.x + slot.span() < 0 || slot.x > getWidth()) {
				return false;
			}
		} else if (slot.kind == 3) {
			if (slot.x + flagSprite.width < 0 || slot.x > getWidth()) {
				return false;
			}
		} else if (slot.x + obstacleSprites[slot.kind].width < 0 || slot.x > getWidth()) {
			return false;
		}
		return true;
	}

	/**
	 * Frozen while state is 16. While sliding, slots move 9 px per call towards scrollDir, plus 4
	 * px after a horizontal action. While hit, they move back only in phase 0. While jumping, they
	 * move a full obstacle width per call after phase 7. While walking, they move 4 px.
	 */
	private void scrollSegment(Slot slot) {
		if (super.state != 16) {
			int x = slot.x;
			if (sliding) {
				x += (4 + slideSpeed) * scrollDir;
				if (lastAction == 2 || lastAction == 3) {
					x += 4 * scrollDir;
				}
			} else if (hit) {
				if (hitPhase <= 0) {
					x += (4 + hitSpeed) * -scrollDir;
				}
			} else if (jumping) {
				int extra = playerSprite.mirrored ? 5 : 0;
				if (attackPhase > 7) {
					x += (obstacleSprites[1].width + extra) * scrollDir;
				}
			} else if (moving && (lastAction == 2 || lastAction == 3)) {
				x += 4 * scrollDir;
			}
			slot.x = x + scrollAdjust;
		}
	}

	/**
	 * Draws two rows of tiles at y 154, the second one screen width to the side facing the scroll
	 * direction, so no gap shows while wrapping.
	 */
	private void drawGround(Graphics gc) {
		int count = getWidth() / groundTile.width + 1;
		for (int i = 0; i < 2; i++) {
			int side;
			if (-groundScroll > 0) {
				side = -1;
			} else {
				side = 1;
			}
			for (int j = 0; j < count; j++) {
				groundTile.setPosition(-groundScroll + getWidth() * side * i + groundTile.width * j, 154);
				groundTile.draw(gc);
			}
		}
	}

	private void drawBackground(Graphics gc) {
		drawGround(gc);
		drawLayer(gc, skySprite, parallaxOffsets[0] - skyScroll, 0, 0);
		drawLayer(gc, bridgeSprite, parallaxOffsets[0] - bridgeScroll, 0, 1);
		drawLayer(gc, cloudSprite, parallaxOffsets[0] - cloudScroll, 108, 2);
		drawLayer(gc, hillSprite, parallaxOffsets[0] - hillScroll, 68, 3);
		drawSegments(gc);
		MainCanvas.getRenderer().drawText(gc, remainingDistance + " m", distanceTextPos);
		// Ground, sky, bridge and far scrolling wrap at a screen width; cloud and hill scrolling
		// wrap in drawLayer at the sprite width.
		if (Math.abs(groundScroll) >= getWidth()) {
			groundScroll = 0;
		}
		if (Math.abs(skyScroll) >= getWidth()) {
			skyScroll = 0;
		}
		if (Math.abs(bridgeScroll) >= getWidth()) {
			bridgeScroll = 0;
		}
		if (Math.abs(farScroll) >= getWidth()) {
			farScroll = 0;
		}
	}

	/**
	 * Draws a background layer.
	 */
	private void drawLayer(Graphics gc, Sprite sprite, int layerX, int layerY, int layerIndex) {
		int currentOffset;
		if (layerIndex == 0) {
			currentOffset = skyScroll;
		} else if (layerIndex == 1) {
			currentOffset = bridgeScroll;
		} else if (layerIndex == 2) {
			currentOffset = cloudScroll;
		} else {
			currentOffset = hillScroll;
		}

		// draw the background repeating from left to right until
		// we have reached the right edge of the screen
		for (int i = 0; i <= getWidth() / sprite.width + 1; i++) {
			sprite.setPosition(layerX + i * sprite.width, layerY);
			if (i == getWidth() / sprite.width + 1 && currentOffset <= 0) {
				sprite.setPosition(layerX - sprite.width, layerY);
			}
			sprite.draw(gc);
		}

		if (Math.abs(layerX) >= sprite.width) {
			if (layerIndex == 0) {
				skyScroll = 0;
				return;
			}
			if (layerIndex == 1) {
				bridgeScroll = 0;
				return;
			}
			if (layerIndex == 2) {
				cloudScroll = 0;
				return;
			}
			hillScroll = 0;
		}
	}

	/**
	 * Setting leaving stops collision tests and slot scrolling.
	 */
	private void finishLevel() {
		readyFlag = true;
		moving = false;
		leaving = true;
	}

	/**
	 * Returns the state that the level is in
	 */
	public final int getOutcome() {
		// Returns -1 when the level is lost or timer.getElapsedMillis() returns 0, -2 once at the
		// start of each hit or jump, 1 after the flag is reached, and 0 otherwise.
		if (lives <= 0) {
			if (levelDone) {
				return -1;
			}
		} else {
			if (timer.getElapsedMillis() == 0L) {
				finishLevel();
				return -1;
			}
			// Returns -2 once per hit or jump. levelPaused is cleared in advanceTurn when neither
			// is active.
			if ((hit || jumping) && !levelPaused) {
				levelPaused = true;
				return -2;
			}
			if (reachedEnd) {
				readyFlag = true;
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Refuses to go left past the start. Otherwise the layers move one step at once, ahead of any
	 * scrolling in paint.
	 */
	private void setDirection(int dir) {
		if (pastStart() && dir == -1) {
			return;
		}
		facing = dir;
		scrollDir = -dir;
		groundScroll += 4 * dir;
		farScroll += 5 * dir;
		cloudScroll += 3 * dir;
		hillScroll += 3 * dir;
		skyScroll += 1 * dir;
		bridgeScroll += 2 * dir;
		ballPos[0] += 4 * -dir;
	}

	private void moveBy(int dir) {
		// Steps 5 px and clamps to the yLimits range, so 158 + 5 becomes 160.
		playerY = Math.min(yLimits[1], Math.max(yLimits[0], playerY + 5 * dir));
	}

	/**
	 * Ignored in the finish zone. Reversing direction is blocked while the hero slides the way he
	 * faces.
	 */
	private void handleButton(int button) {
		pressedButton = button;
		if (playerBase[0] + hitBoxes[hitBoxIndex][1] >= finishSegment.x - exitOffset) {
			return;
		}
		switch (buttonOrder[button]) {
		case 0:
			lastAction = 0;
			if (finishing) {
				return;
			}
			moveBy(-1);
			return;
		case 1:
			lastAction = 1;
			if (finishing) {
				return;
			}
			moveBy(1);
			break;
		case 2:
			if (facing == 1 && sliding) {
				return;
			}
			moving = true;
			setDirection(-1);
			lastAction = 2;
			return;
		case 3:
			if (facing == -1 && sliding) {
				return;
			}
			moving = true;
			setDirection(1);
			lastAction = 3;
			return;
		default:
			break;
		}
	}

	/**
	 * Only the first pressed key of 12 to 15 is handled in each call, and all are ignored while
	 * busy. In state 16, a key press returns the hero to idle.
	 */
	public final void handleKeys(boolean[] keys) {
		if (super.state == 2) {
			if (busy) {
				return;
			}
			if (keys[12]) {
				handleButton(0);
				readyFlag = false;
				return;
			}
			if (keys[13]) {
				handleButton(1);
				readyFlag = false;
				return;
			}
			if (keys[14]) {
				handleButton(2);
				readyFlag = false;
				return;
			}
			if (keys[15]) {
				handleButton(3);
				readyFlag = false;
				return;
			}
		} else if (super.state == 16) {
			handleRelease(-4, 0L);
		}
	}

	/**
	 * value is not read; any of the indices -1 to -4 returns the hero to idle unless busy.
	 */
	public final void handleRelease(int index, long value) {
		if (super.state == 2 || super.state == 16) {
			if (busy) {
				return;
			}
			if (index == -1 || index == -3 || index == -4 || index == -2) {
				readyFlag = true;
				moving = false;
			}
		}
	}

	/**
	 * Timer that prompts and hides the on-screen markers
	 */
	private void updateTimer() {
		// blinkTicks counts to 8, and then actionTicks goes up by one. When actionTicks reaches 3,
		// the time is recorded and counting stops. 1500 ms later, both counters are forced to
		// their limits, and the next call resets them and ends timing.
		if (!timing) {
			return;
		}
		if (blinkTicks >= blinkLimit) {
			if (actionTicks >= actionLimit) {
				actionTicks = 0;
				actionStartTime = 0L;
				timing = false;
			} else {
				actionTicks++;
			}
			if (actionTicks >= actionLimit - 1) {
				actionStartTime = System.currentTimeMillis();
			}
			blinkTicks = 0;
			return;
		}
		if (actionTicks >= actionLimit - 1) {
			if (System.currentTimeMillis() - actionStartTime >= actionDelay) {
				blinkTicks = blinkLimit;
				actionTicks = actionLimit;
				return;
			}
		} else {
			blinkTicks++;
		}
	}

	private void drawPhaseMessage(Graphics gc) {
		if (timing && !ending) {
			// Shows markers up to index actionTicks, or up to index 1 from actionTicks 2 on.
			// markerStart hides the first marker from step 2, and all markers after that.
			int stackDepth = actionTicks >= actionLimit - 2 ? actionLimit - 3 : actionTicks;
			int displayPos = playerSprite.mirrored ? -20 : 0;

			for (int i = markerStart; i <= stackDepth; i++) {
				markerSprite.setFrame(i);
				markerSprite.setPosition(markerPos[i][0] + displayPos, markerPos[i][1]);
				markerSprite.draw(gc);
			}
			if (actionTicks == actionLimit - 2) {
				messageSprite.setPosition(messagePos[0], messagePos[1]);
				messageSprite.draw(gc);
				signSprite.setPosition((getWidth() - signSprite.width) / 2, 76);
				signSprite.draw(gc);
				markerStart = 1;
				return;
			}
			if (actionTicks > actionLimit - 2) {
				// The buttons are shuffled only once per run of the sequence.
				if (!buttonsShuffled) {
					randomizeButtons();
					buttonsShuffled = true;
				}
				messageSprite.setPosition(messagePos[0], messagePos[1]);
				messageSprite.draw(gc);
				signSprite.setPosition((getWidth() - signSprite.width) / 2, 78);
				signSprite.draw(gc);
				markerStart = actionLimit;
				drawButtons(gc);
			}
			return;
		}
		markerStart = 0;
	}

	private void drawMessage(Graphics gc) {
		if (!timing) {
			return;
		}
		messageSprite.setPosition(messagePos[0], messagePos[1]);
		messageSprite.draw(gc);
		drawButtons(gc);
	}

	/**
	 * Lays the four buttons out in a cross around the message. Frame = action + 4 marks the button
	 * pressed since the last paint.
	 */
	private void drawButtons(Graphics gc) {
		int[][] offsets = { { 33, 5 }, { 33, 61 }, { 5, 33 }, { 60, 33 } };
		for (int i = 0; i < offsets.length; i++) {
			drawButton(messagePos[0] + offsets[i][0], messagePos[1] + offsets[i][1],
					buttonOrder[i] + (pressedButton == i ? 4 : 0), buttonSprite, gc);
		}
		pressedButton = -1;
	}

	private void drawButton(int x, int y, int frame, Sprite sprite, Graphics gc) {
		sprite.setFrame(frame);
		sprite.setPosition(x, y);
		sprite.draw(gc);
	}

	private static final class Slot {
		// the x location of the segment
		public int x = 0;

		public int y = 0;

		// the segment type
		public int kind = -1;

		// which row is our segment on
		public int index;

		// the id of this segment (used for hit detection)
		public int id;

		// number of cells in a ledge
		public int count = 0;

		public int cellWidth = 0;

		/**
		 * Full ledge width, cell count times cell width; 0 for slots that are not ledges.
		 */
		public final int span() {
			return count * cellWidth;
		}
	}
}
