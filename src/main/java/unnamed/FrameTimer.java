package unnamed;

/**
 * Counts calls to getFps and getRate over windows of at least one second. Times come from
 * GameContext.platform.currentTimeMillis() and are treated as milliseconds.
 */
public final class FrameTimer {

    public long windowStart;      // Window start time
    public int fps;              // Current frames per second
    public long lastTick;
    public long startTime;        // Total start time
    public int frames;           // Frame counter
    /**
     * While true, getFps and getRate return their last value and count nothing.
     */
    private boolean paused;      // true = return cached value

    // Rate tracking
    public long rateWindowStart;      // Window start time
    public int rate;
    public int rateFrames;          // Frame counter
    public int delta;
    public long rateLastTick;


    /**
     * Counts one frame per call. Once 1000 ms or more have passed, it divides the count by the
     * whole seconds elapsed. Example: 50 frames over 2500 ms gives 50 / 2 = 25, and the window
     * restarts at now - 500.
     */
    public final int getFps() {
        if (paused) {
            return fps;
        }
        long now = GameContext.platform.currentTimeMillis();

        long elapsed = now - windowStart;
        lastTick = now;

        ++frames;
        if (elapsed >= 1000L) {
            int seconds = (int) (elapsed / 1000L);
            // The sub-second remainder stays in the next window, so window boundaries stay on
            // whole seconds.
            windowStart = now - elapsed % 1000L;

            fps = frames / seconds;
            frames = 0;
        }
        return fps;
    }

    /**
     * Works the same way as getFps but with its own window and counter. It also stores in delta
     * the time since the previous call.
     */
    public final int getRate() {
        if (paused) {
            return rate;
        }

        long now = GameContext.platform.currentTimeMillis();

        long elapsed = now - rateWindowStart;
        // rateLastTick is not reset by resume(), so the first delta after resume() counts from the last
        // getRate call.
        this.delta = (int) (now - rateLastTick);
        rateLastTick = now;

        ++rateFrames;
        if (elapsed >= 1000L) {
            int seconds = (int) (elapsed / 1000L);
            rateWindowStart = now - elapsed % 1000L;
            rate = rateFrames / seconds;
            rateFrames = 0;
        }
        return rate;
    }

    /**
     * Moves both windows to now. After this, the getters return cached values until resume() is
     * called.
     */
    public final void pause() {

        long now = GameContext.platform.currentTimeMillis();

        startTime = now;
        rateWindowStart = now;
        windowStart = now;
        paused = true;
    }

    /**
     * Moves both windows to now and turns counting back on. Frames already counted stay in the
     * counters.
     */
    public final void resume() {

        long now = GameContext.platform.currentTimeMillis();

        startTime = now;
        rateWindowStart = now;
        windowStart = now;
        paused = false;
    }
}
