/*
 * Buffers trace nodes in a doubly linked list kept in the companion object, so every recorder
 * appends to the same head and tail. Recorders call append. dispatchEvent later fills in missing
 * launch origins, turns each node from the head up to a boundary into a record, logs it through
 * UsageTracker and unlinks it. A page transition keeps the last two pages buffered, while a pause
 * or close drains the whole list. The last dispatched page name is kept in pageName and is cleared
 * after a pause or close.
 */
package com.valtarel.tracker.tracer.event

import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.model.AdTrace as AdNode
import com.valtarel.tracker.tracer.model.ClickTrace as ClickNode
import com.valtarel.tracker.tracer.model.NotificationTrace as NotificationNode
import com.valtarel.tracker.tracer.model.EventTrace as PageEventNode
import com.valtarel.tracker.tracer.model.PageTrace as PageNode
import com.valtarel.tracker.tracer.model.EventMarker as SessionEventNode
import com.valtarel.tracker.tracer.model.TraceEvent
import com.valtarel.tracker.tracer.model.toAdRecord
import com.valtarel.tracker.tracer.model.toClickRecord
import com.valtarel.tracker.tracer.model.toEventRecord
import com.valtarel.tracker.tracer.model.toNotificationEventRecord
import com.valtarel.tracker.tracer.model.toPageRecord
import com.valtarel.tracker.tracer.model.toSessionEventRecord
import com.valtarel.tracker.tracer.util.UsageTracker
import com.fenreto.i.Pas
import com.fenreto.i.PageEndType

/** In-memory doubly linked list buffering trace events before upload.
 *
 * Events are appended by the recorders, flushed to **UsageTracker** via
 * [ChainOps.dispatchEvent], and dispatched nodes are removed from the head. */
internal class EventChain {

    /** Accumulates [TraceEvent] instances and uploads them. */
    companion object ChainOps {
        private var head: TraceEvent? = null
        private var tail: TraceEvent? = null
        /**
         * Page name of the most recently dispatched page node; dispatchEvent returns it when a
         * call dispatches no page.
         */
        private var pageName: String? = null

        fun setPageName(pageName: String?) {
            EventChain.pageName = pageName
        }

        fun getPageName(): String? {
            return pageName
        }

        fun getTail(): TraceEvent? {
            return EventChain.tail
        }

        fun setTail(tail: TraceEvent?) {
            EventChain.tail = tail
        }

        /**
         * Walks from head to tail and sets the launch origin only on nodes that have none, so
         * values set earlier are kept.
         */
        fun attachOrigins() {
            val launchOri = Tracer.getInstance().getLaunchOri()
            var t: TraceEvent? = EventChain.head
            while (t != null) {
                if (t.launchOri == null) {
                    t.launchOri = launchOri
                }
                t = t.next
            }
        }

        /**
         * Returns the name of the last page dispatched by this call, or the stored name when no
         * page was dispatched, or null when a page transition finds no boundary.
         */
        fun dispatchEvent(eventType: Pas.Event): String? {
            var endType: PageEndType? = null
            var target: TraceEvent? = null
            var newPageName: String? = null
            when (eventType) {
                Pas.Event.SESSION_END -> {
                    endType = PageEndType.CLOSE
                }
                Pas.Event.SESSION_PAUSE -> {
                    endType = PageEndType.PAUSE
                }
                else -> {
                    endType = PageEndType.PAGE_TRANSFOR
                }
            }

            // Attach the launch origin to nodes that lack one
            attachOrigins()

            // Find the dispatch boundary node for page transitions, otherwise drain all nodes
            if (endType == PageEndType.PAGE_TRANSFOR) {
                var pageCount = 0
                // Example: for P1, C1, P2, E1, P3 (P pages, C a click, E a page event), the walk
                // from P3 counts P3 and then P2, moves forward to E1 and makes it the boundary, so
                // P1, C1 and P2 are dispatched and E1 and P3 stay.
                var current = getTail()

                // Walk backwards to find the second-to-last PageNode
                while (current != null) {
                    if (current is PageNode) {
                        pageCount++
                        if (pageCount >= 2) {
                            // Second-to-last page found: stop at the next page or page event after it
                            current = current.next
                            // Moves forward past nodes that are neither pages nor page events, so
                            // they are dispatched along with the earlier page; if no page or page
                            // event follows, target stays null and nothing is dispatched.
                            while (current != null && current !is PageNode && current !is PageEventNode) {
                                current = current.next
                            }
                            target = current
                            break
                        }
                    }
                    // Check if we reached the head
                    if (current == EventChain.head) {
                        // Cannot find enough pages, don't dispatch
                        return newPageName
                    }
                    current = current.previous
                }

                if (target == null) {
                    return newPageName
                }
            }

            // Dispatch and remove nodes from head
            while (EventChain.head != target && EventChain.head != null) {
                val node = EventChain.head
                // Each node type maps to its own record and log tag; a node of any other type is
                // unlinked without being logged.
                when (node) {
                    is PageNode -> {
                        val dto = node.toPageRecord()
                        if (dto != null) {
                            newPageName = dto.pageName
                            pageName = dto.pageName
                        }
                        // When toPageRecord gives null, the page is logged with a null map and
                        // pageName is left unchanged.
                        UsageTracker.logUsageWithTag("PAGE", dto?.toMap(), "page")
                    }
                    is ClickNode -> {
                        val dto = node.toClickRecord()
                        UsageTracker.logUsageWithTag("EVENT", dto.toMap(), "click")
                    }
                    is PageEventNode -> {
                        val dto = node.toEventRecord()
                        UsageTracker.logUsageWithTag("EVENT", dto.toMap(), "event")
                    }
                    is NotificationNode -> {
                        val dto = node.toNotificationEventRecord()
                        UsageTracker.logUsage("EVENT", dto.toMap())
                    }
                    is AdNode -> {
                        val dto = node.toAdRecord()
                        UsageTracker.logUsage("AD", dto.toMap())
                    }
                    is SessionEventNode -> {
                        val dto = node.toSessionEventRecord()
                        UsageTracker.logUsage("EVENT", dto.toMap())
                    }
                }
                // Advances head and clears the new head's back link, so the remaining list no
                // longer points at a dispatched node.
                EventChain.head = EventChain.head?.next
                EventChain.head?.previous = null
            }

            // When everything has been drained, tail is cleared too, so append treats the list as
            // empty.
            if (EventChain.head == null) {
                setTail(null)
            }

            if (newPageName == null) {
                newPageName = pageName
            }

            // After a pause or close, later calls fall back to no page name until a page is
            // dispatched again.
            if (endType == PageEndType.PAUSE
                || endType == PageEndType.CLOSE
            ) {
                setPageName(null)
            }
            return newPageName
        }

        /**
         * Links data after the current tail; head is set only when missing, which covers both an
         * empty list and a null head while tail is set.
         */
        fun append(data: TraceEvent) {
            //linked list
            if (EventChain.head == null && tail == null) {
                EventChain.head = data
                setTail(EventChain.head)
            } else {
                tail?.next = data
                data.previous = tail
                setTail(data)
                if (EventChain.head == null) {
                    EventChain.head = data
                }
            }
        }
    }
}
