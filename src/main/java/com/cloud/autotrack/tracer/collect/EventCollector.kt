/*
 * Turns page-show, page-hide and click callbacks into track records and hands each one to
 * TraceDataHolder.record. Every callback builds a new model object, asks
 * PageIdGenerator.createPageId for an id, copies the caller's arguments onto the record and
 * records it at once. The collector keeps no state of its own, so the callbacks can arrive in any
 * order.
 */
package com.cloud.autotrack.tracer.collect

import com.cloud.autotrack.tracer.model.ClickEventTrack
import com.cloud.autotrack.tracer.model.PageEventTrack
import com.cloud.autotrack.tracer.view.PageIdGenerator
import com.cloud.typedef.TrackType

class EventCollector : PageEventCallback {
    override fun onPageHide(
        name: String,
        referrer: String?,
        pageId2: String?,
        extra: String?
    ) {
        val pe = PageEventTrack()
        // The event type is layered on top of the EVENT type and timestamp that PageEventTrack's
        // constructor already filled in.
        pe.eventType = TrackType.Event.PAGE_HIDE
        // The generated id is stored in pageName, while the caller's name goes into pageId.
        pe.pageName = PageIdGenerator.createPageId()
        pe.pageId = name
        pe.pageId2 = pageId2
        pe.referrer = referrer
        pe.setExtra(extra)

        TraceDataHolder.record(pe)
    }

    override fun onPageShow(
        name: String,
        referrer: String?,
        pageId2: String?,
        extra: String?
    ) {
        val pe = PageEventTrack()
        pe.eventType = TrackType.Event.PAGE_SHOW
        pe.pageName = PageIdGenerator.createPageId()
        pe.pageId = name
        pe.referrer = referrer
        pe.pageId2 = pageId2
        pe.setExtra(extra)

        TraceDataHolder.record(pe)
    }

    override fun onClick(
        clickViewName: String,
        pathId: String,
        sourceId: String?,
        extra: String?
    ) {
        // Click records take extra as a plain field rather than through setExtra. Their type and
        // timestamp come only from ClickEventTrack's constructor.
        val ce = ClickEventTrack()
        ce.pageId = clickViewName
        ce.pageName = PageIdGenerator.createPageId()
        ce.extra = extra
        ce.pathId = pathId
        ce.sourceId = sourceId

        TraceDataHolder.record(ce)
    }
}
