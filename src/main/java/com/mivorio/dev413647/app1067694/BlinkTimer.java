package com.mivorio.dev413647.app1067694;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every BLINK_INTERVAL_MILLIS, from start() until stop().
 */
public final class BlinkTimer {

    static final long BLINK_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running timer restarts it, so only one chain of ticks is ever posted.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
