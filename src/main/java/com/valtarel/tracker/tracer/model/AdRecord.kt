/*
 * Holds one finished ad event as an immutable value and flattens it into a map of string keys to
 * nullable strings, or into a readable log string; toAdRecord builds it from an AdTrace.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Ori
import com.fenreto.i.Pas

data class AdRecord(
    val id:String?,
    val type:Pas = Pas.AD,
    val subType:Pas.Ad?,
    val origin: Ori,
    val startPage:String?,
    val name:String?,
    val gesid: Long,
    val timestamp:Long,
    val session:String,
    val pageId:String?,
    val extId:String?
){
    /**
     * Numbers become decimal strings and enum values their names. start_page is read from
     * Tracer.instance.sourcePage each time this runs, not from the startPage field.
     */
    fun toMap(): Map<String, String?> {
        return mapOf(
            "id" to id,
            "type" to type.name,
            "sub_type" to subType?.type,
            "origin" to origin.name,
            "start_page" to Tracer.instance.sourcePage,
            "name" to name,
            "gesid" to gesid.toString(),
            "session" to session,
            "time_stamp" to timestamp.toString(),
            "page_id" to pageId,
            "ext_id" to extId,
        )
    }

    override fun toString(): String {
        return "AdRecord(id=$id, type=$type, sub_type=$subType, origin=$origin, start_page=$startPage, name=$name, gesid=$gesid, timestamp=$timestamp, session=$session, page_id=$pageId, ext_id=$extId)"
    }
}
