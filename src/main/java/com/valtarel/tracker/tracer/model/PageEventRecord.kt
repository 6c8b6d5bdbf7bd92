/*
 * Immutable snapshot of one page-related event, flattened by toMap into a string map keyed by
 * snake_case names. The type is fixed to Pas.EVENT inside the class rather than passed in, while
 * subType may be null.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Ori
import com.fenreto.i.Pas

data class PageEventRecord(
    private val recordId: String?,
    private val subType: Pas.Event?,
    private val origin: Ori,
    private val startPage: String?,
    private val pageName: String?,
    private val gesid: Long,
    private val timeStamp: Long,
    private val session: String,
    private val targetId: String?,
    private val originName: String?,
    private val originId: String?
) {

    private val type: Pas = Pas.EVENT

    /**
     * Long fields become decimal strings and nullable values stay null. start_page is read from
     * Tracer's sourcePage each time this runs, so the startPage field shows up only in toString.
     */
    fun toMap(): Map<String, String?> = mapOf(
        "id" to recordId,
        "type" to type.name,
        "sub_type" to subType?.type,
        "origin" to origin.name,
        "start_page" to Tracer.getInstance().sourcePage,
        "name" to pageName,
        "gesid" to gesid.toString(),
        "time_stamp" to timeStamp.toString(),
        "session" to session,
        "target_id" to targetId,
        "origin_name" to originName,
        "origin_id" to originId
    )


    override fun toString(): String =
        "PageEvent(id=$recordId, sub_type=$subType, origin=$origin, start_page=$startPage, name=$pageName, gesid=$gesid, time_stamp=$timeStamp, session=$session, target_id=$targetId, origin_name=$originName, origin_id=$originId)"
}
