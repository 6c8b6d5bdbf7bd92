package com.daltedex.library.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/** Shared handlers: one on the main thread, one on a background worker thread. */
object HandlerUtils {
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val work by lazy {
        val thread = HandlerThread("library-work")
        thread.start()
        Handler(thread.looper)
    }

    @JvmStatic
    fun getMainHandler(): Handler = main

    @JvmStatic
    fun getUiHandler(): Handler = main

    @JvmStatic
    fun getHandler(): Handler = work

    /** Runs the task on the main thread. */
    @JvmStatic
    fun post(task: Runnable): Boolean = main.post(task)

    @JvmStatic
    fun postDelayed(task: Runnable, delayMillis: Long): Boolean = main.postDelayed(task, delayMillis)

    @JvmStatic
    fun removeCallbacks(task: Runnable) = main.removeCallbacks(task)
}
