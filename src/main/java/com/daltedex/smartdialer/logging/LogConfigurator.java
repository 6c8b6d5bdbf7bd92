/*
 * Configures the shared TPLog logger once and switches its console and file levels between two
 * fixed pairs based on an on/off flag. ensureInitialized builds and keeps the config and
 * initializes TPLog, then a background IO task applies the persisted flag; applyLogConfig can
 * later toggle the flag and persist it.
 */
package com.daltedex.smartdialer.logging;

import android.content.Context;

import com.daltedex.base.tplog.TPLog;
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor;
import com.daltedex.dialer.base.pref.PrefEssentialUtil;
import com.daltedex.smartdialer.utils.LogUtil;
import com.daltedex.smartdialer.utils.PathUtil;

import java.io.File;
import java.util.ArrayList;

public class LogConfigurator {

    /**
     * Non-null once initLogger has run; applyLogConfig dereferences it, so ensureInitialized must
     * come first.
     */
    private static TPLog.Config config;

    // Level pairs, indexed by whether logging is enabled
    private static int[][] levels = new int[2][2];

    static {
        // Row 1 is used when logging is enabled and row 0 when it is not; column 0 is the console
        // level and column 1 the file level, so disabled gives 6/5 and enabled gives 4/4.
        levels[0][0] = 6;
        levels[0][1] = 5;
        levels[1][0] = 4;
        levels[1][1] = 4;
    }

    private static int logLimit = 79;

    private static void initLogger(Context context) {
        String fileName = PathUtil.getDirectory("log").getAbsolutePath() + File.separator + "eyefilter.log";
        ArrayList<String> list = new ArrayList<String>();
        list.add(TPLog.class.getPackage().getName());
        list.add(LogUtil.class.getPackage().getName());

        TPLog.Config config = TPLog.newConfig();
        config.setOutputMode(2);
        config.setFileCount(3);
        config.setKeepDays(30L);
        config.setLogPath(fileName);
        config.setTag("dialer");
        config.setPackages(list);
        config.setLogLimit(logLimit);
        config.setDebuggable(false);
        LogConfigurator.config = config;

        TPLog.init(context, config);

        // Reads the stored flag off the caller's thread and applies it with store=false, so
        // nothing is written back.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                applyLogConfig(PrefEssentialUtil.getKeyBoolean("log_enable", false), false);
            }
        }, BackgroundExecutor.ThreadType.IO);
    }

    public static void ensureInitialized(Context context) {
        if (config != null) {
            //Already initialized
            return;
        }

        initLogger(context);
    }

    public static void applyLogConfig(boolean enable, boolean store) {
        config.setConsoleLevel(levels[enable ? 1 : 0][0]);
        config.setFileLevel(levels[enable ? 1 : 0][1]);
        config.apply();

        if (store) {
            PrefEssentialUtil.setKey("log_enable", enable);
        }
    }
}
