/*
 * Process-wide wrapper over the private SharedPreferences file named cloud. initialize(context)
 * must run first: before it, every getter returns the caller's default and every setter drops the
 * value, logging only at debug level.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.content.SharedPreferences;

public class ABTestSettings {
    /**
     * Null until initialize; this field alone decides between no-op mode and real storage.
     */
    private SharedPreferences prefs;

    private ABTestSettings() {
    }

    public static ABTestSettings getInstance() {
        return ABTestSettings.InstanceHolder.instance;
    }

    void setLongSetting(String name, long value) {
        if (this.prefs == null) {
            ABTestLog.debug("ABTestSettings", "setLongSetting: key=[%s], need initialize!!!", name);
            return;
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong(name, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new value.
        editor.apply();
    }

    void setIntSetting(String name, int value) {
        if (this.prefs == null) {
            ABTestLog.debug("ABTestSettings", "setIntSetting: key=[%s], need initialize!!!", name);
            return;
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    public void setStringSetting(String name, String value) {
        if (this.prefs == null) {
            ABTestLog.debug("ABTestSettings", "setStringSetting: key=[%s], need initialize!!!", name);
            return;
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public void initialize(Context context) {
        this.prefs = context.getSharedPreferences("cloud", Context.MODE_PRIVATE);
    }

    long getLongSetting(String name, long defaultValue) {
        if (this.prefs == null) {
            ABTestLog.debug("ABTestSettings", "getLongSetting: key=[%s], need initialize!!!", name);
            return defaultValue;
        } else {
            return this.prefs.getLong(name, defaultValue);
        }
    }

    int getIntSetting(String name, int defaultValue) {
        if (this.prefs == null) {
            ABTestLog.debug("ABTestSettings", "getIntSetting: key=[%s], need initialize!!!", name);
            return defaultValue;
        } else {
            return this.prefs.getInt(name, defaultValue);
        }
    }

    /**
     * The instance is created when getInstance first touches this holder, and class initialization
     * makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final ABTestSettings instance = new ABTestSettings();

        private InstanceHolder() {
        }
    }
}
