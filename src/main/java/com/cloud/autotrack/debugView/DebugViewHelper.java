/*
 * Debug-view entry point; its start() throws NullPointerException on every call.
 */
package com.cloud.autotrack.debugView;

public final class DebugViewHelper {

    public final void start() {
        throw null;
    }
}
