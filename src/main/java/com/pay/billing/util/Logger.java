/*
 * Sends the billing library's log lines to android.util.Log under the tag BillingKit, or under a
 * given tag. Debug and info lines pass only while BillingEnvironment reports debug mode; warn and
 * error lines always pass.
 */
package com.pay.billing.util;

import android.util.Log;

import com.pay.billing.BillingEnvironment;

/** Log of the billing library; debug and info only in debug builds. */
public final class Logger {
    private static final String TAG = "BillingKit";

    private Logger() {
    }

    /**
     * Checked on every call rather than cached, so turning debug mode on or off affects the next
     * line logged.
     */
    private static boolean verbose() {
        return BillingEnvironment.getInstance().isDebug();
    }

    public static void debug(String msg) {
        if (verbose()) Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (verbose()) Log.d(tag, msg);
    }

    public static void info(String msg) {
        if (verbose()) Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (verbose()) Log.i(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
