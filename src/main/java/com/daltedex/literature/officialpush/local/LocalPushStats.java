/*
 * Single shared instance whose two logging methods take a duration and a message and do nothing
 * with them.
 */
package com.daltedex.literature.officialpush.local;

public final class LocalPushStats {

    public static final LocalPushStats INSTANCE = new LocalPushStats();

    private LocalPushStats() {
    }

    public final void logDuration(long duration) {
    }

    public final void logMessage(String message) {
    }
}
