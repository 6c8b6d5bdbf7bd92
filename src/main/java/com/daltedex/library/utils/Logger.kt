/*
 * Thin wrappers over android.util.Log: d, i and w write only while the shared enabled flag is
 * true, while e and every alias routed to it write always. The other names are aliases that
 * forward to these four, and a null message is logged as an empty string.
 */
package com.daltedex.library.utils

import android.util.Log

/** The library's log, on android.util.Log, off unless [setEnabled] (errors always go out). */
object Logger {
    /**
     * Volatile, so a setEnabled call on one thread is seen by logging calls on any other.
     */
    @Volatile
    var enabled: Boolean = false
        /**
         * The JVM accessors are renamed so the property's setter does not clash with
         * setEnabled(Boolean).
         */
        @JvmName("enabledFlag") get
        @JvmName("enabledFlag") set

    @JvmStatic
    fun setEnabled(on: Boolean) { enabled = on }

    @JvmStatic fun d(tag: String, msg: String?) { if (enabled) Log.d(tag, msg ?: "") }
    @JvmStatic fun i(tag: String, msg: String?) { if (enabled) Log.i(tag, msg ?: "") }
    @JvmStatic fun w(tag: String, msg: String?) { if (enabled) Log.w(tag, msg ?: "") }
    @JvmStatic @JvmOverloads fun e(tag: String, msg: String?, tr: Throwable? = null) { Log.e(tag, msg ?: "", tr) }

    @JvmStatic fun debug(tag: String, msg: String?) = d(tag, msg)
    @JvmStatic fun info(tag: String, msg: String?) = i(tag, msg)
    @JvmStatic fun warn(tag: String, msg: String?) = w(tag, msg)
    @JvmStatic @JvmOverloads fun error(tag: String, msg: String?, tr: Throwable? = null) = e(tag, msg, tr)
    @JvmStatic fun logDebug(tag: String, msg: String?) = d(tag, msg)
    @JvmStatic fun logInfo(tag: String, msg: String?) = i(tag, msg)
    @JvmStatic fun logError(tag: String, msg: String?) = e(tag, msg)
    @JvmStatic fun log(tag: String, msg: String?) = d(tag, msg)

    private const val TAG = "Library"
    @JvmStatic fun debug(msg: String?) = d(TAG, msg)
    @JvmStatic fun info(msg: String?) = i(TAG, msg)
    @JvmStatic fun warn(msg: String?) = w(TAG, msg)
    @JvmStatic fun error(msg: String?) = e(TAG, msg)
}
