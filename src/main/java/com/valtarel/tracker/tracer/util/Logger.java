/*
 * Minimal static Logcat logger. info, debug and error go through logWithLevel, which returns at
 * once when setEnabled(false) has been called. Otherwise buildLogInfo finds the calling frame on
 * the current stack to build a "[ (File.java:line)#Method ] " header, and formatParams renders the
 * varargs. printChunked then writes the joined text to Logcat in pieces of at most 4000
 * characters. The tag comes from the caller, else the caller's class file name, unless
 * useDefaultTag is false, in which case defaultTag is used.
 */
package com.valtarel.tracker.tracer.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 极简 AdLog 实现
 */
public class Logger {
    /**
     * Level codes; printToLogcat maps each one to the matching android.util.Log method, with A
     * going to Log.wtf.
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
     * useDefaultTag and defaultTag have no setters here, so the "KLog" fallback for an empty tag
     * stays in effect.
     */
    private static boolean useDefaultTag = true;
    private static boolean enabled = true;


    /**
     * Set if the logs are visible, the default value is true.
     */
    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }


    public static void info(String tag, Object... info) {
        logWithLevel(I, tag, info);
    }

    public static void error(String tag, Object... err) {
        logWithLevel(E, tag, err);
    }

    private static String[] buildLogInfo(String tag, Object... args) {

        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        // The walk starts at frame 5, past this logger's own frames. It takes the first frame
        // whose file name is null or lacks "AdLog", and if none qualifies, stackOffset stays at 5.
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
        // Example: "com.app.Home$Inner" becomes "Home$Inner.java" here, then "Home.java" after the
        // "$" split below.
        if (classNameInfo.length > 0) {
            className = classNameInfo[classNameInfo.length - 1] + SUFFIX;
        }
        if (className.contains("$")) {
            className = className.split("\\$")[0] + SUFFIX;
        }
        String methodName = traceElement.getMethodName();
        int line = traceElement.getLineNumber();
        // Unknown or native frames report negative line numbers, which are shown as 0.
        if (line < 0) {
            line = 0;
        }
        // Upper-cases the first character, so "onResume" appears as "OnResume".
        methodName = methodName.substring(0, 1).toUpperCase(Locale.US) + methodName.substring(1);
        // Because a null tag becomes the caller's class file name, "KLog" is used only when an
        // empty string is passed.
        tag = tag == null ? className : tag;
        if (useDefaultTag && TextUtils.isEmpty(tag)) {
            tag = TAG_DEFAULT;
        } else if (!useDefaultTag) {
            tag = defaultTag;
        }
        // A null varargs array logs "Log with null object" instead of being formatted.
        String msg = (args == null) ? NULL_TIPS : formatParams(args);
        // Example: "[ (Home.java:88)#OnResume ] " is prepended to the formatted message.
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
        // Checked before the stack walk, so disabled logging costs no stack trace or formatting.
        if (!enabled) {
            return;
        }
        String[] logInfo = buildLogInfo(tag, msg);
        tag = logInfo[0];
        String message = logInfo[1];
        String headString = logInfo[2];

        // Unrecognised level codes produce no output.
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
        // Example: 4000 characters gives one full chunk and then an empty one, while 3999
        // characters prints once through the else branch.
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
        // Multiple arguments render as a leading newline followed by "Param[i] = value" lines,
        // with null shown as "null". One argument is its toString(), and an empty array gives "".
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
            return param != null ? param.toString() : NULL;
        }
    }
}
