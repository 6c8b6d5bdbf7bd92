package com.valtarel.tracker.tracer.event

import com.valtarel.tracker.tracer.model.PageTrace as PageNode
import com.valtarel.tracker.tracer.model.TraceEvent
import com.fenreto.i.Pas

/** Creates page navigation events as list nodes. */
class PageOpener : EventFactory {

    /**
     * Last page created here; it supplies originId and referrer for the next page, and both are
     * null for the first page.
     */
    private var currentNode: TraceEvent? = null

    override fun createEvent(
        name: String,
        endTime: Long,
        startTime: Long,
        pageId: String?,
        page: Pas.Page?
    ): TraceEvent {
        val record = PageNode()
        record.pageName = pageId
        record.eventName = name
        record.onPageType(page ?: Pas.Page.ACTIVITY)
        val node = currentNode
        record.originId = node?.pageName
        record.referrer = node?.eventName
        record.endTime = endTime
        record.startTime = startTime
        EventChain.append(record)
        // Updated after append, so the next page links back to this one.
        currentNode = record
        return record
    }
}
