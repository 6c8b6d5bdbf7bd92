package com.cloud.noveltracer

/**
 * Used while the tracer is not set up. Events are dropped, and getters log a warning and return
 * fixed values.
 */
internal class UninitializedRecorder : NtuTracer {
    override fun trackEvent(path: String, map: Map<String, Any>) {
        warnNotInitialized()
    }

    override val timestamp: Long
        get() {
            warnNotInitialized()
            return System.currentTimeMillis()
        }

    override val isEnabled: Boolean
        get() {
            warnNotInitialized()
            return false
        }

    override val deviceId: String?
        get() {
            warnNotInitialized()
            return ""
        }

    /**
     * sessionId and userId return fixed values without logging a warning.
     */
    override val sessionId: String?
        get() = ""

    override val userId: String?
        get() = "10"

    private fun warnNotInitialized() {
        logDebug("NtuRecorder", "NtuRecorder没有初始化")
    }
}
