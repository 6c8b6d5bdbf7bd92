package com.daltedex.dialer.base.baseutil.thread

import android.os.Handler
import android.os.Looper

/** Runs work on the main (UI) thread: at once when already there, else posted to it. */
object UiThreadExecutor {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun runOnUiThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else handler.post(task)
    }
}
