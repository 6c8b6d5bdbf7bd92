/*
 * Builds a TrackEvent from a trace id, a timestamp, a nanotime value, an event name and a page
 * type.
 */
package com.cloud.autotrack.tracer.collect;

import com.cloud.autotrack.tracer.model.TrackEvent;
import com.cloud.typedef.TrackType;

public interface TrackEventFactory {
    TrackEvent createEvent(String traceId, long timestamp, long nanotime, String name, TrackType.Page pageType);
}
