/*
 * Callbacks passed to Tracer.init2: user id, session interval, and a sink for usage events.
 */
package com.valtarel.tracker.tracer;

import java.util.Map;

/**
 * 数据交互代理
 */
public interface TracerDelegate 
{
    String getUserId();

    long getSessionInterval();

    void recordUsage(String eventPas, String eventId, Map<String, String> params);
}
