/*
 * Sets or clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, choosing between applying it at once and
 * applying it through a lifecycle callback by the runtime type of the context. Any other context
 * type does nothing.
 */
package com.daltedex.library.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View

/**
 * Sets the status bar style. Built on an Activity it applies at once; built on the Application it
 * applies to every activity created from then on.
 */
class SystemBarHelperBuilder(private val context: Context) {

    fun setLightStatusBar(light: Boolean): SystemBarHelperBuilder {
        when (context) {
            is Activity -> apply(context, light)
            is Application -> context.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                // Every call on an Application registers a further callback, and all registered
                // callbacks run for each activity created later.
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = apply(activity, light)
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        }
        return this
    }

    @Suppress("DEPRECATION")
    private fun apply(activity: Activity, light: Boolean) {
        // Below API 23 the light-status-bar flag does not exist, so nothing changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decor = activity.window?.decorView ?: return
        val flags = decor.systemUiVisibility
        // Only that one bit is set or cleared; the other visibility flags are kept.
        decor.systemUiVisibility = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
