/*
 * Detects when the whole app goes to the background and comes back by counting activities that are
 * started but not yet stopped. A stop that brings the count to zero reports background and arms
 * pendingResume, and the next start then reports foreground once. Every start is also forwarded
 * through onActivityStarted, before the count changes and before any foreground report.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities to report when the app goes to the background and comes back
 */
class ResumeActivityTracker : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0

    private var listener: ResumeListener? = null

    interface ResumeListener {
        fun onActivityStarted(activity: Activity)
        fun onAppForeground(activity: Activity)
        fun onAppBackground(activity: Activity)
    }

    fun setListener(listener: ResumeListener?) {
        this.listener = listener
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    /**
     * Example: A starts (count 1), Home stops it (count 0, background), and reopening starts A
     * again, so the listener gets onActivityStarted and then onAppForeground.
     */
    override fun onActivityStarted(activity: Activity) {
        listener?.onActivityStarted(activity)
        startedCount++
        // When App is not foreground, resume app
        if (pendingResume) {
            pendingResume = false
            listener?.onAppForeground(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount == 0) {
            pendingResume = true
            listener?.onAppBackground(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    private var pendingResume = false
}
