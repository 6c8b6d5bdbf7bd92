/*
 * Holds process-wide switches in static fields, reached through the one shared instance: test
 * mode, logging, API filtering, and a notification-nudge flag set and read through static methods.
 * Because the instance setters write statics, every caller sees the same values, and every flag
 * starts false.
 */
package com.daltedex.library.core2;

import java.util.Arrays;
import java.util.List;

/**
 * 一些全局的配置以及参数，主要用于一些通用的框架层面的，比如debug日志的开关，api的过滤
 */
public final class GlobalConfig {

    private static boolean isTestMode;
    private static boolean isLogEnabled, isFilterEnabled;

    // api过滤所用的白名单
    private static final List<String> whiteList = Arrays.asList("/h5api");

    public static final GlobalConfig instance = new GlobalConfig();

    /** Set when the user turned the reader's notification nudges off; they are then never shown. */
    private static volatile boolean notiPushDisabled = false;

    public static boolean isNotiPushDisabled() {
        return notiPushDisabled;
    }

    public static void setNotiPushDisabled(boolean disabled) {
        notiPushDisabled = disabled;
    }

    private GlobalConfig() {

    }

    public final void setTestMode(boolean testMode) {
        isTestMode = testMode;
    }

    public final boolean isLogEnabled() {
        return isLogEnabled;
    }

    public final void setLogEnabled(boolean logEnabled) {
        isLogEnabled = logEnabled;
    }

    public final boolean isFilterEnabled() {
        return isFilterEnabled;
    }

    public final void setFilterEnabled(boolean filterEnabled) {
        isFilterEnabled = filterEnabled;
    }

    public final List<String> getWhiteList() {
        return whiteList;
    }

    public final boolean isTestMode() {
        return isTestMode;
    }
}
