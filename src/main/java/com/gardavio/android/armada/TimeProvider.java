/*
 * Returns wall-clock milliseconds through an instance method instead of a static call.
 */
package com.gardavio.android.armada;

public final class TimeProvider {
    public final long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
