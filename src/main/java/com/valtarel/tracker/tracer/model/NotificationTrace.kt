/*
 * Collects a notification event stamped at creation; eventType stays null unless it is set before
 * toNotificationEventRecord.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Pas

class NotificationTrace : TraceEvent() {
    init {
        setTimestamp(System.currentTimeMillis())
    }

    var xpathId : String?  = null
    var eventType : Pas.Event? = null
}
