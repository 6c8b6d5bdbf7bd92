/*
 * Turns ad callbacks and push-notification clicks into trace nodes and appends them to the tail of
 * EventChain, so they are uploaded with a later dispatch instead of being logged at once.
 */
package com.valtarel.tracker.tracer.event

import com.valtarel.tracker.tracer.TraceBackend
import com.valtarel.tracker.tracer.model.AdTrace as AdNode
import com.valtarel.tracker.tracer.model.NotificationTrace as NotificationNode
import com.valtarel.tracker.tracer.util.IdGenerator
import com.fenreto.i.Pas

/** Records ad and push notification events into [EventChain]. */
class AdRecorder : TraceBackend {

    override fun recordAd(type: Pas.Ad, adSpace: String, adName: String?, content: String?, tid: String?) {
        val record = AdNode()
        // Without content, the node gets a fresh hashed id built from Ad as its page name.
        record.pageName = content ?: IdGenerator.createHashedId("Ad")
        record.eventName = adSpace
        record.onEvent(type)
        record.extId = adName
        record.pageId = tid
        EventChain.append(record)
    }

    override fun recordMessage(notiName: String) {
        val record = NotificationNode()
        record.pageName = IdGenerator.createPageId()
        record.eventName = notiName
        record.eventType = Pas.Event.PUSH_CLICK
        EventChain.append(record)
    }
}
