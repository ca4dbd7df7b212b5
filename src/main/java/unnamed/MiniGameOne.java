package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stage 1: a marker sweeps to and fro across a bar. Fire while its centre is inside the target
 * zone scores a hit, fire outside it costs a life.
 */
public final class MiniGameOne extends GameScreen2 {

    /**
     * These three arrays are indexed by difficulty, so it must be 0 to 2.
     */
    private final int[] levelTimes = {60000, 50000, 40000};
    private final int[] hitTargets = {5, 8, 10};
    private final int[] sweepSpeeds = {4, 6, 8};
    private final int hitPoints = 10;
    private final String musicFile = "100.mid";
    private int level;
    private Sprite backgroundSprite;
    private Sprite barSprite;
    private Sprite zoneSprite;
    private Sprite markerSprite;
    // the marker's centre, from barX to barX + barSprite.width
    private int markerCenter;
    private int markerDir;
    private int barX;
    private int barY;
    private int hits;
    private int hitTarget;
    private int speed;
    private boolean lifePending;
    // 0 play on, 1 won, -1 lost; kept once set
    private int outcome;

    public MiniGameOne(String title, int level, boolean returnsToMainMenu) {
        super(title, 1, level, returnsToMainMenu);
        hits = 0;
        markerDir = 1;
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
        hitTarget = hitTargets[level];
        speed = sweepSpeeds[level];
        setLives(3);
        // load images
        setResult(40);
        backgroundSprite = Sprite.load("100.png");
        barSprite = Sprite.load("101.png");
        zoneSprite = Sprite.load("102.png");
        markerSprite = Sprite.load("103.png");
        // initial positions: the bar sits mid screen, the marker starts at its left end
        setResult(60);
        backgroundSprite.setPosition(0, 0);
        // The bar is centred: a screen 176 wide with a bar 120 wide gives barX 28.
        barX = (getWidth() - barSprite.width) / 2;
        barY = (getHeight() - barSprite.height) / 2;
        barSprite.setPosition(barX, barY);
        markerCenter = barX;
        placeMarker();
        placeZone();
        setResult(99);
    }

    public final void unload() {
        super.unload();
        backgroundSprite.release();
        backgroundSprite = null;
        barSprite.release();
        barSprite = null;
        zoneSprite.release();
        zoneSprite = null;
        markerSprite.release();
        markerSprite = null;
    }

    /**
     * Bits are shifted rather than Math.abs used, so the value is never negative.
     */
    private int randomInt(int range) {
        // >>> 1 clears the sign bit, so the result is 0 to range - 1; range must be positive.
        return (MainCanvas.random.nextInt() >>> 1) % range;
    }

    private void placeMarker() {
        markerSprite.setPosition(markerCenter - markerSprite.width / 2,
                barY + (barSprite.height - markerSprite.height) / 2);
    }

    /**
     * The zone is put in the half of the bar the marker is not in, so a hit is never followed by
     * a free second hit.
     */
    private void placeZone() {
        int half = barSprite.width / 2;
        // The zone must be no wider than half the bar. A half of 60 and a zone of 20 give offsets
        // 0 to 40.
        int x = barX + randomInt(half - zoneSprite.width + 1);
        // A marker in the left half puts the zone in the right half.
        if (markerCenter < barX + half) {
            x += half;
        }
        zoneSprite.setPosition(x, barY);
    }

    private boolean markerInZone() {
        // Half open: a centre exactly on the zone's right edge is outside it.
        return markerCenter >= zoneSprite.x && markerCenter < zoneSprite.x + zoneSprite.width;
    }

    private boolean isPlaying() {
        // run state 2: playing
        return super.state == 2;
    }

    public final void advanceTurn() {
        // When the timer runs out the game is lost, whatever else is going on.
        if (timer != null && timer.getElapsedMillis() == 0) {
            outcome = -1;
        }
        if (!isPlaying() || outcome != 0) {
            return;
        }
        // sweep, turning round at either end of the bar
        markerCenter += speed * markerDir;
        // The marker is clamped to the bar's end, so a speed of 8 never carries it past either
        // end.
        if (markerCenter >= barX + barSprite.width) {
            markerCenter = barX + barSprite.width;
            markerDir = -1;
        } else if (markerCenter <= barX) {
            markerCenter = barX;
            markerDir = 1;
        }
        placeMarker();
    }

    public final void handleKey(int key, long time) {
        super.handleKey(key, time);
        // Presses count only in play, and not while a lost life waits to be taken.
        if (!isPlaying() || outcome != 0 || lifePending || hits >= hitTarget) {
            return;
        }
        // -5: fire key code
        if (key == -5) {
            if (markerInZone()) {
                addScore(hitPoints);
                hits++;
                // No new zone after the final hit; the last one stays where it was.
                if (hits < hitTarget) {
                    placeZone();
                }
            } else {
                vibrate(500);
                // The life is taken only when getOutcome hands out -2.
                lifePending = true;
            }
        }
    }

    public final int getOutcome() {
        if (outcome != 0) {
            return outcome;
        }
        // A loss is checked before a pending life and before a win, so running out of time on the
        // last hit still loses.
        if (lives <= 0 || (timer != null && timer.getElapsedMillis() == 0)) {
            outcome = -1;
            return outcome;
        }
        // -2 is given once per lost life; GameScreen2 takes the life itself.
        if (lifePending) {
            lifePending = false;
            return -2;
        }
        if (hits >= hitTarget) {
            outcome = 1;
            return outcome;
        }
        return 0;
    }

    public final void paintGame(Graphics g) {
        // paint background
        backgroundSprite.draw(g);
        // paint game
        barSprite.draw(g);
        zoneSprite.draw(g);
        markerSprite.draw(g);
        // paint hits over target below the bar
        MainCanvas.getRenderer().drawText(g, hits + "/" + hitTarget,
                new int[] {barX, barY + barSprite.height + 10});
    }
}
