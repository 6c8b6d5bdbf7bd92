/*
 * Mutable page trace that marks itself Pas.PAGE on construction, sets pageName from Tracer's
 * session id and captures two start readings.
 */
package com.valtarel.tracker.tracer.model

import android.os.SystemClock
import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Pas

class PageTrace : TraceEvent() {

    var originId: String? = null

    var referrer: String? = null

    var startTime: Long = 0

    var endTime: Long = 0

    val startClock: Long

    val startElapsed: Long

    init {
        applyPasState(Pas.PAGE)
        pageName = Tracer.getInstance().getSessionId()

        // startClock copies the wall-clock timestamp, while startElapsed reads the monotonic
        // clock, which is not moved by wall-clock changes.
        startClock = timestamp
        startElapsed = SystemClock.elapsedRealtime()
    }

    fun onPageType(page: Pas.Page?) {
    }
}
