package com.cloud.basic.log;

import android.util.Log;

import com.fenreto.s.LogLevel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDKs' log: each line goes to every added sink (the app adds one through LoggerFactory), and
 * to logcat while no sink is added.
 */
public final class SdkLog {

    /** A plain receiver of log lines, adapted to a sink by LoggerFactory. */
    public interface Listener {
        void onLog(LogLevel level, String tag, String msg);
    }

    private static final CopyOnWriteArrayList<LogSink> sinks = new CopyOnWriteArrayList<>();

    private SdkLog() {
    }

    public static void addListener(LogSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public static void verbose(String tag, String msg) {
        if (sinks.isEmpty()) Log.v(tag, String.valueOf(msg));
        for (LogSink sink : sinks) sink.verbose(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (sinks.isEmpty()) Log.d(tag, String.valueOf(msg));
        for (LogSink sink : sinks) sink.debug(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        if (sinks.isEmpty()) Log.i(tag, String.valueOf(msg));
        for (LogSink sink : sinks) sink.info(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        if (sinks.isEmpty()) Log.w(tag, String.valueOf(msg));
        for (LogSink sink : sinks) sink.warn(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        if (sinks.isEmpty()) Log.e(tag, String.valueOf(msg));
        for (LogSink sink : sinks) sink.error(tag, String.valueOf(msg));
    }
}
