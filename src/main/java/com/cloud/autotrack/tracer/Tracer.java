/*
 * Process-wide tracer reached through a static instance. getInstance throws
 * IllegalArgumentException while that instance is null, so callers such as TrackFacade check
 * isInitialized first. getTimeProvider reads the instance's Clock.
 */
package com.cloud.autotrack.tracer;

import com.cloud.typedef.TrackOrigin;

public class Tracer {
    private Clock timeProvider;
    private static Tracer instance;

    public static Tracer getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("tracer is null, please call init()");
        }
        return instance;
    }

    /**
     * Unlike getInstance, this dereferences instance with no null check, so calling it before an
     * instance exists throws NullPointerException.
     */
    public static Clock getTimeProvider() {
        return instance.timeProvider;
    }

    public TrackOrigin getOrigin() {
        throw null;
    }

    public String getSessionId() {
        throw null;
    }

    public boolean isEnabled() {
        throw null;
    }

    public static boolean isInitialized() {
        return null != instance;
    }
}
