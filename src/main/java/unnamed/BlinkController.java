/*
 * A self-reposting runnable on a main-looper handler drives the steps, and the running flag keeps
 * start from queueing it twice.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's blink step on the main thread at a steady pace, from start() until stop().
 */
public final class BlinkController {

    /** Time between two blink steps, in ms. */
    public static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    /**
     * Runs the step, then posts itself again, so steps continue every INTERVAL ms until stop
     * removes the pending post.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    /**
     * Runs the step every INTERVAL ms, the first one INTERVAL ms from now. Starting it while it
     * runs changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    /**
     * Runs no further step until the next start().
     */
    public void stop() {
        // Removing the callback drops the queued tick. Called on the main thread, where ticks run,
        // this means no step runs after stop returns.
        running = false;
        handler.removeCallbacks(tick);
    }
}
