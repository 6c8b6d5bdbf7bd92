/*
 * Turns one MotionEvent into a MotionEventInfo made of string fields. These cover action, press
 * duration, pressure, contact size, position, source, tool and device, plus a call-stack check and
 * an OK status. Positions and sizes are scaled by display density only when metrics are supplied.
 * History samples batched into the event are summed. The object also lazily holds an
 * AntiCheatProcessor and an optional OkStatusProvider.
 */
package com.dorvitec.business.anticheat

import android.util.DisplayMetrics
import android.view.MotionEvent
import java.util.Arrays

object TouchEventBuilder {
    private var detector: AntiCheatProcessor? = null
    private var statusProvider: OkStatusProvider? = null

    interface OkStatusProvider {
        fun getOkStatus(): String
    }

    /**
     * Double-checked locking creates the processor on first read, and later reads return the same
     * instance.
     */
    val Detector: AntiCheatProcessor?
        get() {
            if (detector == null) {
                synchronized(TouchEventBuilder::class.java) {
                    if (detector == null) {
                        detector = AntiCheatProcessor()
                    }
                }
            }
            return detector
        }

    fun buildEventInfo(
        motionEvent: MotionEvent,
        metrics: DisplayMetrics?,
        group: String,
        inActiveArea: Int
    ): MotionEventInfo {
        val info = MotionEventInfo()
        info.in_active_area = inActiveArea.toString()
        info.group = group
        val action = motionEvent.action
        info.action = action.toString()
        // Press time in ms, computed as eventTime minus downTime, is filled only for ACTION_UP.
        if (action == MotionEvent.ACTION_UP) {
            info.press_time =
                (motionEvent.eventTime - motionEvent.downTime).toString()
        }
        // Pressure is kept in hundredths, e.g. 0.57 becomes 57.
        info.pressure = (Math.round(motionEvent.pressure * 100).toLong()).toString()
        // Masks a single flag bit, so the value is 0 when the window is not obscured and nonzero
        // otherwise.
        info.obscured = (motionEvent.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED)
                .toLong().toString()

        var p: Long = 0L
        var maj: Long = 0L
        var min: Long = 0L
        val size = motionEvent.historySize
        // Sums the batched history samples. With no history all three totals stay 0, and with null
        // metrics the two size totals also stay 0.
        if (size > 0) {
            var i = 0
            while (i < size) {
                p += Math.round(
                    motionEvent.getHistoricalPressure(i) * 100
                ).toLong()
                metrics?.let {
                    // Adds touch size times 100 over density, e.g. 30 px at density 3 adds 1000.
                    maj += Math.round(
                        (motionEvent.getHistoricalTouchMajor(i) * 100)
                                / metrics.density
                    ).toLong()
                    min += Math.round(
                        (motionEvent.getHistoricalTouchMinor(i) * 100)
                                / metrics.density
                    ).toLong()
                }
                i++
            }
        }
        info.accumulated_pressure = p.toString()
        info.accumulated_touch_major_distance = maj.toString()
        info.accumulated_touch_minor_distance = min.toString()


        metrics?.let {
            // Pixel position divided by density, rounded, e.g. x = 540 at density 2.75 gives 196.
            info.horizontal_distance = Math.round((motionEvent.x / metrics.density)).toString()
            info.vertical_distance = Math.round((motionEvent.y / metrics.density)).toString()
            info.touch_major_distance =
                Math.round((100 * motionEvent.touchMajor) / metrics.density).toString()
            info.touch_minor_distance =
                Math.round((100 * motionEvent.touchMinor) / metrics.density).toString()
        }


        info.source = motionEvent.source.toString()

        // 0 unknown
        // 1 finger
        // 2 stylus
        // 3 mouse
        // 4 eraser
        info.tool_type = motionEvent.getToolType(0).toString()

        info.device_id = motionEvent.deviceId.toString()

        info.keyword = Detection
        // Falls back to "1" when no status provider has been set.
        info.m_is_ok = statusProvider?.getOkStatus() ?: "1"
        return info
    }

    // 调用栈中含 performClick、spider 或 crawler 时返回 1
    private val Detection: Int
        get() {
            // Evaluated anew on every read, on the thread that calls buildEventInfo; the test is a
            // case-sensitive substring match over the text of all stack frames.
            val stackSting = Arrays.toString(
                Thread.currentThread().stackTrace
            )
            if (stackSting.contains("performClick") ||
                stackSting.contains("spider")
                || stackSting.contains("crawler")
            ) {
                return 1
            }
            return 0
        }
}
