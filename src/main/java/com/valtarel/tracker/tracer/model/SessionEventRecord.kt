/*
 * Immutable snapshot of a session-level event, normally built by the factory companion, which
 * fills every field except the event type and origin name from shared state. Unlike the page
 * records, origin is held as a plain name string.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.event.SessionStarter
import com.valtarel.tracker.tracer.util.IdGenerator
import com.fenreto.i.Pas

data class SessionEventRecord(
    private val recordId: String?,
    private val subType: Pas.Event?,
    private val origin: String,
    private val startPage: String?,
    private val gesid: Long,
    private val timeStamp: Long,
    private val session: String,
    private val originName: String?
) {

    private val type: Pas = Pas.EVENT

    /**
     * start_page is read from Tracer's sourcePage when the map is built. A null subType gives a
     * null sub_type entry.
     */
    fun toMap(): Map<String, String?> = mapOf(
        "id" to recordId,
        "type" to type.name,
        "sub_type" to subType?.type,
        "origin" to origin,
        "start_page" to Tracer.getInstance().sourcePage,
        "gesid" to gesid.toString(),
        "time_stamp" to timeStamp.toString(),
        "session" to session,
        "origin_name" to originName
    )

    companion object factory {

        // Each call draws a fresh id from createPageId and a new gesid from nextGlobalEventId,
        // stamps the current wall-clock millis, and copies whatever session id
        // SessionStarter.factory holds at that moment, so two calls never share a gesid reading.
        fun create(event: Pas.Event?, originName: String?): SessionEventRecord {
            return SessionEventRecord(
                recordId = IdGenerator.createPageId(),
                subType = event,
                origin = Tracer.getInstance().origin.name,
                startPage = Tracer.getInstance().sourcePage,
                gesid = IdGenerator.nextGlobalEventId(),
                timeStamp = System.currentTimeMillis(),
                session = SessionStarter.factory.sessionId,
                originName = originName
            )
        }
    }


    override fun toString(): String =
        "SessionEvent(id=$recordId, sub_type=$subType, origin=$origin, start_page=$startPage, gesid=$gesid, time_stamp=$timeStamp, session=$session, origin_name=$originName)"
}
