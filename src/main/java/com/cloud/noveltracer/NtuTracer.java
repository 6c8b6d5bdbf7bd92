/*
 * Defines what an event recorder must supply: an enabled flag, user, device and session
 * identifiers, a timestamp, and event delivery.
 */
package com.cloud.noveltracer;

import java.util.Map;

/**
 * NTU 数据记录器，获取数据
 */
public interface NtuTracer {

    /**
     * 是否可用
     */
    boolean isEnabled();

    String getUserId();

    String getDeviceId();

    String getSessionId();

    /**
     * 时间戳
     */
    long getTimestamp();

    /**
     * 事件追踪
     */
    void trackEvent(String eventId, Map<String, ?> properties);
}
