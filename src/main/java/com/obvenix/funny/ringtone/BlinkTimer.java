package com.obvenix.funny.ringtone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second until stopped, e.g. to blink the time while
 * playback is paused.
 */
final class BlinkTimer {
    /**
     * Each tick fires half a second after the previous task run ends, so slow tasks stretch the
     * period.
     */
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting itself keeps the chain going; stop() removes the one pending post, which
            // ends it.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a running timer keeps its pace. */
    void start() {
        // Removing first leaves a single pending tick, so repeated starts never run two chains.
        // The first tick comes after 500 ms, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
