/*
 * Page show or hide record model. Building one sets the EVENT type and the config's current time,
 * and callers fill in the rest.
 */
package com.cloud.autotrack.tracer.model

import com.cloud.autotrack.tracer.Tracer
import com.cloud.typedef.TrackType

class PageEventTrack : TrackEvent() {
    var eventType: TrackType.Event? = null
    var pageId2: String? = null
    var referrer: String? = null

    init {
        type = TrackType.EVENT
        timestamp = Tracer.getTraceConfig().now
    }

    fun setExtra(content: String?) {

    }
}
