/*
 * Answers NtuTracer calls by logging a debug warning that the recorder is not initialized.
 * Tracking calls do nothing else, and queries return fixed values: disabled, an empty device id,
 * and the current system time.
 */
package com.cloud.noveltracer

internal class UninitializedRecorder : NtuTracer {
    override fun trackEvent(path: String, map: Map<String, *>) {
        warnNotInitialized()
    }

    override fun getTimestamp(): Long {
            warnNotInitialized()
            return System.currentTimeMillis()
        }

    override fun isEnabled(): Boolean {
            warnNotInitialized()
            return false
        }

    override fun getDeviceId(): String? {
            warnNotInitialized()
            return ""
        }

    /**
     * The session and user id getters return their values without logging the warning.
     */
    override fun getSessionId(): String? = ""

    override fun getUserId(): String? = "10"

    private fun warnNotInitialized() {
        logDebug("NtuRecorder", "NtuRecorder没有初始化")
    }
}
