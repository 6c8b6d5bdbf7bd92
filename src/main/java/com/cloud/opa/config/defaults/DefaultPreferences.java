/*
 * Preferences that store nothing: both setters drop their input, and both getters return the
 * caller's default, so a value written with setInt is never read back.
 */
package com.cloud.opa.config.defaults;

import com.cloud.opa.config.Preferences;

/**
 * 默认PREservice，提供空实现
 */
public class DefaultPreferences implements Preferences {
    @Override
    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }

    @Override
    public void setString(String key, String s) {

    }

    @Override
    public String getString(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void setInt(String key, int value) {

    }
}
