/*
 * Collects a live ad event until toAdRecord turns it into an AdRecord.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Pas

class AdTrace : TraceEvent() {
    init {
        applyPasState(Pas.AD)
        setTimestamp(System.currentTimeMillis())
    }

    var adType: Pas.Ad? = null
    var extId: String? = null
    var pageId: String? = null

    /**
     * Replaces any earlier ad type; passing null clears it.
     */
    fun onEvent(type: Pas.Ad?) {
        adType = type
    }
}
