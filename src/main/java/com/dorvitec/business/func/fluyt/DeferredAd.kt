package com.dorvitec.business.func.fluyt

import android.os.Handler
import android.os.Looper

/** A slot's ad work posted for later (a delayed load or show); [cancel] drops it if it has not run. */
class DeferredAd(private val task: Runnable, delayMillis: Long) {
    private val handler = Handler(Looper.getMainLooper())

    init {
        handler.postDelayed(task, delayMillis)
    }

    fun cancel() {
        handler.removeCallbacks(task)
    }
}
