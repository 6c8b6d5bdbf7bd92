package com.valtarel.tracker.tracer.event;

import com.valtarel.tracker.tracer.model.TraceEvent;
import com.fenreto.i.Pas;

/**
 * Creates a TraceEvent from page, timestamp, sequence number, event name and page kind.
 */
public interface EventFactory 
{
	/**
     * @return create a new instance of event
     */
    TraceEvent createEvent(String page, long timestamp, long seq, String event, Pas.Page eventPas);
}
