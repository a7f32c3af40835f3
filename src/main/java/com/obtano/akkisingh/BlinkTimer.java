/*
 * Calls a given task every 500 ms on the main looper until stopped. The first call comes 500 ms
 * after start, not at once.
 */
package com.obtano.akkisingh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second until stopped, for text that blinks.
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting itself after the task keeps the cycle going, and stop removes whichever
            // post is pending.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Clearing first means that calling start twice still leaves a single cycle running.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
