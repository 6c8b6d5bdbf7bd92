package com.daltedex.base.tplog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger: every line goes to logcat from the console level up and, once a log path is
 * configured, to a rolling log file from the file level up (levels as android.util.Log: 2 verbose
 * .. 6 error). Files older than keepDays are deleted and at most fileCount files are kept.
 */
public final class TPLog {

    private static final long MAX_FILE_BYTES = 1024 * 1024;
    private static volatile Config config = new Config();

    private TPLog() {
    }

    /** Logger settings; they take effect on init() or apply(). */
    public static final class Config {
        private int outputMode = 1;
        private int fileCount = 1;
        private long keepDays = 7;
        private String logPath;
        private String tag = "TPLog";
        private List<String> packages = new ArrayList<>();
        private int logLimit = 0;
        private boolean debuggable;
        private volatile int consoleLevel = Log.INFO;
        private volatile int fileLevel = Log.WARN;

        public void setOutputMode(int outputMode) { this.outputMode = outputMode; }
        public void setFileCount(int fileCount) { this.fileCount = Math.max(1, fileCount); }
        public void setKeepDays(long keepDays) { this.keepDays = keepDays; }
        public void setLogPath(String logPath) { this.logPath = logPath; }
        public void setTag(String tag) { this.tag = tag; }
        public void setPackages(List<String> packages) { this.packages = packages == null ? new ArrayList<>() : packages; }
        /** Longest message kept, in characters (0: no limit). */
        public void setLogLimit(int logLimit) { this.logLimit = logLimit; }
        public void setDebuggable(boolean debuggable) { this.debuggable = debuggable; }
        public void setConsoleLevel(int level) { this.consoleLevel = level; }
        public void setFileLevel(int level) { this.fileLevel = level; }

        /** Makes this the active config and prunes old log files. */
        public void apply() {
            TPLog.config = this;
            pruneFiles(this);
        }
    }

    public static Config newConfig() {
        return new Config();
    }

    public static void init(Context context, Config newConfig) {
        if (newConfig != null) {
            newConfig.apply();
        }
    }

    public static void log(String tag, String msg) {
        write(null, 1, Log.INFO, tag, msg);
    }

    public static void info(String tag, String msg) {
        write(null, 1, Log.INFO, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(null, 1, Log.DEBUG, tag, msg);
    }

    public static void print(String tag, String msg) {
        write(null, 1, Log.DEBUG, tag, msg);
    }

    public static void logError(String tag, String msg) {
        write(null, 1, Log.ERROR, tag, msg);
    }

    public static void printStackTrace(Throwable t) {
        if (t == null) return;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        write(null, 1, Log.ERROR, config.tag, sw.toString());
    }

    /**
     * Writes one line at [level]; [format] is formatted with [args] when there are any. [throwable]
     * and [depth] (call-site depth) are accepted for callers that pass them.
     */
    public static void write(Throwable throwable, int depth, int level, String tag, String format, Object... args) {
        Config c = config;
        String msg = format == null ? "" : format;
        if (args != null && args.length > 0) {
            try {
                msg = String.format(Locale.US, msg, args);
            } catch (RuntimeException e) {
                // a malformed format is logged as it is
            }
        }
        if (throwable != null) {
            msg = msg + '\n' + Log.getStackTraceString(throwable);
        }
        if (c.logLimit > 0 && msg.length() > c.logLimit) {
            msg = msg.substring(0, c.logLimit);
        }
        String t = tag == null ? c.tag : tag;
        if (level >= c.consoleLevel || c.debuggable) {
            Log.println(level, t, msg);
        }
        if (c.logPath != null && level >= c.fileLevel) {
            appendToFile(c, level, t, msg);
        }
    }

    private static synchronized void appendToFile(Config c, int level, String tag, String msg) {
        File file = new File(c.logPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return;
        }
        if (file.length() > MAX_FILE_BYTES) {
            roll(file, c.fileCount);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(time + ' ' + "VDIWEA".charAt(Math.max(0, Math.min(5, level - 2))) + '/' + tag + ": " + msg + '\n');
        } catch (IOException e) {
            Log.w("TPLog", "log file not writable: " + c.logPath);
        }
    }

    /** path -> path.1 -> path.2 ...; the oldest beyond fileCount is dropped. */
    private static void roll(File file, int fileCount) {
        for (int i = fileCount - 1; i >= 1; i--) {
            File from = new File(file.getPath() + (i == 1 ? "" : "." + (i - 1)));
            File to = new File(file.getPath() + "." + i);
            if (from.exists()) {
                to.delete();
                from.renameTo(to);
            }
        }
        file.delete();
    }

    private static void pruneFiles(Config c) {
        if (c.logPath == null) return;
        File file = new File(c.logPath);
        File dir = file.getParentFile();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        long oldest = System.currentTimeMillis() - c.keepDays * 24L * 3600_000L;
        for (File f : files) {
            if (f.getName().startsWith(file.getName()) && f.lastModified() < oldest) {
                f.delete();
            }
        }
    }
}
