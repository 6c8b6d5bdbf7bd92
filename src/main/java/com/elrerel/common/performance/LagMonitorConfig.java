/*
 * Holds fixed monitoring settings in static fields and exposes them through getters on the single
 * INSTANCE. With no setters, the values set in the static block stay fixed for the life of the
 * process.
 */
package com.elrerel.common.performance;

public final class LagMonitorConfig {
    private static final String TAG;
    private static String NAME;
    private static String LOOPER_THREAD_NAME;
    private static int LAG_THRESHOLD_MS;
    private static int SAMPLE_INTERVAL_MS;
    private static int BLOCK_THRESHOLD_MS;
    private static int MIN_LAG_MS;
    private static int STACK_DEPTH;
    private static int MAX_SAMPLES;
    private static int REPORT_INTERVAL_MS;
    public final static LagMonitorConfig INSTANCE = new LagMonitorConfig();

    private LagMonitorConfig(){}

    static {
        NAME = "LagMonitor";
        LOOPER_THREAD_NAME = "looper_monitor";

        LAG_THRESHOLD_MS = 5000;

        SAMPLE_INTERVAL_MS = 100;
        BLOCK_THRESHOLD_MS = 3000;
        MIN_LAG_MS = 500;

        STACK_DEPTH = 20;
        MAX_SAMPLES = 99;
        REPORT_INTERVAL_MS = 1000;

        // TAG comes from the class's simple name, so renaming the class changes what getTag
        // returns.
        TAG = LagMonitorConfig.class.getSimpleName();

    }

    public final int getSampleInterval() {
        return SAMPLE_INTERVAL_MS;
    }

    public final int getLagThreshold() {
        return LAG_THRESHOLD_MS;
    }

    public final int getBlockThreshold() {
        return BLOCK_THRESHOLD_MS;
    }

    public final int getStackDepth() {
        return STACK_DEPTH;
    }

    public final int getMinLagMs() {
        return MIN_LAG_MS;
    }

    public final int getMaxSamples() {
        return MAX_SAMPLES;
    }

    public final int getReportInterval() {
        return REPORT_INTERVAL_MS;
    }

    public final String getTag() {
        return TAG;
    }

    public final String getName() {
        return NAME;
    }

    public final String getLooperThreadName() {
        return LOOPER_THREAD_NAME;
    }
}
