package com.dorvitec.business.crash

/** Told of each uncaught exception CrashHandlerInstaller catches, before the previous handler runs. */
internal interface CrashListener {
    fun onCrash(ci: CrashInfo)
}
