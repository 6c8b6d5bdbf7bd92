package com.daltedex.library.utils.hook

import android.content.Context

/**
 * Hook run from Application.attachBaseContext: keeps the raw base context (before any locale
 * wrapping) and the time of attach, for code that runs before onCreate.
 */
class AttachHook private constructor() {
    @Volatile
    var baseContext: Context? = null
        private set
    var attachTime: Long = 0L
        private set

    fun attach(base: Context?) {
        baseContext = base
        attachTime = System.currentTimeMillis()
    }

    companion object {
        @JvmField
        val instance = AttachHook()
    }
}
