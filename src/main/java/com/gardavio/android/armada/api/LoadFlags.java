/*
 * A singleton that returns the on and off flag values, 1 and 0.
 */
package com.gardavio.android.armada.api;

public final class LoadFlags {
    private static final int FLAG_OFF = 0;
    private static final int FLAG_ON = 1;
    /**
     * The private constructor leaves INSTANCE as the only object.
     */
    private LoadFlags() {
    }
    public static final LoadFlags INSTANCE = new LoadFlags();

    public final int getFlagOn() {
        return FLAG_ON;
    }
    public final int getFlagOff(){
        return FLAG_OFF;
    }
}
