package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Pas

/**
 * Category and timestamp are set at construction, before any field below is assigned.
 */
class AdTrace : TraceEvent() {
    init {
        applyPasState(Pas.AD)
        setTimestamp(Tracer.config.sessionInterval)
    }

    var adType: Pas.Ad? = null
    var extId: String? = null
    var pageId: String? = null
}
