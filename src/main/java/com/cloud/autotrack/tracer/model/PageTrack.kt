/*
 * Page session record model. Building one stamps the config's current time, also copied into
 * createTime, and the device's elapsed realtime, which counts from boot, includes sleep and
 * ignores wall-clock changes.
 */
package com.cloud.autotrack.tracer.model

import android.os.SystemClock
import com.cloud.autotrack.tracer.Tracer
import com.cloud.typedef.TrackType

class PageTrack : TrackEvent() {
    var beginTime: Long = 0L
    var endTime: Long = 0L
    var createTime: Long = 0L
    var referrer: String? = null
    var prePageId: String? = null
    var createElapsed: Long = 0L

    init {
        type = TrackType.PAGE
        timestamp = Tracer.getTraceConfig().now
        createTime = timestamp
        createElapsed = SystemClock.elapsedRealtime()
    }

    fun setPageType(page: TrackType.Page?) {

    }
}
