/*
 * Mutable event trace that marks itself with Pas.EVENT on construction and then sets pageName from
 * Tracer's session id, leaving type, origin name and target null.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Pas

class EventTrace : TraceEvent() {

    var eventType: Pas.Event? = null

    var originName: String? = null

    var eventTarget: String? = null

    init {
        applyPasState(Pas.EVENT)
        pageName = Tracer.getInstance().getSessionId()
    }

    fun onEvent(eventName: String?) {
    }
}
