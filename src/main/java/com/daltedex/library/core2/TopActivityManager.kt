package com.daltedex.library.core2

import android.content.Context
import com.daltedex.library.app.AppMaster

/** Gives code outside any screen the application context. */
class TopActivityManager private constructor() {

    val mainAppContext: Context
        get() = AppMaster.getInstance().mainAppContext

    companion object {
        private val INSTANCE = TopActivityManager()

        @JvmStatic
        fun getInstance(): TopActivityManager = INSTANCE
    }
}
