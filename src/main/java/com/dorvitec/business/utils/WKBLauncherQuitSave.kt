/*
 * Reports exits from the launcher screen. Lifecycle callbacks track whether an activity extending
 * WKBaseLaunchActivity is between resume and stop. A receiver for ACTION_CLOSE_SYSTEM_DIALOGS
 * sends a "/B/LAUNCHER_EXIT" analytics event carrying the broadcast's reason, but only while that
 * holds. init must run before anything is recorded, because until then activityCallbacks is null
 * and the receiver is not registered.
 */
package com.dorvitec.business.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import com.dorvitec.business.wwkk
import com.dorvitec.business.base.WKBaseLaunchActivity

/**
 * LAUNCHER状态监控 记录退出理由
 */
class WKBLauncherQuitSave private constructor() {
    private var activityCallbacks: ActivityCallbacks? = null
    /**
     * Each call registers another callback set and another receiver and replaces
     * activityCallbacks, so repeated calls send the event once per registered receiver.
     */
    @SuppressLint("WrongConstant")
    fun init(application: Application) {
        activityCallbacks = ActivityCallbacks()
        application.registerActivityLifecycleCallbacks(activityCallbacks)
        val homeFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        try {
            // On API 33 and up, RECEIVER_EXPORTED is passed explicitly; older versions use the
            // two-argument call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                application.registerReceiver(HomeReceiver(), homeFilter,Context.RECEIVER_EXPORTED)

            }else{
                application.registerReceiver(HomeReceiver(), homeFilter)

            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * 记录home 理由
     */
    inner class HomeReceiver : BroadcastReceiver() {
        private val reasonKey = "reason"

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Events are tracked only while a launch activity is resumed, so dialogs closing on
            // other screens are ignored; a missing reason is sent as "".
            if (activityCallbacks != null && activityCallbacks!!.isResumed && Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
                val reason = intent.getStringExtra(reasonKey)
                val map = hashMapOf<String, Any>(
                    "reason" to (reason ?: "")
                )
                wwkk.instance.analytics().track(
                    "/B/LAUNCHER_EXIT",
                    map
                )
            }
        }
    }

    inner class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
        var isResumed = false
            private set

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            // isAssignableFrom also matches subclasses. isResumed is cleared in onActivityStopped
            // rather than onActivityPaused, so a paused but still visible launch screen still
            // counts as resumed.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isResumed = true
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isResumed = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        @Volatile
        private var instance: WKBLauncherQuitSave? = null
        /**
         * getInstance returns the single object created here when the companion is initialised.
         */
        private var sharedInstance: WKBLauncherQuitSave = instance ?: synchronized(this) {
            instance ?: WKBLauncherQuitSave()
        }
        val getInstance: WKBLauncherQuitSave
            get() = sharedInstance
    }
}
