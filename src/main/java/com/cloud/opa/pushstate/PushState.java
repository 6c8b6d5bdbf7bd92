/*
 * Reports whether push is enabled and returns an array of pending push events.
 */
package com.cloud.opa.pushstate;

import com.fenreto.opa.response.PushEvent;

public interface PushState {
    boolean isPushEnabled();

    PushEvent[] getPendingEvents();
}
