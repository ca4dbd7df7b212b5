/*
 * Runs one timed round of a launch-and-catch mini game on a MIDP canvas: a platform at the bottom
 * fires a projectile upward, and a hit scores when it overlaps a box near the wandering player
 * sprite. advanceTurn is the per-tick state machine (READY, AIM, SWING, THROW, WINDUP, FLIGHT or
 * FALL, HIT or MISS, RETURN). paintGame draws the scene, and its draw helpers advance the
 * animation counters that advanceTurn waits on through animFlag, holding and frameIndex.
 * handleKeys and handleRelease move play from READY into the power meter and the throw. load must
 * run before any tick or paint, because initLevel creates every sprite and position the other
 * methods read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameScreen2 {

    /**
     * Round length in milliseconds per difficulty, passed to startTimer. Like hitPoints and
     * roundTargets it is indexed by level, so level must stay between 0 and 2.
     */
    private final int[] levelTimes = {80000, 80000, 90000};
    private int level;
    /**
     * Amount passed to addScore on each hit, per difficulty.
     */
    private final int[] hitPoints = {50, 50, 50};
    /**
     * Values of state. Their numeric order matters, because drawMeter tests state >= STATE_SWING
     * and handleRelease tests state < STATE_THROW.
     */
    private byte STATE_READY = 0;
    private byte STATE_AIM = 1;
    private byte STATE_SWING = 2;
    private byte STATE_THROW = 3;
    private byte STATE_WINDUP = 4;
    private byte STATE_FLIGHT = 5;
    private byte STATE_FALL = 6;
    private byte STATE_MISS = 7;
    private byte STATE_HIT = 8;
    private byte STATE_RETURN = 9;
    private byte STATE_LEVEL_CLEAR = 10;
    private byte STATE_GAME_OVER = 11;
    /**
     * Values of action. Arithmetic relies on their spacing: in updateAction PATROL + 3 is SWAY and
     * SWAY - 3 is PATROL, a hit adds 1 (PATROL to CARRY, SWAY to JUMP) and a miss adds 2 (PATROL
     * to DROP, SWAY to LAND).
     */
    private byte ACTION_PATROL = 0;
    private byte ACTION_CARRY = 1;
    private byte ACTION_DROP = 2;
    private byte ACTION_SWAY = 3;
    private byte ACTION_JUMP = 4;
    private byte ACTION_LAND = 5;
    private byte ACTION_SPIN = 11;
    private byte ACTION_FREEZE = 12;
    private int state;
    private int action;
    private boolean animFlag;
    private boolean holding;
    private boolean playerWon;
    private boolean playerLost;
    private Sprite projectileSprite;
    private Sprite effectSprite;
    private Sprite labelSprite;
    private Sprite platformSprite;
    private Sprite playerSprite;
    private Sprite titleSprite;
    private Sprite backgroundSprite;
    private Sprite chainSprite;
    private Sprite flashSprite;
    private Sprite digitSprite;
    private Sprite windSprite;
    private Sprite meterSprite;
    /**
     * Index 0 plays on a hit and index 1 on a miss. The last entry is given to setMusic rather
     * than loadSound.
     */
    private final String[] soundFiles = {
        "301.wav", "302.wav", "300_background.mid"
    };
    private int[] projectilePos = new int[2];
    private int effectX;
    private int[] platformPos = new int[2];
    private int[] playerPos = new int[2];
    private int meterFill;
    private int powerCharge;
    private int powerDirection;
    /**
     * 'I' while powerCharge climbs and 'D' while it falls. updatePower flips it only when the
     * charge is exactly powerMax or 0.
     */
    private char powerMode;
    private int powerThreshold;
    private int powerMax;
    private int verticalSpeed;
    /**
     * Sign that drawMeter toggles each time it jitters the flash sprite.
     */
    private int flipDirection;
    private int sideSwayDir;
    /**
     * Sign that shiftPlatform toggles, so each sideways move also nudges the platform 1 pixel up
     * or down, alternately.
     */
    private int platformDir;
    private int frameIndex;
    private byte[] platformFrames = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    private byte[] splashFrames;
    private boolean showSplash;
    private byte[] labelOffsets;
    private int labelIndex;
    private int bulletFrame;
    private int splashFrame;
    /**
     * Projectile frame for each step of the FLIGHT animation, indexed by bulletFrame.
     */
    private byte[] projectileSpeeds;
    private byte[] flyFrames;
    private byte[] fallFrames;
    private int[] projectileBounds;
    /**
     * Hit box relative to playerPos, as x offset, y offset, width and height.
     * updateProjectileBounds turns it into left, top, right and bottom in projectileBounds.
     */
    private int[] projectileOffsets;
    private int actionFrame;
    private int score;
    private int[] roundTargets;
    private byte[] carryFrames;
    private byte[] handFrames;
    private int walkSpeed;
    private char facing;
    private byte[] patrolFrames;
    private byte[] swayFrames;
    private byte[] spinFrames;
    private final int[] splashOffset;
    private final int[] windOffset;
    private final int[] coinOffset;
    private int tickCounter;
    private int tickPeriod;
    /**
     * Y offset of the hand overlay, indexed by the player's frame number. It needs an entry for
     * every frame number the frame tables can produce (0 to 11).
     */
    private final int[] drawYOffsets;
    private boolean showHands;
    private char platformDirection;
    private boolean milestoneReached;

    /**
     * The level argument goes only to the superclass. The level field is read later from
     * MainCanvas.getDifficulty in initLevel.
     */
    public GameScene(String title, int level, boolean returnsToMainMenu) {
        super(title, 1, level, returnsToMainMenu);
        projectileSpeeds = new byte[]{0, 0, 1, 1, 2};
        flyFrames = new byte[]{0, 0, 1, 1, 1};
        fallFrames = new byte[]{6, 6, 6, 6, 7};
        projectileBounds = new int[4];
        projectileOffsets = new int[]{0, 10, 30, 30};
        roundTargets = new int[]{10, 15, 20};
        carryFrames = new byte[]{8, 8, 8, 6, 6, 6, 7, 7, 7, 8, 8, 8};
        handFrames = new byte[]{2, 2, 2, 0, 0, 0, 1, 1, 1, 2, 2, 2};
        patrolFrames = new byte[]{3, 3, 3, 4, 4, 4, 5, 5, 5};
        swayFrames = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
        spinFrames = new byte[]{11, 11, 11, 9, 9, 9, 10, 10, 10, 11, 11, 11};
        splashOffset = new int[]{12, 34};
        windOffset = new int[]{7, 32};
        coinOffset = new int[]{7, 147};
        drawYOffsets = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 13, -6, 5, 5};
        splashFrames = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        showSplash = false;
        labelOffsets = new byte[]{55, 45, 30};
        splashFrame = 0;
        tickCounter = 0;
        tickPeriod = 2;
        showHands = false;
        milestoneReached = false;
    }

    /**
     * Sets up a fresh round in this order: sounds, timer, state, sprites, then starting positions.
     * Positions come last because they read the sizes of the loaded sprites. setResult is called
     * with rising values 0, 20, 40, 60, 80 and 99 between the steps.
     */
    private void initLevel() {
        // load sounds; the last entry is the background music
        setResult(0);
        // Only the last entry is handed to setMusic, and every earlier entry goes to
        // loadSound.
        for (int i = 0; i < soundFiles.length; i++) {
            if (i == soundFiles.length - 1) {
                ((MainCanvas)canvas).setMusic(soundFiles[i]);
            } else {
                ((MainCanvas)canvas).loadSound(soundFiles[i]);
            }
        }
        // set level attributes
        // timer
        setResult(20);
        // level indexes levelTimes, hitPoints and roundTargets, each of length 3.
        level = MainCanvas.getDifficulty();
        startTimer(levelTimes[level]);
        // state
        setResult(40);
        // Starting in RETURN rather than READY makes the first ticks run movePlatform. resetRound
        // runs once the platform settles and READY is reached.
        state = STATE_RETURN;
        action = ACTION_SWAY;
        playerWon = false;
        playerLost = false;
        score = 0;
        animFlag = false;
        holding = false;
        powerCharge = 0;
        powerDirection = 1;
        powerMode = 'I';
        powerThreshold = 50;
        powerMax = 100;
        frameIndex = 0;
        sideSwayDir = 1;
        platformDir = 1;
        flipDirection = 1;
        bulletFrame = 0;
        actionFrame = 0;
        // Walking pace in pixels per tick: 2, 4 or 6 for level 0, 1 or 2.
        walkSpeed = (level + 1) * 2;
        facing = 'L';
        // load images
        setResult(60);
        playerSprite = Sprite.load("300.png", 3, 4);
        titleSprite = Sprite.load("310.png");
        platformSprite = Sprite.load("302.png", 4, 1);
        projectileSprite = Sprite.load("303.png", 1, 3);
        effectSprite = Sprite.load("301.png", 3, 3);
        backgroundSprite = Sprite.load("304.jpg");
        chainSprite = Sprite.load("305.png", 1, 1);
        flashSprite = Sprite.load("306.png", 1, 1);
        labelSprite = Sprite.load("309.png", 1, 3);
        digitSprite = Sprite.load("019.png", 13, 1);
        windSprite = Sprite.load("308.png", 3, 1);
        meterSprite = Sprite.load("307.png", 2, 1);
        setResult(80);
        // initial positions
        playerPos[0] = getWidth() / 2 - playerSprite.width / 2;
        playerPos[1] = getHeight() / 3;
        platformPos[0] = getWidth() / 2 - platformSprite.width / 2;
        platformPos[1] = getHeight() - platformSprite.height;
        projectilePos[1] = platformPos[1] - projectileSprite.height;
        // The flash sprite anchors the gauge. drawMeter places the chain, wind and meter sprites
        // relative to its position.
        flashSprite.setPosition(5, getHeight() * 3 / 4 - flashSprite.height);
        setResult(99);
    }

    /**
     * Takes the absolute value of a random int and reduces it modulo range.
     */
    private int randomInt(int range) {
        return Math.abs(MainCanvas.random.nextInt()) % range;
    }

    /**
     * randomInt(10) < 5 covers 0 to 4, five of the ten values.
     */
    private int randomSign() {
        if (randomInt(10) < 5) {
            return 1;
        }
        return -1;
    }

    private boolean isPlaying() {
        // run state 2: playing
        if (super.state == 2) {
            return true;
        }
        return false;
    }

    /**
     * Starts an action from frame 0. With listen true the request is dropped while holding is set,
     * that is, while the current action's frame cycle has not yet wrapped. This lets an animation
     * such as a catch play out before updateAction replaces it.
     */
    private void setAction(int action, boolean listen) {
        if (listen && holding) {
            return;
        }
        actionFrame = 0;
        this.action = action;
        holding = false;
    }

    /**
     * Steps actionFrame through 0 to frames-1. holding stays true until the step that wraps back
     * to 0. With 9 frames it is set on each step from 0→1 to 7→8 and clears only on 8→0. Does
     * nothing outside play state 2.
     */
    private void advanceFrame(int frames) {
        if (!isPlaying()) {
            return;
        }
        if (actionFrame < frames - 1) {
            actionFrame++;
            holding = true;
        } else {
            actionFrame = 0;
            holding = false;
        }
    }

    /**
     * Gated like setAction, but on animFlag, which advanceAnim, advanceBullet and movePlatform
     * set. Every change resets both frameIndex and bulletFrame, so the next animation starts at
     * its first frame.
     */
    private void setState(int state, boolean listen) {
        if (listen && animFlag) {
            return;
        }
        this.state = state;
        bulletFrame = 0;
        frameIndex = 0;
        animFlag = false;
    }

    /**
     * Steps the platform windup counter. advanceTurn leaves WINDUP when this counter reaches the
     * last index.
     */
    private void advanceAnim(int frames) {
        if (!isPlaying()) {
            return;
        }
        if (frameIndex < frames - 1) {
            frameIndex++;
            animFlag = true;
        } else {
            frameIndex = 0;
            animFlag = false;
        }
    }

    /**
     * Adds offset to every entry unless the first entry already equals check. resetRound passes
     * minus the first entry and 0, which rebases the table to start at 0 and does nothing when it
     * already does.
     */
    private void shiftSpeeds(int offset, int check) {
        if (projectileSpeeds[0] == check) {
            return;
        }
        for (int i = 0; i < projectileSpeeds.length; i++) {
            projectileSpeeds[i] += offset;
        }
    }

    /**
     * Steps bulletFrame the same way advanceAnim steps frameIndex, for the projectile and fall
     * animations. It shares animFlag, so a running bullet animation also blocks setState with
     * listen.
     */
    private void advanceBullet(int frames) {
        if (!isPlaying()) {
            return;
        }
        if (bulletFrame < frames - 1) {
            bulletFrame++;
            animFlag = true;
        } else {
            bulletFrame = 0;
            animFlag = false;
        }
    }

    /**
     * Player behaviour for one tick. PATROL walks and may switch to SWAY, and SWAY may switch to
     * PATROL. Once their animation has wrapped, CARRY and DROP fall back to PATROL, and JUMP and
     * LAND fall back to SWAY. CARRY and JUMP also turn on the hand overlay.
     */
    private void updateAction() {
        if (action == ACTION_PATROL) {
            randomAction(3, 2);
            movePlayerX();
        } else if (action == ACTION_CARRY) {
            showHands = true;
            setAction(ACTION_PATROL, true);
        } else if (action == ACTION_DROP) {
            setAction(ACTION_PATROL, true);   
        } else if (action == ACTION_SWAY) {
            randomAction(-3, 5);   
        } else if (action == ACTION_JUMP) {
            showHands = true;
            setAction(ACTION_SWAY, true); 
        } else if (action == ACTION_LAND) {
            setAction(ACTION_SWAY, true);
        }
    }

    /**
     * Changes the action by offset with a chance of threshold in 10, but never mid-cycle. PATROL
     * uses (3, 2), a 20% switch to SWAY. SWAY uses (-3, 5), a 50% switch back.
     */
    private void randomAction(int offset, int threshold) {
        if (!holding && randomInt(10) < threshold) {
            setAction(action + offset, true);
        }
    }

    /**
     * Turns before moving, keeping a margin of half the sprite width from each edge. Facing right
     * means the sprite is mirrored.
     */
    private void movePlayerX() {
        if (facing == 'R') {
            if (playerPos[0] + playerSprite.width + playerSprite.width / 2 >= getWidth()) {
                facing = 'L';
                playerSprite.setMirrored(false);
            }
        } else {
            if (playerPos[0] <= playerSprite.width / 2) {
                facing = 'R';
                playerSprite.setMirrored(true);
            }
        }
        if (facing == 'R') {
            playerPos[0] += walkSpeed;
        } else {
            playerPos[0] -= walkSpeed;
        }
    }

    /**
     * Bounces powerCharge between 0 and powerMax, with steps that grow with the charge. Rising, it
     * goes 0, 4, 8 … 20, 25 … 40, 48 … 80, 90, 100, and falling retraces the same values. The
     * -powerDirection terms put a boundary value in the upper band when rising and the lower band
     * when falling: 80 steps up by 10 but down by 8. This is why each endpoint is hit exactly for
     * the == tests.
     */
    private void updatePower() {
        if (powerMode == 'I') {
            if (powerCharge == powerMax) {
                powerDirection = -1;
                powerMode = 'D';
            }
        } else {
            if (powerCharge == 0) {
                powerDirection = 1;
                powerMode = 'I';
            }
        }
        if (powerCharge >= 80 - powerDirection) {
            powerCharge += 10 * powerDirection;
        } else if (powerCharge >= 40 - powerDirection) {
            powerCharge += 8 * powerDirection;
        } else if (powerCharge >= 20 - powerDirection) {
            powerCharge += 5 * powerDirection;
        } else if (powerCharge >= -powerDirection) {
            powerCharge += 4 * powerDirection;
        }
        // Scales the charge to 0–95 pixels of meter travel. With integer division, a charge of 50
        // gives 47.
        meterFill = 95 * powerCharge / powerMax;
    }

    /**
     * Moves the projectile up at constant speed; screen y decreases as it rises.
     */
    private void moveProjectile() {
        projectilePos[1] -= verticalSpeed;
    }

    /**
     * Gravity for the weak throw. Speed drops by 2 before each move, so from 10 the projectile
     * rises 8, 6, 4 and 2 pixels, pauses at 0, then falls.
     */
    private void accelerateFall() {
        verticalSpeed -= 2;
        projectilePos[1] -= verticalSpeed;
    }

    /**
     * Rebuilds the hit box from the player's current position each tick, because the player keeps
     * walking during flight.
     */
    private void updateProjectileBounds() {
        projectileBounds[0] = playerPos[0] + projectileOffsets[0];
        projectileBounds[1] = playerPos[1] + projectileOffsets[1];
        projectileBounds[2] = projectileBounds[0] + projectileOffsets[2];
        projectileBounds[3] = projectileBounds[1] + projectileOffsets[3];
    }

    /**
     * Vertical overlap with the box is required first. Facing left tests the box as stored. A
     * mirrored sprite tests the same box reflected to the sprite's right side: its right edge is
     * at playerX + width - offsetX and its left edge 30 pixels further left.
     */
    private boolean checkCollision() {
        if (projectilePos[1] + projectileSprite.height >= projectileBounds[1]
                && projectilePos[1] <= projectileBounds[3]) {
            if (facing == 'L'
                    && projectilePos[0] + projectileSprite.width >= projectileBounds[0]
                    && projectilePos[0] <= projectileBounds[2]) {
                return true;
            }
            if (playerSprite.mirrored
                    && projectilePos[0] + projectileSprite.width
                    >= playerPos[0] + playerSprite.width - projectileOffsets[0] - projectileOffsets[2]
                    && projectilePos[0] <= playerPos[0] + playerSprite.width - projectileOffsets[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the platform 10 pixels per tick until its drawn y reaches the screen height, then
     * raises it until it rests on the bottom edge again. It tests platformSprite.y, which
     * drawPlatform copies from platformPos at paint time. animFlag stays true throughout, so
     * setState(STATE_READY, true) succeeds only on the tick that finds the platform settled. Any
     * direction other than 'D' counts as rising, including the initial unset value.
     */
    private void movePlatform() {
        animFlag = true;
        if (platformDirection == 'D') {
            if (platformSprite.y >= getHeight()) {
                platformDirection = 'U';
                platformSprite.setFrame(0);
            }
        } else {
            if (platformSprite.y <= getHeight() - platformSprite.height) {
                platformDirection = 'D';
                animFlag = false;
                return;
            }
        }
        if (platformDirection == 'D') {
            platformPos[1] += 10;
        } else {
            platformPos[1] -= 10;
        }
    }

    /**
     * Prepares the next shot once READY is reached: the meter is empty and rising, the projectile
     * is back on top of the platform, and first frames are selected.
     */
    private void resetRound() {
        labelIndex = 0;
        platformDirection = 'D';
        powerCharge = 0;
        powerDirection = 1;
        powerMode = 'I';
        projectilePos[1] = platformPos[1] - projectileSprite.height;
        meterFill = 0;
        platformSprite.setFrame(0);
        projectileSprite.setFrame(0);
        shiftSpeeds(-projectileSpeeds[0], 0);
    }

    private void drawBackground(Graphics g) {
        backgroundSprite.setPosition(0, 0);
        backgroundSprite.draw(g);
    }

    /**
     * target 0 draws titleSprite centred under the player. target 1 draws the label by the
     * projectile. The label's y uses labelOffsets[labelIndex] plus half the current speed.
     * labelIndex is only ever set to 0, so the offset is 55.
     */
    private void drawLabel(Graphics g, final int target) {
        if (target == 0) {
            int x = playerSprite.x + playerSprite.width / 2 - titleSprite.width / 2;
            int y = getHeight() / 3 + playerSprite.height - 8;
            titleSprite.setPosition(x, y);
            titleSprite.draw(g);
        } else if (target == 1) {
            int x = projectileSprite.x + projectileSprite.width / 2 - labelSprite.width / 2;
            int y = projectileSprite.y + projectileSprite.height / 2
                    + labelOffsets[labelIndex] / 2 + verticalSpeed / 2;
            // Picks the label frame counting back from the end. With three frames, projectile
            // frame 0 gives label frame 2.
            labelSprite.setFrame(projectileSprite.frameCount() - (projectileSprite.frame + 1));
            labelSprite.setPosition(x, y);
            labelSprite.draw(g);
        }
    }

    /**
     * Chooses and advances the player frame for the current action, then draws the title, the
     * player and, once enabled, the hand overlay. Each paint steps actionFrame, so action
     * animations run at paint rate.
     */
    private void drawPlayer(Graphics g) {
        int x = playerPos[0];
        int y = playerPos[1];
        // Holds the frame number drawn, used to look up drawYOffsets. It shadows the frameIndex
        // field.
        int frameIndex = 0;
        if (action == ACTION_PATROL) {
            advanceFrame(patrolFrames.length);
            playerSprite.setFrame(patrolFrames[actionFrame]);
            frameIndex = patrolFrames[actionFrame];
        } else if (action == ACTION_SWAY) {
            advanceFrame(swayFrames.length);
            playerSprite.setFrame(swayFrames[actionFrame]);
            frameIndex = swayFrames[actionFrame];
        } else if (action == ACTION_CARRY || action == ACTION_JUMP) {
            advanceFrame(carryFrames.length);
            playerSprite.setFrame(carryFrames[actionFrame]);
            frameIndex = carryFrames[actionFrame];
        } else if (action == ACTION_DROP || action == ACTION_LAND) {
            // The frame is tested before advancing, so the 15-pixel lift runs one step behind.
            // Frame 9 sits at steps 3 to 5, and the lifted paints show steps 4 to 6.
            if (spinFrames[actionFrame] == 9) {
                y -= 15;
            }
            advanceFrame(spinFrames.length);
            playerSprite.setFrame(spinFrames[actionFrame]);
            frameIndex = spinFrames[actionFrame];
        } else if (action == ACTION_SPIN) {
            if (spinFrames[actionFrame] == 9) {
                y -= 15;
            }
            advanceFrame(spinFrames.length);
            playerSprite.setFrame(spinFrames[actionFrame]);
            frameIndex = spinFrames[actionFrame];
        } else if (action == ACTION_FREEZE) {
            // FREEZE leaves the sprite on whatever frame it last had and uses entry 8 of
            // drawYOffsets for the overlay.
            frameIndex = 8;
        }
        playerSprite.setPosition(x, y);
        drawLabel(g, 0);
        playerSprite.draw(g);
        if (showHands) {
            effectSprite.setFrame(3);
            effectSprite.setPosition(playerSprite.x
                    + (playerSprite.mirrored ? 6 : 0), y + drawYOffsets[frameIndex]);
            effectSprite.draw(g);
        }
    }

    /**
     * Draws the power gauge. While swinging above powerThreshold, it vibrates once per crossing
     * and shakes the frame 3 pixels left and back on alternate paints. Dropping to the threshold
     * or below re-arms the vibration.
     */
    private void drawMeter(Graphics g) {
        if (isPlaying() && state == STATE_SWING) {
            if (powerCharge > powerThreshold) {
                if (!milestoneReached) {
                    vibrate(750);
                    milestoneReached = true;
                }
                flipDirection *= -1;
                flashSprite.setPosition(flashSprite.x + 3 * flipDirection, flashSprite.y);
            } else {
                milestoneReached = false;
            }
        }
        flashSprite.draw(g);
        if (state >= STATE_SWING) {
            // Stacks one chain segment per chain height of fill, plus one. With a 10-pixel
            // segment, fill 47 draws 5 segments (i = 0 to 4).
            for (int i = 0; i <= meterFill / chainSprite.height; i++) {
                chainSprite.setPosition(flashSprite.x + splashOffset[0],
                        flashSprite.y + splashOffset[1] + i * chainSprite.height);
                chainSprite.draw(g);
            }
        }
        // The wind and meter sprites advance on every third paint, since the counter must exceed
        // tickPeriod 2. An empty meter is held on frame 1.
        tickCounter++;
        if (tickCounter > tickPeriod) {
            tickCounter = 0;
            if (meterFill > 0) {
                meterSprite.nextFrame();
            } else {
                meterSprite.setFrame(1);
            }
            windSprite.nextFrame();
        }
        windSprite.setPosition(flashSprite.x + coinOffset[0], flashSprite.y + coinOffset[1]);
        windSprite.draw(g);
        // The meter sprite slides down by meterFill pixels, up to 95.
        meterSprite.setPosition(flashSprite.x + windOffset[0],
                flashSprite.y + windOffset[1] + meterFill);
        meterSprite.draw(g);
    }

    /**
     * Draws the rising projectile only in FLIGHT. Once y is 90 or less, it stops drawing and
     * raises showSplash. drawSplash shows the splash from the next paint, because it runs earlier
     * in paintGame.
     */
    private void drawProjectile(Graphics g) {
        if (state != STATE_FLIGHT) {
            return;
        }
        if (projectilePos[1] > 90) {
            advanceBullet(projectileSpeeds.length);
            projectileSprite.setFrame(projectileSpeeds[bulletFrame]);
            projectileSprite.setPosition(projectilePos[0], projectilePos[1]);
            // The label is hidden once the projectile is in the top eighth of the screen.
            if (projectilePos[1] > getHeight() / 8) {
                drawLabel(g, 1);
            }
            projectileSprite.draw(g);
        } else {
            showSplash = true;
        }
    }

    /**
     * Draws the weak throw in FALL. It shows the projectile frames while verticalSpeed is
     * positive, then the fall effect at effectX once the projectile stops rising.
     */
    private void drawFlight(Graphics g) {
        if (state != STATE_FALL) {
            return;
        }
        drawLabel(g, 1);
        if (verticalSpeed > 0) {
            advanceBullet(flyFrames.length);
            projectileSprite.setFrame(flyFrames[bulletFrame]);
            projectileSprite.setPosition(projectilePos[0], projectilePos[1]);
            projectileSprite.draw(g);
        } else {
            advanceBullet(fallFrames.length);
            effectSprite.setFrame(fallFrames[bulletFrame]);
            effectSprite.setPosition(effectX, projectilePos[1]);
            effectSprite.draw(g);
        }
    }

    /**
     * Outside WINDUP the platform is simply drawn at platformPos. During WINDUP it steps
     * frameIndex through platformFrames and, on frame 1, jitters 5 pixels left or right
     * alternately. The jitter changes only the drawn x, not platformPos.
     */
    private void drawPlatform(Graphics g) {
        int x = platformPos[0];
        int y = platformPos[1];
        if (state == STATE_WINDUP) {
            advanceAnim(platformFrames.length);
            platformSprite.setFrame(platformFrames[frameIndex]);
            if (isPlaying() && platformSprite.frame == 1) {
                sideSwayDir *= -1;
                x += 5 * sideSwayDir;
            }
        }
        platformSprite.setPosition(x, y);
        platformSprite.draw(g);
    }

    /**
     * Shows score and target as two two-digit numbers in a box. For score ≥ 0, (score + 10) / 10 -
     * 1 equals score / 10. For example, score 14 at level 1 draws 1, 4, frame 12, 1, 5. Each digit
     * starts three fifths of a digit width after the previous one, so they overlap.
     */
    private void drawScore(Graphics g) {
        final int y = 5;
        final int height = 20;
        final int width = 40;
        final int x = 2;
        g.setColor(0xFF552222);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.drawRect(x, y, width, height);
        digitSprite.setFrame((score + 10) / 10 - 1);
        digitSprite.setPosition(x, y + 5);
        digitSprite.draw(g);
        digitSprite.setFrame(score % 10);
        digitSprite.setPosition(digitSprite.x + digitSprite.width * 3 / 5, y + 5);
        digitSprite.draw(g);
        digitSprite.setFrame(12);
        digitSprite.setPosition(digitSprite.x + digitSprite.width * 3 / 5, y + 5);
        digitSprite.draw(g);
        digitSprite.setFrame(roundTargets[level] / 10);
        digitSprite.setPosition(digitSprite.x + digitSprite.width * 3 / 5, y + 5);
        digitSprite.draw(g);
        digitSprite.setFrame(roundTargets[level] % 10);
        digitSprite.setPosition(digitSprite.x + digitSprite.width * 3 / 5, y + 5);
        digitSprite.draw(g);
    }

    /**
     * Draws the hand overlay during CARRY and JUMP. It uses the same actionFrame as the player, so
     * the two stay in step. For a mirrored sprite it is anchored to the right edge.
     */
    private void drawHands(Graphics g) {
        if (action == ACTION_CARRY || action == ACTION_JUMP) {
            effectSprite.setMirrored(playerSprite.mirrored);
            effectSprite.setFrame(handFrames[actionFrame]);
            if (playerSprite.mirrored) {
                effectSprite.setPosition(playerPos[0] + playerSprite.width - effectSprite.width, playerPos[1] + 10);
            } else {
                effectSprite.setPosition(playerPos[0], playerPos[1] + 10);
            }
            effectSprite.draw(g);
        }
    }

    /**
     * Shows frame 3 at y 90 for splashFrames.length (11) paints, then clears the flag and rewinds.
     */
    private void drawSplash(Graphics g) {
        if (showSplash) {
            effectSprite.setFrame(splashFrames[splashFrame]);
            effectSprite.setPosition(effectX, 90);
            effectSprite.draw(g);
            if (splashFrame < splashFrames.length - 1) {
                splashFrame++;
            } else {
                splashFrame = 0;
                showSplash = false;
            }
        }
    }

    /**
     * Applies the move only if the whole platform stays on screen. Each accepted move flips
     * platformDir and shifts y by it, so the platform bobs 1 pixel up, then back down.
     */
    private void shiftPlatform(int offset) {
        if (platformPos[0] + offset >= 0
                && platformPos[0] + platformSprite.width + offset <= getWidth()) {
            platformPos[0] += offset;
            platformDir *= -1;
            platformPos[1] += platformDir;
        }
    }

    /**
     * Polled key states, acted on only in play state 2. In READY, indices 14 and 15 slide the
     * platform 8 pixels. Index 16 starts the meter unless the player is in a catch or drop action.
     */
    public final void handleKeys(boolean[] keys) {
        // scene based keys
        if (super.state == 2) {
            if (state == STATE_READY) {
                // 14: left, 15: right
                if (keys[14]) {
                    shiftPlatform(-8);
                }
                if (keys[15]) {
                    shiftPlatform(8);
                }
            }
            if (state == STATE_READY
                    && keys[16]
                    && !(action == ACTION_CARRY
                    || action == ACTION_JUMP
                    || action == ACTION_DROP
                    || action == ACTION_LAND)) {
                setState(STATE_AIM, false);
            }
        }
    }

    /**
     * Releasing key code -5 in play state 2 or 16 throws from READY, AIM or SWING, unless the
     * player is catching or dropping. A release before SWING throws with the charge still at 0,
     * which gives the weak throw.
     */
    public final void handleRelease(int key, long code) {
        // system based keys
        if (super.state != 2 && super.state != 16) {
            return;
        }
        // -5: fire key code
        if (key == -5) {
            if (action != ACTION_CARRY && action != ACTION_JUMP
                    && action != ACTION_DROP && action != ACTION_LAND
                    && state < STATE_THROW) {
                setState(STATE_THROW, false);
            }
        }
    }

    public final void load() {
        super.load();
        initLevel();
    }

    /**
     * Releases every sprite and drops the frame tables and position arrays.
     */
    public final void unload() {
        super.unload();
        effectSprite.release();
        effectSprite = null;
        digitSprite.release();
        digitSprite = null;
        windSprite.release();
        windSprite = null;
        meterSprite.release();
        meterSprite = null;
        projectileSprite.release();
        projectileSprite = null;
        labelSprite.release();
        labelSprite = null;
        platformSprite.release();
        platformSprite = null;
        playerSprite.release();
        playerSprite = null;
        titleSprite.release();
        titleSprite = null;
        backgroundSprite.release();
        backgroundSprite = null;
        chainSprite.release();
        chainSprite = null;
        flashSprite.release();
        flashSprite = null;
        platformFrames = null;
        labelOffsets = null;
        projectileSpeeds = null;
        projectileBounds = null;
        projectileOffsets = null;
        roundTargets = null;
        carryFrames = null;
        patrolFrames = null;
        swayFrames = null;
        spinFrames = null;
        System.gc();
        projectilePos = null;
        platformPos = null;
        playerPos = null;
        splashFrames = null;
        flyFrames = null;
        fallFrames = null;
        handFrames = null;
    }

    public final void enterPause() {
        super.enterPause();
    }

    public final void onShow() {
        super.onShow();
    }

    /**
     * A loss outranks a win, and 0 means the round is still undecided.
     */
    public final int getOutcome() {
        if (playerLost) {
            return -1;
        } else if (playerWon) {
            return 1;
        } else {
            return 0;
        }
    }


    /**
     * One game tick. The end checks run first, even when not playing. LEVEL_CLEAR waits for the
     * player's current animation to finish, then freezes it and reports the win. The timer check
     * runs every tick and forces GAME_OVER whenever getElapsedMillis returns 0.
     */
    public final void advanceTurn() {
        if (state == STATE_LEVEL_CLEAR) {
            setAction(ACTION_FREEZE, true);
            if (action == ACTION_FREEZE) {
                playerWon = true;
            }
        } else if (state == STATE_GAME_OVER) {
            playerLost = true;
        }
        if (timer.getElapsedMillis() == 0) {
            setState(STATE_GAME_OVER, false);
        }
        if (!isPlaying()) {
            return;
        }
        updateAction();
        if (state == STATE_READY) {
            // waiting for input
        } else if (state == STATE_AIM) {
            // AIM lasts one tick before the meter starts.
            setState(STATE_SWING, false);
        } else if (state == STATE_SWING) {
            updatePower();
        } else if (state == STATE_THROW) {
            // Centres the projectile and the effect on the platform at launch. Both x positions
            // then stay fixed for the whole shot.
            projectilePos[0] = platformPos[0] + platformSprite.width / 2
                    - projectileSprite.width / 2;
            effectX = platformPos[0] + platformSprite.width / 2
                    - effectSprite.width / 2;
            // A charge above 50 gives half the charge plus or minus up to 5; for example, 72 gives
            // 31 to 41. Because the charge is then at least 51, the speed is at least 20. A speed
            // of 10 therefore comes only from the weak branch, and WINDUP uses it to choose FALL.
            if (powerCharge > powerThreshold) {
                verticalSpeed = powerCharge / 2 + randomInt(6) * randomSign();
            } else {
                verticalSpeed = 10;
            }
            setState(STATE_WINDUP, false);
        } else if (state == STATE_WINDUP) {
            // Waits for the windup animation's last frame, index 8, which drawPlatform reaches by
            // painting.
            if (frameIndex == platformFrames.length - 1) {
                if (verticalSpeed != 10) {
                    setState(STATE_FLIGHT, false);
                } else {
                    setState(STATE_FALL, false);
                }
            }
        } else if (state == STATE_FLIGHT) {
            moveProjectile();
            updateProjectileBounds();
            // Both checks run in the same tick. If the hit box and the top limit are met together,
            // the later MISS replaces HIT. With labelOffsets[0] = 55, MISS comes once y + height/2
            // + 27 < 30.
            if (checkCollision()) {
                setState(STATE_HIT, false);
            }
            if (projectilePos[1] + projectileSprite.height / 2
                    + labelOffsets[labelIndex] / 2 < 30) {
                setState(STATE_MISS, false);
            }
        } else if (state == STATE_FALL) {
            // With listen true, MISS waits for the running fall animation to wrap animFlag back to
            // false.
            accelerateFall();
            if (verticalSpeed < 0) {
                setState(STATE_MISS, true);
            }
        } else if (state == STATE_MISS) {
            ((MainCanvas)canvas).playSound(soundFiles[1], 1);
            // Adds 2 to the action: PATROL becomes DROP and SWAY becomes LAND.
            setAction(action + 2, false);
            setState(STATE_RETURN, false);
        } else if (state == STATE_HIT) {
            ((MainCanvas)canvas).playSound(soundFiles[0], 1);
            addScore(hitPoints[level]);
            // A hit turns PATROL into CARRY and SWAY into JUMP. score counts hits here, while
            // addScore separately receives hitPoints.
            setAction(action + 1, false);
            setState(STATE_RETURN, false);
            score++;
            // Reaching the level target overrides the RETURN set just above, so no further round
            // starts.
            if (score == roundTargets[level]) {
                setState(STATE_LEVEL_CLEAR, false);
            }
        } else if (state == STATE_RETURN) {
            // movePlatform holds animFlag until the platform is back at rest, so READY and
            // resetRound happen only then.
            movePlatform();
            setState(STATE_READY, true);
            if (state == STATE_READY) {
                resetRound();
            }
        }
    }

    /**
     * Draw order sets layering: later calls paint over earlier ones, so the platform covers the
     * projectile, and the score box and gauge sit on top. Many draw calls also advance animation
     * counters, so skipping one would stall the state machine that waits on them.
     */
    public final void paintGame(Graphics g) {
        // paint background
        drawBackground(g);
        // paint game
        drawSplash(g);
        drawPlayer(g);
        drawProjectile(g);
        drawHands(g);
        drawFlight(g);
        drawPlatform(g);
        // paint forground
        drawScore(g);
        drawMeter(g);
    }
}
