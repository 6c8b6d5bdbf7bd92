/*
 * Reports three kinds of ad records: events, errors and impressions. Each record has a name and a
 * map of values whose types are not restricted.
 */
package com.gardavio.android.armada.api;

import java.util.Map;

public interface AdEventTracker {
    void trackEvent(String eventName,
                    Map<String, ? extends Object> valuesMap);

    void trackError(String errorName,
                    Map<String, ? extends Object> valuesMap);

    void trackImpression(String impressionName,
                         Map<String, ? extends Object> valuesMap);
}
