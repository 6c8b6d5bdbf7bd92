/*
 * Builds one PageTrack per page session and links it to the session before it. createEvent records
 * the new track and then remembers it as lastPage, so calls must come in the order pages are
 * visited.
 */
package com.cloud.autotrack.tracer.collect

import com.cloud.autotrack.tracer.model.PageTrack
import com.cloud.autotrack.tracer.model.TrackEvent
import com.cloud.typedef.TrackType

/**
 * 页面收集
 */
class PageSessionTracker : TrackEventFactory {
    /**
     * Stays null until the first createEvent, so the first record gets a null prePageId and
     * referrer.
     */
    private var lastPage: TrackEvent? = null

    override fun createEvent(
        name: String,
        beginTime: Long,
        endTime: Long,
        pageName: String?,
        page: TrackType.Page?
    ): TrackEvent {
        val e = PageTrack()
        e.pageName = pageName
        e.pageId = name
        e.setPageType(page ?: TrackType.Page.ACTIVITY)
        // For a visit to A and then B, B's prePageId is A's pageName and B's referrer is A's
        // pageId.
        e.prePageId = lastPage?.pageName
        e.referrer = lastPage?.pageId
        e.beginTime = beginTime
        e.endTime = endTime

        TraceDataHolder.record(e)
        lastPage = e
        return e
    }
}
