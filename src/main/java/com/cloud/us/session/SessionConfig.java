package com.cloud.us.session;

/** How long the app may stay in the background before its usage session ends. */
public final class SessionConfig {
    private static volatile long sessionInterval = 30 * 60 * 1000L;

    private SessionConfig() {
    }

    public static long getSessionInterval() {
        return sessionInterval;
    }

    public static void setSessionInterval(long millis) {
        if (millis > 0) sessionInterval = millis;
    }
}
