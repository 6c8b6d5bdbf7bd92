package com.gardavio.metis;

import java.util.Map;

/**
 * Subclassed by the host; Metis forwards its usage events through it.
 */
public abstract class EventTracker {

    /**
     * Report event.
     *
     * @param category event category
     * @param action   event action
     * @param params   custom properties
     */
    abstract public void logEvent(String category, String action, Map<String, Object> params);
}
