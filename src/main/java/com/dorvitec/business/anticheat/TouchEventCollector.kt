/*
 * Gathers the touch events of each gesture and turns a finished gesture into one AtData record.
 * Each event is converted by TouchEventBuilder.buildEventInfo and appended to an object-wide list
 * tagged with the session id set at ACTION_DOWN. At ACTION_UP or ACTION_CANCEL, the accumulated
 * distance and pressure values are totaled into the last event and long lists are sampled down.
 * The record then goes to enqueueData on TouchEventBuilder.Detector when that is non-null.
 */
package com.dorvitec.business.anticheat

import android.content.Context
import android.view.MotionEvent

import java.util.ArrayList
import java.util.UUID

object TouchEventCollector {
    private var motionEventInfos: ArrayList<MotionEventInfo>?
    private var sessionId: String

    init {
        motionEventInfos = ArrayList<MotionEventInfo>()
        sessionId = UUID.randomUUID().toString()
    }

    fun recordTouchEvent(context: Context, ev: MotionEvent, index: Int) {
        // ACTION_DOWN starts a new list and a new session id, so all events of one
        // gesture share the same id.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            motionEventInfos = ArrayList<MotionEventInfo>()
            sessionId = UUID.randomUUID().toString()
        }
        if (motionEventInfos == null) return
        val eventInfo = TouchEventBuilder.buildEventInfo(
            ev,
            context.resources.displayMetrics,
            sessionId,
            1
        )
        motionEventInfos!!.add(eventInfo)

        // ACTION_UP or ACTION_CANCEL ends the gesture.
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            // Sums run over every event of the gesture, including the last; a value that does not
            // parse as a whole number, such as a decimal string, adds nothing, and the totals
            // replace the last event's own values.
            val last = motionEventInfos!![motionEventInfos!!.size - 1]
            var totalSquareSum: Long = 0
            var totalRadiusSum: Long = 0
            var pressureSum: Long = 0
            for (info in motionEventInfos!!) {
                try {
                    totalSquareSum += (if (info.getAccumulated_touch_major_distance() == null) 0L else info.getAccumulated_touch_major_distance()!!.toLong())
                } catch (_: NumberFormatException) {
                }
                try {
                    totalRadiusSum += (if (info.getAccumulated_touch_minor_distance() == null) 0L else info.getAccumulated_touch_minor_distance()!!.toLong())
                } catch (_: NumberFormatException) {
                }
                try {
                    pressureSum += (if (info.getAccumulated_pressure() == null) 0L else info.getAccumulated_pressure()!!.toLong())
                } catch (_: NumberFormatException) {
                }
            }
            last.setAccumulated_touch_minor_distance(totalRadiusSum.toString())
            last.setAccumulated_touch_major_distance(totalSquareSum.toString())
            last.setAccumulated_pressure(pressureSum.toString())

            // Long gestures are reduced to the first event, 20 evenly spaced events and the last event.
            var sampled = motionEventInfos!!
            val totalCount = motionEventInfos!!.size
            if (sampled.size > 22) {
                val merged = ArrayList<MotionEventInfo>()
                merged.add(sampled[0])
                // Example: 50 events give step 48 / 20 = 2, so indices 2, 4, … 40 are kept along
                // with 0 and 49, 22 in all; 23 events give step 1 and indices 1 to 20. Since count
                // * step never exceeds size - 2, the bounds check keeps every index.
                val step = (sampled.size - 2) / 20
                for (count in 1..20) {
                    val idx = count * step
                    if (idx < sampled.size) merged.add(sampled[idx])
                }
                merged.add(sampled[sampled.size - 1])
                sampled = merged
            }
            // totalCount carries the gesture's length before sampling.
            val atData = AtData(context, index, sampled, totalCount)
            val detector = TouchEventBuilder.Detector
            detector?.enqueueData(atData)
            // Events that arrive after this and before the next ACTION_DOWN go into this new list,
            // which that ACTION_DOWN then replaces.
            motionEventInfos = ArrayList<MotionEventInfo>()
        }
    }
}
