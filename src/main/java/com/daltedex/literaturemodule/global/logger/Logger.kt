package com.daltedex.literaturemodule.global.logger

import android.util.Log
import com.daltedex.literaturemodule.debug.DebugActivity

object Logger {

    // 是否打印log
    private val isLogEnabled: Boolean
        get() = DebugActivity.debugMode

    fun logDebug(tag: String, obj: Any) {
        if (isLogEnabled) {
            Log.d(tag, obj.toString())
        }
    }

    fun logDefault(obj: Any) {
        logDebug("Logger", obj)
    }

    fun logWarning(tag: String, msg: String) {
        if (isLogEnabled) {
            Log.w(tag, msg)
        }
    }

    fun logError(tag: String, msg: String) {
        if (isLogEnabled) {
            Log.e(tag, msg)
        }
    }

    fun init() {
    }

    /** Short names some screens use: [i] logs at debug level under a tag, [log] under the default tag. */
    fun i(tag: String, msg: String) = logDebug(tag, msg)

    fun log(obj: Any) = logDefault(obj)
}
