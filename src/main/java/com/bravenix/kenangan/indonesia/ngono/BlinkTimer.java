/*
 * Repeats a task on the main thread every 500 ms between start and stop. The tick runs the task
 * and then posts itself again. start clears any pending tick first, so ticks never double up.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, to blink a view.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        stop();
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
