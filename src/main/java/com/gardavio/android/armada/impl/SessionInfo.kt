package com.gardavio.android.armada.impl

import android.os.Process
import android.os.SystemClock

object SessionInfo {
    var sequence: Int = 0
    private set

    private var cachedSessionId: String? = null

    // Built once per process from the approximate process start time and the pid.
    val sessionId: String
        get() {
            if (cachedSessionId == null) {
                // Computed on first read only. For example, 120000 ms uptime minus 5000 ms CPU
                // time with pid 42 gives "115000_42".
                cachedSessionId = "${SystemClock.elapsedRealtime() - Process.getElapsedCpuTime()}" +
                    "_${Process.myPid()}"
            }
            return cachedSessionId!!
        }
}
