/*
 * Click record model that marks itself as an EVENT when built and takes its timestamp from the
 * tracer config's current time.
 */
package com.cloud.autotrack.tracer.model

import com.cloud.autotrack.tracer.Tracer
import com.cloud.typedef.TrackType

class ClickEventTrack : TrackEvent() {
    var sourceId: String? = null
    var extra: String? = null
    var pathId: String? = null

    init {
        type = TrackType.EVENT
        timestamp = Tracer.getTraceConfig().now
        val eventType = TrackType.Event.CLICK
    }
}
