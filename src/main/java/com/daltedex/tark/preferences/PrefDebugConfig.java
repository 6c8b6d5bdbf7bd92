/*
 * Holds a mutable global switch that turns on the preference timing and migration logs in
 * IpcPreferenceFactory.
 */
package com.daltedex.tark.preferences;

public class PrefDebugConfig {
    public static boolean debugEnabled = false;
}
