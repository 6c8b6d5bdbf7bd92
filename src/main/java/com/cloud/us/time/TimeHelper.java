package com.cloud.us.time;

/**
 * Time source for records that must carry server time. No server clock offset is known to the
 * app in this tree, so the server time is the device clock (UTC millis).
 */
public final class TimeHelper {
    private TimeHelper() {
    }

    public static long getServerTime() {
        return System.currentTimeMillis();
    }
}
