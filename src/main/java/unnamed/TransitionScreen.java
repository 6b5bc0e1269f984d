/*
 * Shows a loading transition while a background thread drives a target screen. start records the
 * screen and resets progress, and if no thread is running it starts one. That thread calls
 * tickPhase on the screen and requests a repaint every 50 ms. Each render moves the displayed
 * percentage toward the static targetPercent, which start sets to 20 and finish raises to 100.
 * Once finish has been called and the display reaches 100, rendering ends the thread loop, hides
 * this container, calls refreshOverlay on the screen and sets the state that isDone reports.
 */
package unnamed;

public class TransitionScreen extends Container implements Runnable {
    public void prepare() {
        
    }

    public final void start(Updatable screen) {
        this.screen = screen;
        this.startTime = GameContext.platform.currentTimeMillis();
        this.progress = 0;
        targetPercent = 20;
        // endTime becomes 3000 here, so the measuring branch in finish runs only when finish comes
        // without an earlier start.
        this.endTime = 3000L;
        this.loadState = 1;
        this.setState(4);
        // A call to start while a transition is still running starts no second thread. The
        // existing loop picks up the new screen because it reads the field on every pass.
        if (!this.running) {
            GameContext.cache.add(this);
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void finish() {
        this.loadState = 2;
        targetPercent = 100;
        if (this.endTime == -1L) {
            this.endTime = GameContext.platform.currentTimeMillis() - this.startTime;
        }
    }

    public void preRender(GraphicsWrapper graphics) {
        
    }

    public final void renderChildren(GraphicsWrapper graphics) {
        this.preRender(graphics);
        super.renderChildren(graphics);
        // progress is kept in hundredths of a percent; each frame moves toward the target by 20..200
        int step = targetPercent * 100 - this.progress;
        // Example with targetPercent 20: the target is 2000, so from 0 the step is 2000*10/200 = 100;
        // at 1900 it would be 5 and is raised to 20.
        step = (step * 10) / 200;
        // Once targetPercent is 100, the step is fixed at 200, which is 2 percent per frame. Going
        // from 2000 to 10000 then takes 40 frames.
        if (step <= 200 && targetPercent != 100) {
            if (step < 20) {
                step = 20;
            }
        } else {
            step = 200;
        }

        this.progress += step;
        // Clamped so percent never passes targetPercent.
        if (this.progress > targetPercent * 100) {
            this.progress = targetPercent * 100;
        }

        int percent = this.progress / 100;
        this.drawProgress(graphics, percent);
        // Completion needs targetPercent raised to 100, which finish does.
        if (this.loadState == 2 && percent == 100) {
            // This runs on the render thread. Clearing running ends the loop in run after its
            // current sleep.
            GameContext.cache.add(null);
            this.running = false;
            this.visible = false;
            this.screen.refreshOverlay();
            this.screen = null;
            this.loadState = 4;
        }

    }

    public void drawProgress(GraphicsWrapper graphics, int percent) {
        
    }

    public final boolean isDone() {
        return this.loadState == 4;
    }

    public TransitionScreen() {
        this.loadState = 0;
        this.endTime = -1L;
        this.progress = 0;
    }

    public void run() {
        while(this.running) {
            // The render thread clears screen when the transition completes.
            Updatable target = this.screen;
            // Reading the field into a local once means a null written by the render thread in the
            // middle of a pass is not dereferenced.
            if (target != null) {
                target.tickPhase();
            }
            ScreenManager.instance.repaintCanvas();
            try {
                // A 50 ms sleep gives roughly 20 ticks and repaint requests per second.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public final void onPause() {
        ScreenManager.instance.repaintCanvas();
    }

    public void reset() {
        super.reset();
    }

    private long startTime;
    private Thread thread;
    private int loadState;
    private volatile boolean running;
    private long endTime;
    private Updatable screen;
    public static int targetPercent = 20;
    private int progress;
}
