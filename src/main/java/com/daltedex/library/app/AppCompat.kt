package com.daltedex.library.app

import android.app.Application
import android.content.Context

/**
 * Holds the application for code that has no Context of its own (resources, fonts, toasts).
 * The Application calls [init] first thing in onCreate.
 */
class AppCompat private constructor() {

    var app: Application? = null
        get() {
            if (field == null) field = currentApplication()
            return field
        }
        private set

    val context: Context?
        get() = app

    val mainAppContext: Context
        get() = app ?: throw IllegalStateException("AppCompat.init(application) was not called")

    /** The running application as the framework knows it, for when init was not called first. */
    private fun currentApplication(): Application? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Application
    } catch (e: Exception) {
        null
    }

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
