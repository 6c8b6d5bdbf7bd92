package com.pay.billing.analytics;

import java.util.Map;

/**
 * Dependency for event tracking.
 *
 */
public interface EventReporter {
    /**
     * @param event id of the event
     */
    void track(String event);

    /**
     * @param event id of the event
     * @param params key-value parameters
     */
    void trackWithParams(String event, Map<Object, Object> params);
}
