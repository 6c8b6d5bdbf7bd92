/*
 * Keeps a doubly linked chain of TrackEvents in companion-level state, with currentData as its
 * head and previousData as its tail. record appends to the tail. report hands the head to the
 * Tracer's report service and then clears both ends. getTargetFor maps an event type to a
 * TrackTarget and reports as a side effect.
 */
package com.cloud.autotrack.tracer.collect

import com.cloud.autotrack.tracer.Tracer
import com.cloud.autotrack.tracer.model.TrackEvent
import com.cloud.typedef.TrackTarget
import com.cloud.typedef.TrackType

class TraceDataHolder {

    companion object {

        private var currentData: TrackEvent? = null
        var previousData: TrackEvent? = null

        // 把事件接到链表末尾
        fun record(data: TrackEvent) {
            // The first event becomes both head and tail.
            if (currentData == null &&  previousData == null) {
                currentData = data
                previousData = currentData
            } else {
                previousData?.child = data
                data.parent = previousData
                previousData = data
                // previousData is public, so it can be set while the head is null, and the
                // appended event then becomes the head.
                if (currentData == null) currentData = data
            }
        }

        fun report() {
            // With no report service, nothing is cleared and the chain keeps growing.
            Tracer.getInstance().traceReportService?.let {
                val data = currentData
                previousData = null
                if (data != null) {
                    it.reportEvent(data)
                }
                currentData = null
            }
        }

        fun getTargetFor(eventType: TrackType.Event): String {
            // Every type other than these two maps to PAGE_TRANSFOR.
            val target = when (eventType) {
                TrackType.Event.SESSION_END -> TrackTarget.CLOSE
                TrackType.Event.SESSION_PAUSE -> TrackTarget.PAUSE
                else -> TrackTarget.PAGE_TRANSFOR
            }
            report()
            return target.toString()
        }

    }

}
