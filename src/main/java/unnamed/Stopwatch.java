package unnamed;

public final class Stopwatch {
    // 1 counts up, 2 counts down to zero
    private final int kind;
    private long elapsedMillis;
    private long lastMark;
    /**
     * Starts as running. While running, elapsedMillis is returned unchanged, and time is only
     * added or subtracted while paused.
     */
    private Boolean running = new Boolean(true);

    /**
     * Counts down from millis; the value never goes below zero.
     */
    public static final Stopwatch countdown(long millis) {
        Stopwatch timer = new Stopwatch(2);
        timer.elapsedMillis = millis;
        return timer;
    }

    private Stopwatch(int kind) {
        this.kind = kind;
    }

    public final synchronized void pause() {
        running = new Boolean(false);
        lastMark = System.currentTimeMillis();
    }
    
    public final synchronized void pauseSync() {
        // Every method locks the watch itself, so the Boolean may be replaced here.
        synchronized (running) {
            running = new Boolean(false); 
        }
        lastMark = System.currentTimeMillis();
    }

    public final synchronized void resume() {
        // Adds the time passed since the last mark before the running value is set.
        elapsedMillis = getElapsedMillis();
        synchronized (running) {
            running = new Boolean(true); 
        }
    }

    public final synchronized long getElapsedMillis() {
        synchronized (running) {
            if (running.booleanValue()) {
                return elapsedMillis;
            }
        }
        long now = System.currentTimeMillis();
        switch (kind) {
            case 1:
                elapsedMillis += now - lastMark;
                break;
            case 2:
                // Clamped so a long gap leaves 0 rather than a negative remainder.
                elapsedMillis = Math.max(0L, elapsedMillis - (now - lastMark));
                break;
            default:
                break;
        }
        lastMark = now;
        return elapsedMillis;
    }
}
