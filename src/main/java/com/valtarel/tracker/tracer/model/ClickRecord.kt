/*
 * Holds one finished click event, typed EVENT and CLICK by default, and flattens it into a string
 * map or a readable log string; toClickRecord builds it from a ClickTrace.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Ori
import com.fenreto.i.Pas

data class ClickRecord(
    val id: String?,
    val type: Pas = Pas.EVENT,
    val subType: Pas.Event = Pas.Event.CLICK,
    val origin: Ori,
    val startPage: String?,
    val name: String?,
    val gesid: Long,
    val timestamp: Long,
    val session: String,
    val xpathId: String?,
    val pageId: String?
) {

    /**
     * start_page comes from Tracer.instance.sourcePage at call time rather than from the startPage
     * field, and gesid and timestamp become decimal strings.
     */
    fun toMap(): Map<String, String?> {
        return mapOf(
            "id" to id,
            "type" to type.name,
            "sub_type" to subType.type,
            "origin" to origin.name,
            "start_page" to Tracer.instance.sourcePage,
            "name" to name,
            "gesid" to gesid.toString(),
            "time_stamp" to timestamp.toString(),
            "session" to session,
            "xpath_id" to xpathId,
            "page_id" to pageId,
        )
    }

    override fun toString(): String {
        return "Click(id=$id, type=$type, sub_type=$subType, origin=$origin, start_page=$startPage, name=$name, gesid=$gesid, timestamp=$timestamp, session=$session, path_id=$xpathId, page_id=$pageId)"
    }
}
