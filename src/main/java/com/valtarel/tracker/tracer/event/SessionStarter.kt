package com.valtarel.tracker.tracer.event

import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.model.SessionRecord
import com.valtarel.tracker.tracer.util.IdGenerator
import com.valtarel.tracker.tracer.util.UsageTracker

/** Keeps the current session id and logs session records. */
class SessionStarter : AppVisibilityListener {

    companion object factory {
        /**
         * Both "" and "-1" count as unset and trigger a reread from config.
         */
        var sessionId = ""
            private set

        fun getOrCreateSessionId(): String {
            if (sessionId == "" || sessionId == "-1") {
                sessionId = IdGenerator.createHashedId("session")
            }
            return sessionId
        }

        /** The session events are stamped with: the current one, created when none is set. */
        fun nextSessionId(): String = getOrCreateSessionId()
    }

    override fun onForeground() {
        // Uses the stored id, creating one when none is set yet.
        val sessionRecord = SessionRecord.factory.createSession(getOrCreateSessionId())
        UsageTracker.logUsage("SESSION", sessionRecord.toMap())
    }

    override fun onBackground() {
        // Backgrounding refreshes the id and stamps the start time for the next session record.
        sessionId = IdGenerator.createHashedId("session")
        SessionRecord.factory.sessionStart = System.currentTimeMillis()
    }
}
