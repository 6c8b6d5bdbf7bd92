/*
 * Collects a click, typed EVENT and timestamped at creation, until toClickRecord copies it into a
 * ClickRecord.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Pas

class ClickTrace : TraceEvent() {
    init {
        applyPasState(Pas.EVENT)
        setTimestamp(System.currentTimeMillis())
        val eventType = Pas.Event.CLICK
    }

    var pageId: String? = null
    var xpathId: String? = null
}
