package com.cloud.opa.push;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Runs a task on the looper's thread, throttled to a minimum interval.
 * A newly submitted task replaces the one still pending.
 */
public class ThrottledRunner {

    private Handler handler;
    private Runnable pendingTask;
    private long lastRunTime;
    private long intervalMs;

    /**
     * @param allowInterval Minimum callback triggering interval; values below 20 are raised to 20.
     * */
    public ThrottledRunner(@NonNull Looper looper, long allowInterval) {
        handler =  new Handler(looper);
        intervalMs = allowInterval < 20 ? 20 : allowInterval;
        lastRunTime = 0;
    }

    /**
     * Only the latest task survives, since a pending one is removed before the new one is posted.
     */
    public void runThrottled(final java.lang.Runnable task) {
        // cancel the ongoing task
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }

        pendingTask = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Stamped after the task finishes, so the interval is measured from completion.
                lastRunTime = System.currentTimeMillis();
            }
        };

        // calc the time of this run
        long now = System.currentTimeMillis();
        if (now - lastRunTime >= intervalMs) {
            handler.post(pendingTask);
            lastRunTime = now;
        } else if (now < lastRunTime) {
            // system time in the past
            handler.postDelayed(pendingTask, intervalMs);
        } else {
            // Waits for the rest of the interval; e.g. interval 100, last run at 1000, now 1030
            // gives a 70 ms delay.
            handler.postDelayed(pendingTask, intervalMs - now + lastRunTime);
        }
    }
}
