/*
 * Exposes a flag that nothing in this class sets after initialization, so getEnabled returns
 * false.
 */
package com.elrerel.components.prefs;

public final class PrefsStatus {

    private static boolean enabled = false;

    static {
        new PrefsStatus();
    }

    public final static boolean getEnabled(){return enabled;}

    private PrefsStatus() {
    }
}
