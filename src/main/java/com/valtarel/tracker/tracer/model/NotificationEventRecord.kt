/*
 * Holds one finished notification event, with no origin field, and flattens it into a string map
 * or log string; toNotificationEventRecord builds it.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Pas

data class NotificationEventRecord(
    val id:String?,
    val type:Pas = Pas.EVENT,
    val subType:Pas.Event?,
    val startPage:String?,
    val name:String?,
    val session:String,
    val gesid:Long,
    val pathId: String?,
    val timestamp:Long
){
    /**
     * sub_type is null when no event type was set. start_page is read from
     * Tracer.instance.sourcePage at call time, and pathId goes out under the xpath_id key.
     */
    fun toMap(): Map<String, String?> {
        return mapOf(
            "id" to id,
            "type" to type.name,
            "sub_type" to subType?.type,
            "start_page" to Tracer.instance.sourcePage,
            "gesid" to gesid.toString(),
            "name" to name,
            "session" to session,
            "time_stamp" to timestamp.toString(),
            "xpath_id" to pathId,
        )
    }

    override fun toString(): String {
        return "NotificationEvent(id=$id, type=$type, sub_type=$subType, start_page=$startPage, name=$name, session=$session, gesid=$gesid, path_id=$pathId, timestamp=$timestamp)"
    }
}
