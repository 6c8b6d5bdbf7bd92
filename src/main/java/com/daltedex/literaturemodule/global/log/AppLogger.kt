package com.daltedex.literaturemodule.global.log

import android.util.Log

/**
 * The module's plain log lines (tag and message) for loading and paging steps.
 */
object AppLogger {
    private const val DEFAULT_TAG = "AppLogger"

    @JvmStatic
    fun log(msg: String) = log(DEFAULT_TAG, msg)

    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
