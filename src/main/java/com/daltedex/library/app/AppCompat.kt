package com.daltedex.library.app

import android.app.Application
import android.content.Context

/**
 * Holds the application for code that has no Context of its own (resources, fonts, toasts).
 * The Application calls [init] first thing in onCreate.
 */
class AppCompat private constructor() {

    var app: Application? = null
        private set

    val context: Context?
        get() = app

    val mainAppContext: Context
        get() = app ?: throw IllegalStateException("AppCompat.init(application) was not called")

    companion object {
        private val INSTANCE = AppCompat()

        @JvmStatic
        fun getInstance(): AppCompat = INSTANCE

        @JvmStatic
        fun init(application: Application) {
            INSTANCE.app = application
        }
    }
}
