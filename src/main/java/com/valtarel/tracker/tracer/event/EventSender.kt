/*
 * Turns page-level callbacks into trace nodes for EventChain. The pause and end callbacks are the
 * exception: they build a session record and log it through UsageTracker right away. Session
 * restart and start markers take their origin name from the nearest earlier non-ad node in the
 * chain, so they must be appended before that lookup runs.
 */
package com.valtarel.tracker.tracer.event

import com.valtarel.tracker.tracer.model.AdTrace as AdNode
import com.valtarel.tracker.tracer.model.ClickTrace as ClickNode
import com.valtarel.tracker.tracer.model.EventTrace as PageEventNode
import com.valtarel.tracker.tracer.model.EventMarker as SessionEventNode
import com.valtarel.tracker.tracer.model.SessionEventRecord
import com.valtarel.tracker.tracer.model.TraceEvent
import com.valtarel.tracker.tracer.util.IdGenerator
import com.valtarel.tracker.tracer.util.UsageTracker
import com.fenreto.i.Pas

/** Buffers page, click and session events into [EventChain]; session pause and end are logged directly. */
class EventSender : PageEventListener {

    override fun onPageLeave(name: String) {
        val node = SessionEventNode()
        node.pageName = IdGenerator.createPageId()
        node.eventType = Pas.Event.SESSION_RESTART
        EventChain.append(node)
        // Runs after append because previous is only set when the node is linked into the chain.
        node.originName = findPreviousName(node)
    }

    override fun onPageEnter(prevPageName: String?) {
        val record =
            SessionEventRecord.factory.create(Pas.Event.SESSION_PAUSE, prevPageName)
        // Logged at once rather than buffered, with the page name passed in by the caller.
        UsageTracker.logUsage("EVENT", record.toMap())
    }

    override fun onSessionEnd(name: String) {
        val node = SessionEventNode()
        node.pageName = IdGenerator.createPageId()
        node.eventType = Pas.Event.SESSION_START
        EventChain.append(node)
        node.originName = findPreviousName(node)
    }

    override fun onEvent(prevPageName: String?) {
        val record =
            SessionEventRecord.factory.create(Pas.Event.SESSION_END, prevPageName)
        UsageTracker.logUsage("EVENT", record.toMap())
    }

    override fun onPageShow(
        name: String,
        eventName: String?,
        sourcePageName: String?,
        prevPageName: String?
    ) {
        // Built the same way as in onPageHide apart from the event type; the caller's name becomes
        // the event name and eventName the event target.
        val node = PageEventNode()
        node.eventType = Pas.Event.PAGE_SHOW
        node.pageName = IdGenerator.createPageId()
        node.eventName = name
        node.eventTarget = eventName
        node.originName = sourcePageName
        node.onEvent(prevPageName)
        EventChain.append(node)
    }

    override fun onPageHide(name: String, eventName: String?, sourcePageName: String?, prevPageName: String?) {
        val node = PageEventNode()
        node.eventType = Pas.Event.PAGE_HIDE
        node.pageName = IdGenerator.createPageId()
        node.eventName = name
        node.originName = sourcePageName
        node.eventTarget = eventName
        node.onEvent(prevPageName)
        EventChain.append(node)
    }

    override fun onClick(clickViewName: String, pathId: String, rawPath: String?) {
        val node = ClickNode()
        node.eventName = clickViewName
        node.pageName = IdGenerator.createPageId()
        node.pageId = rawPath
        node.xpathId = pathId
        EventChain.append(node)
    }

    private fun isAdNode(node: TraceEvent?): Boolean = node != null && node is AdNode

    /**
     * Walks backward from node, skipping ad nodes, and returns the event name of the first other
     * node, or null when only ads or nothing come before it; for P, A1, A2, S it returns the event
     * name of P.
     */
    private fun findPreviousName(node: TraceEvent): String? {
        var prev = node.previous
        while (prev != null) {
            if (!isAdNode(prev)) {
                return prev.eventName
            }
            prev = prev.previous
        }
        return null
    }
}
