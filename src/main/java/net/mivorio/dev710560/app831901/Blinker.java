package net.mivorio.dev710560.app831901;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every half second, from start() until stop().
 * A second start() while running does not start a second loop.
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;
    private boolean running;

    public Blinker(final Runnable task) {
        loop = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposted after the task ends, so a slow task pushes back the next run.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes at once, not after half a second.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Drops the pending run, so no further tick comes.
        handler.removeCallbacks(loop);
    }
}
