package com.daltedex.literaturemodule.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * 判断 Activity 是否存活
 */
fun isActivityAlive(context: Context): Boolean {
    // Walks down the ContextWrapper chain until an Activity is found. Any other kind of context
    // counts as not alive.
    val activity: Activity? = if (context is Activity) {
        context
    } else {
        if (context is ContextWrapper) {
            val baseContext = context.baseContext
            return isActivityAlive(baseContext)
        }
        null
    }

    // Returns false when the activity is finishing or destroyed. A finishing activity
    // that is not yet destroyed does not count as alive.
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
        return false
    }
    return true
}
