/*
 * Thin wrapper over android.util.Log: every line goes out under one shared tag, prefixed with the
 * caller's tag and ##, and only when its level is at or above logLevel.
 */
package com.cloud.sdk.abtest;

import android.util.Log;

public class ABTestLog {
    private static String logTag = "ABTest";
    /**
     * Starts at VERBOSE when the debug.ez.log property is true, otherwise ERROR;
     * ABTestClient.setDebug can replace it. At ERROR, info checks ERROR <= INFO, which is false,
     * so only error prints.
     */
    private static int logLevel = CommonUtils.getBooleanProperty("debug.ez.log") ? Log.VERBOSE : Log.ERROR;

    static void setLogLevel(int level) {
        logLevel = level;
    }

    static void error(String tag, String msg, Object... var) {
        if (logLevel <= Log.ERROR) {
            Log.e(logTag, formatMessage(tag, msg, var));
        }
    }

    /**
     * If formatting throws, the exception is logged and the unformatted message is used.
     */
    private static String formatMessage(String tag, String msg, Object... var) {
        if (var != null && var.length > 0) {
            try {
                String format = String.format(msg, var);
                msg = format;
            } catch (Exception e) {
                printException(e);
            }
        }
        msg = tag + "##" + msg;

        return msg;
    }

    static void info(String tag, String msg, Object... var) {
        if (logLevel <= Log.INFO) {
            Log.i(logTag, formatMessage(tag, msg, var));
        }
    }

    static void verbose(String tag, String msg, Object... var) {
        if (logLevel <= Log.VERBOSE) {
            Log.v(logTag, formatMessage(tag, msg, var));
        }
    }

    public static void warn(String tag, String msg, Object... var) {
        if (logLevel <= Log.WARN) {
            Log.w(logTag, formatMessage(tag, msg, var));
        }
    }

    public static void debug(String tag, String msg, Object... var) {
        if (logLevel <= Log.DEBUG) {
            Log.d(logTag, formatMessage(tag, msg, var));
        }
    }

    public static void printException(Exception e) {
        if (e == null) {
            return;
        }

        // No arguments are passed, so formatMessage skips String.format and cannot recurse back
        // here.
        error("Exception", e.getMessage());

        if (ABTestClient.debugEnabled) {
            e.printStackTrace();
        }
    }
}
