/*
 * Immutable summary of a whole session, produced by createSession from the companion's shared
 * sessionStart and the current time. toMap writes no type or session key, and the id field carries
 * the session id itself.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.util.IdGenerator
import com.fenreto.i.Pas

data class SessionRecord(
    private val recordId: String,
    private val origin: String,
    private val startPage: String?,
    private val gesid: Long,
    private val timeStamp: Long,
    private val startTime: Long,
    private val endTime: Long,
    private val duration: Long
) {

    private val type: Pas = Pas.SESSION

    fun toMap(): Map<String, String?> = mapOf(
        "id" to recordId,
        "origin" to origin,
        "start_page" to Tracer.getInstance().sourcePage,
        "gesid" to gesid.toString(),
        "time_stamp" to timeStamp.toString(),
        "start_time" to startTime.toString(),
        "end_time" to endTime.toString(),
        "duration" to duration.toString()
    )

    companion object factory {

        // Wall-clock session start in millis, shared by every createSession call. While it is
        // still -1, startTime comes out as -1 and duration as now + 1.
        var sessionStart: Long = -1

        // One clock reading feeds timeStamp, endTime and the duration, so they agree exactly: with
        // sessionStart 1000 and now 4000, duration is 3000. sessionStart is not reset here, so
        // repeated calls keep measuring from the same start.
        fun createSession(sessionId: String): SessionRecord {
            val now = System.currentTimeMillis()
            val dur = now - sessionStart
            return SessionRecord(
                recordId = sessionId,
                origin = Tracer.getInstance().origin.name,
                startPage = Tracer.getInstance().sourcePage,
                gesid = IdGenerator.nextGlobalEventId(),
                timeStamp = now,
                startTime = sessionStart,
                endTime = now,
                duration = dur
            )
        }
    }


    override fun toString(): String =
        "Session(id=$recordId, origin=$origin, start_page=$startPage, gesid=$gesid, time_stamp=$timeStamp, start_time=$startTime, end_time=$endTime, duration=$duration)"
}
