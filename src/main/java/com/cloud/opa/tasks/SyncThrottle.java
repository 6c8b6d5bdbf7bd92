/*
 * Flushes pending tasks at most once per 20 seconds; the first call always flushes because the
 * last time starts at 0. Example: calls at t and t+15 s flush once, and t+21 s flushes again.
 */
package com.cloud.opa.tasks;

import com.cloud.basic.task.TaskManager;

import java.util.concurrent.TimeUnit;

/**
 * 节流同步任务的执行
 */
public class SyncThrottle {
    private static final long syncIntervalMillis = TimeUnit.SECONDS.toMillis(20);
    private static long lastSyncTime = 0;
    public static void syncIfDue() {
        long now = System.currentTimeMillis();
        // Math.abs makes a clock jump of over 20 seconds backward count as due too.
        long diff = Math.abs(now - lastSyncTime);
        if (diff > syncIntervalMillis){
            lastSyncTime = now;
            TaskManager.getInstance().flushPending();
        }
    }
}
