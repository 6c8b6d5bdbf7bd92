/*
 * Static debounce helper: both overloads share one last-accepted timestamp, so a click accepted by
 * either one also blocks the other.
 */
package com.dalmeria.readerlib.util;

public final class UpdateUtil {

    private static long mLastClickTime;

    private static final int MIN_CLICK_DELAY_TIME = 600;

    public static final UpdateUtil INSTANCE = new UpdateUtil();

    private UpdateUtil() {
    }

    /**
     * True when under 600 ms have passed since the last accepted call; a rejected call leaves the
     * timestamp alone, so with 1000 accepted, 1500 is rejected and 1650 is accepted.
     */
    public static boolean isFastClick() {
        boolean isFast = false;
        long time = System.currentTimeMillis();
        if (time - mLastClickTime < MIN_CLICK_DELAY_TIME) {
            isFast = true;
        }

        if (!isFast) {
            mLastClickTime = System.currentTimeMillis();
        }

        return isFast;
    }

    /**
     * Same rule with a caller-chosen window in milliseconds.
     */
    public static boolean isFastClick(long delay) {
        boolean isFast = false;
        long time = System.currentTimeMillis();
        if (time - mLastClickTime < delay) {
            isFast = true;
        }

        if (!isFast) {
            mLastClickTime = System.currentTimeMillis();
        }

        return isFast;
    }
}
