/*
 * Sends debug messages to Android's Log.d only while the debugEnabled flag is true; a null flag
 * counts as off.
 */
package com.gardavio.metis.util;

import android.util.Log;

public class Logger {

    private static Boolean debugEnabled;

    public static boolean isEnabled() {
        return debugEnabled != null && debugEnabled;
    }

    public static void log(String tag, String msg) {
        if (isEnabled()) {
            Log.d(tag, msg);
        }
    }

}
