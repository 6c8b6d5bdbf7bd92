/*
 * Abstract base for debug controllers that must be stoppable and hold one DebugListener for the
 * same type T.
 */
package com.cloud.autotrack.debugView.control;

public abstract class AbstractDebugController<T> implements Stoppable<T> {
    private DebugListener<T> listener;

    public void resetListener(DebugListener<T> debugListener) {
            listener = null;
    }
}
