/*
 * Minimal static Logcat logger. info, debug and error all funnel into logWithLevel, which builds a
 * tag, a location header and a message, then prints them in chunks. buildLogInfo walks the current
 * stack to find the calling class, method and line for the header. formatParams turns the varargs
 * into text, and printChunked splits the result so each Logcat call carries at most 4000
 * characters. The static enabled, useDefaultTag and defaultTag fields decide whether anything is
 * logged and which tag is used, and nothing in this class changes them.
 */
package com.cloud.autotrack.tracer.view;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 极简 AdLog 实现
 */
public class ViewLogger {
    /**
     * Level codes; printToLogcat maps each one to the matching android.util.Log call, with A going
     * to Log.wtf.
     */
    private static final int V = 1;
    private static final int D = 2;
    private static final int I = 3;
    private static final int W = 4;
    private static final int E = 5;
    private static final int A = 6;
    private static final int MAX_LOG_LENGTH = 4000;
    private static final String NULL_TIPS = "Log with null object";
    private static final String PARAM = "Param";
    private static final String NULL = "null";
    private static final String TAG_DEFAULT = "KLog";
    private static final String SUFFIX = ".java";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static String defaultTag;
    /**
     * With the default true, only an empty resolved tag falls back to "KLog"; when false, every
     * message uses defaultTag instead of the resolved tag.
     */
    private static boolean useDefaultTag = true;
    private static boolean enabled = true;


    public static void info(String tag, Object... info) {
        logWithLevel(I, tag, info);
    }

    public static void error(String tag, Object... err) {
        logWithLevel(E, tag, err);
    }

    private static String[] buildLogInfo(String tag, Object... args) {

        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        // The walk starts at frame 5, past the frames of this logger's own call chain. It takes
        // the first frame whose file name is missing or lacks "AdLog", and if none qualifies,
        // stackOffset stays 5.
        int stackOffset = 5;
        int i = stackOffset;
        for (; i < trace.length; ++i) {
            String fileName = trace[i].getFileName();
            if (fileName == null || !fileName.contains("AdLog")) {
                stackOffset = i;
                break;
            }
        }
        final StackTraceElement traceElement = trace[stackOffset];

        String className = traceElement.getClassName();
        String[] classNameInfo = className.split("\\.");
        // Example: "com.app.ui.Main$1" becomes "Main$1.java", and the split on "$" below then
        // turns it into "Main.java".
        if (classNameInfo.length > 0) {
            className = classNameInfo[classNameInfo.length - 1] + SUFFIX;
        }
        if (className.contains("$")) {
            className = className.split("\\$")[0] + SUFFIX;
        }
        String methodName = traceElement.getMethodName();
        int line = traceElement.getLineNumber();
        // Negative line numbers, reported for unknown or native frames, are shown as 0.
        if (line < 0) {
            line = 0;
        }
        // Capitalises the first letter of the method name, so onCreate appears as OnCreate.
        methodName = methodName.substring(0, 1).toUpperCase(Locale.US) + methodName.substring(1);
        // A null tag falls back to the caller's class file name, which is never empty, so the
        // "KLog" default applies only to an empty-string tag.
        tag = tag == null ? className : tag;
        if (useDefaultTag && TextUtils.isEmpty(tag)) {
            tag = TAG_DEFAULT;
        } else if (!useDefaultTag) {
            tag = defaultTag;
        }
        // A null varargs array, as in info(tag, (Object[]) null), logs "Log with null object"
        // instead of being formatted.
        String msg = (args == null) ? NULL_TIPS : formatParams(args);
        // Example header: "[ (Main.java:42)#OnCreate ] ", which is prepended to the message before
        // chunking.
        String headString = "[ (" + className + ":" + line + ")#" + methodName + " ] ";

        return new String[] {tag, msg, headString};
    }

    /**
     * Send a DEBUG log message.
     * @param msg The data you would like logged.
     */
    public static void debug(String tag, Object... msg) {
        logWithLevel(D, tag, msg);
    }

    private static void printToLogcat(int level, String tag, String message) {
        switch (level) {
            case V:
                Log.v(tag, message);
                break;

            case D:
                Log.d(tag, message);
                break;
            case I:
                Log.i(tag, message);
                break;
            case W:
                Log.w(tag, message);
                break;

            case E:
                Log.e(tag, message);
                break;
            case A:
                Log.wtf(tag, message);
                break;
            default:
                break;
        }
    }

    private static void logWithLevel(int logLevel,String tag, Object... msg) {
        if (!enabled) {
            return;
        }
        String[] logInfo = buildLogInfo(tag, msg);
        tag = logInfo[0];
        String message = logInfo[1];
        String headString = logInfo[2];

        // Only the six known level codes print; any other value is dropped silently after the
        // stack walk has already run.
        switch (logLevel) {
            case V:
            case D:
            case I:
            case W:
            case E:
            case A:
                printChunked(logLevel, tag, headString + message);
                break;
            default:

                break;
        }
    }

    private static void printChunked(int type, String tag, String msg) {
        int index = 0;
        int maxLength = MAX_LOG_LENGTH;
        // Example: a 9500-character message gives countOfSub 2, so two 4000-character chunks print
        // and then the remaining 1500. An exact multiple such as 8000 ends with an empty final
        // chunk.
        int countOfSub = msg.length() / maxLength;
        if (countOfSub > 0) {
            for (int i = 0; i < countOfSub; i++) {
                String sub = msg.substring(index, index + maxLength);
                printToLogcat(type, tag, sub);
                index += maxLength;
            }
            printToLogcat(type, tag, msg.substring(index, msg.length()));
        } else {
            printToLogcat(type, tag, msg);
        }
    }

    private static String formatParams(Object... params) {
        // With several arguments, each one is listed on its own line as "Param[i] = value" after a
        // leading newline, and null is shown as "null". A single argument becomes its toString(),
        // and no arguments give an empty message.
        if (params.length > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            for (int i = 0; i < params.length; i++) {
                Object msg = params[i];
                if (msg == null) {
                    sb.append(PARAM).append("[").append(i).append("]").append(" = ").append(NULL).append("\n");
                } else {
                    sb.append(PARAM).append("[").append(i).append("]").append(" = ").append(msg.toString()).append("\n");

                }
            }
            return sb.toString();
        } else {
            Object param = params.length > 0 ? params[0] : "";
            String str = param != null ? param.toString() : NULL;
            return str;
        }
    }
}
