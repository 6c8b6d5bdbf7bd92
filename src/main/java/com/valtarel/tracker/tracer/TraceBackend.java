/*
 * Receiver for recorded events: plain message strings, and ad events with element and target-page
 * details.
 */
package com.valtarel.tracker.tracer;

import com.fenreto.i.Pas;

/**
 * 数据处理的对象
 */
public interface TraceBackend 
{
    void recordMessage(String event);

    void recordAd(Pas.Ad pas, String adId, String elementType, String elementName, String targetPage);
}
