/*
 * Mutable event marker holding an event type and origin name, with pageName set from Tracer's
 * session id.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Pas

class EventMarker : TraceEvent() {

    var eventType: Pas.Event? = null

    var originName: String? = null

    init {
        pageName = Tracer.getInstance().getSessionId()
    }
}
