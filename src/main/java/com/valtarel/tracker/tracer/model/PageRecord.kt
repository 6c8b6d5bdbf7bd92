/*
 * Immutable snapshot of a page visit with start, end and duration times, flattened by toMap into a
 * string map keyed by snake_case names. Unlike the event records, type is a constructor argument
 * and pageName is public.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.fenreto.i.Ori
import com.fenreto.i.Pas

data class PageRecord(
    private val recordId: String?,
    private val type: Pas,
    private val subType: Pas.Page,
    private val origin: Ori,
    private val startPage: String?,
    val pageName: String?,
    private val gesid: Long,
    private val timeStamp: Long,
    private val session: String,
    private val startTime: Long,
    private val endTime: Long,
    private val duration: Long,
    private val target: String,
    private val targetId: String?,
    private val originName: String?,
    private val originId: String?
) {
    /**
     * Each Long is written as a decimal string, so a duration of 1500 becomes "1500". Nullable ids
     * and names stay null. start_page comes from Tracer's current sourcePage when this runs, not
     * from startPage, which appears only in toString.
     */
    fun toMap(): Map<String, String?> = mapOf(
        "id" to recordId,
        "type" to type.name,
        "sub_type" to subType.type,
        "origin" to origin.name,
        "start_page" to Tracer.getInstance().sourcePage,
        "name" to pageName,
        "gesid" to gesid.toString(),
        "time_stamp" to timeStamp.toString(),
        "session" to session,
        "start_time" to startTime.toString(),
        "end_time" to endTime.toString(),
        "duration" to duration.toString(),
        "target" to target,
        "target_id" to targetId,
        "origin_name" to originName,
        "origin_id" to originId
    )


    override fun toString(): String =
        "Page(id=$recordId, type=$type, sub_type=$subType, origin=$origin, start_page=$startPage, name=$pageName, gesid=$gesid, time_stamp=$timeStamp, session=$session, start_time=$startTime, end_time=$endTime, duration=$duration, target=$target, target_id=$targetId, origin_name=$originName, origin_id=$originId)"
}
