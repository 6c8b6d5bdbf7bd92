package com.daltedex.library.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/** Shared handlers: one on the main thread, one on a background worker thread. */
object HandlerUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val workHandler by lazy {
        val thread = HandlerThread("library-work")
        thread.start()
        Handler(thread.looper)
    }

    @JvmStatic
    fun getMainHandler(): Handler = mainHandler

    @JvmStatic
    fun getUiHandler(): Handler = mainHandler

    @JvmStatic
    fun getHandler(): Handler = workHandler
}
