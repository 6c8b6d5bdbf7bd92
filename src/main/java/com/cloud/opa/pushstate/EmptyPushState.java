/*
 * Reports push as disabled and returns a new empty event array rather than null.
 */
package com.cloud.opa.pushstate;

import com.fenreto.opa.response.PushEvent;

public class EmptyPushState implements PushState {
    @Override
    public boolean isPushEnabled() {
        return false;
    }

    @Override
    public PushEvent[] getPendingEvents() {
        return new PushEvent[0];
    }
}
