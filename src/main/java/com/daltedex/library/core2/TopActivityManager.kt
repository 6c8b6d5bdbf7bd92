package com.daltedex.library.core2

import android.content.Context
import com.daltedex.library.app.AppMaster

/** Gives code outside any screen the application context. */
class TopActivityManager private constructor() {

    val mainAppContext: Context
        get() = AppMaster.getInstance().mainAppContext

    /** The Application hands itself to the library here (AppMaster, AppCompat) at start. */
    fun init(context: Context) {
        AppMaster.init(context.applicationContext as android.app.Application)
    }

    companion object {
        private val INSTANCE = TopActivityManager()

        @JvmStatic
        fun getInstance(): TopActivityManager = INSTANCE
    }
}
