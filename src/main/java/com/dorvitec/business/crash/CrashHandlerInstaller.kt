/*
 * Installs a process-wide default uncaught-exception handler. It wraps each crash in a CrashInfo,
 * gives it to the listener, then passes the crash on to the handler that was the default before.
 * Each init call makes a new instance that wraps the current default, so repeated calls chain
 * handlers.
 */
package com.dorvitec.business.crash

import android.content.Context
import com.dorvitec.business.wwkk

internal class CrashHandlerInstaller private constructor(private val context: Context) {

    private var debug: Boolean = false

    private var listener: CrashListener? = null

    private var installedHandler: Thread.UncaughtExceptionHandler? = null

    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    private fun storeListener(listener: CrashListener) {
        this.listener = listener
    }

    private fun registerHandler() {
        // Captured before the default is replaced, so the earlier handler still receives the crash
        // after reporting.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        installedHandler = Thread.UncaughtExceptionHandler { t, e ->
            reportUncaught(t, e)
            previousHandler?.uncaughtException(t, e)
        }
        Thread.setDefaultUncaughtExceptionHandler(installedHandler)
    }

    private fun reportUncaught(t: Thread, e: Throwable) {
        val ci = CrashInfo(context, t, e)
        listener?.onCrash(ci)
    }

    private fun finishInit() {
    }

    companion object Factory {

        @Synchronized
        fun init(context: Context?, listener: CrashListener, debug: Boolean) {
            wwkk.log("KratCrash", "init")
            if (context == null) {
                wwkk.log("KratCrash", "init failed because of null context")
                return
            }
            val self = CrashHandlerInstaller(context.applicationContext)
            self.debug = debug
            // Registration happens before storeListener, so a crash in between skips reporting and
            // goes only to the previous handler.
            self.registerHandler()
            self.storeListener(listener)
            self.finishInit()
        }
    }
}
