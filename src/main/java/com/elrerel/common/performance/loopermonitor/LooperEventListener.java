/*
 * Callback contract for looper monitoring: classifies stack frames into METHOD_TYPE values and
 * receives idle, lag, message, and message start and end events.
 */
package com.elrerel.common.performance.loopermonitor;

public interface LooperEventListener {
    LooperTracker.METHOD_TYPE classifyMethod(StackTraceElement method);

    void onIdle(int cost);

    void onLag(long start, LooperTracker.LAG_TYPE type, StackTraceElement[] stacks, double cost);

    void onMessage(int count, String message);

    void onMessageEnd(long cost);

    void onMessageStart(long msgHash);
}
