package com.valtarel.tracker.tracer.event

import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.model.SessionRecord
import com.valtarel.tracker.tracer.util.UsageTracker

/** Keeps the current session id and logs session records. */
class SessionStarter : AppVisibilityListener {

    companion object SessionIds {
        /**
         * Both "" and "-1" count as unset and trigger a reread from config.
         */
        private var sessionId = ""

        fun getOrCreateSessionId(): String {
            if (sessionId == "" || sessionId == "-1") {
                sessionId = Tracer.getTraceConfig().sessionID
            }
            return sessionId
        }
    }

    override fun onForeground() {
        // Uses the stored id directly, so before the first onBackground or getOrCreateSessionId it
        // is empty.
        val sessionRecord = SessionRecord.factory.create(sessionId)
        UsageTracker.logUsage("SESSION", sessionRecord.toMap())
    }

    override fun onBackground() {
        // Backgrounding refreshes the id and stamps the start time for the next session record.
        sessionId = Tracer.getTraceConfig().sessionID
        SessionRecord.factory.setSessionStart(System.currentTimeMillis())
    }
}
