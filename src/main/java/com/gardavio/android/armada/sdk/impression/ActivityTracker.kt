/*
 * Keeps one lazily created tracker whose mutable Status holds the process's network and screen
 * state. It also records the resumed, paused and destroyed activities by hash and instance, and
 * the home activity's hash. VImpression.ImpressionUpdater reads that Status and compares its
 * fields with the 0/1 constants in the companion object or with an activity hash. The session
 * properties startTime, sessionCount and activityName are read through a nullable callbacks object
 * and fall back to 0, 0 and null while it is absent.
 */
package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.Observable

/**
 * Tracking whole [Application]'s lifecycle.
 *
 */
open class ActivityTracker : Observable() {

    /**
     * Nullable source for the three session properties below; each reads it with a safe call (plus
     * elvis for the numbers), so a null here yields 0 or null instead of throwing.
     */
    private var callbacks: ActivityCallbacks? = null

    val startTime: Long
        get() = callbacks?.timestamp ?: 0L
    val sessionCount: Int
        get() = callbacks?.activityHash ?: 0

    val activityName: String?
        get() = callbacks?.activityName

    /**
     * One Status per tracker, created with it and mutated in place, so any caller holding this
     * reference sees later changes.
     */
    val status = Status()

    /**
     * Inner class, so each Status belongs to one tracker, and the internal constructor keeps other
     * modules from creating one; fields start at defaultNetwork, defaultScreen or defaultView (all
     * 0), with activity references null.
     */
    open inner class Status internal constructor() {

        /**
         * Network state of current [Application] process. Should be [defaultNetwork]
         * or [networkOn].
         */
        var network = defaultNetwork

        /**
         * Screen state of current [Application] process. Should be
         * [defaultScreen] or [screenOn].
         */
        var screen = defaultScreen

        /**
         * Non-lock-screen status
         */
        var lastScreen = defaultScreen

        /**
         * Current resumed [Activity]'s hash code.
         */
        var resumeActivityHash = defaultView

        /**
         * Current resumed [Activity]'s class name.
         */
        var name: String? = null

        /**
         * [Activity] on resume stage.
         */
        var resumeActivity: Activity? = null

        /**
         * Corresponding [Activity] hash code to current paused
         * [Activity].
         */
        var pauseActivityHash = defaultView

        /**
         * [Activity] on pause stage.
         */
        var pauseActivity: Activity? = null

        /**
         * Corresponding [Activity] hash code to current destroyed
         * [Activity].
         */
        var destroyActivityHash = defaultView

        /**
         * [Activity] on destroy stage.
         */
        var destroyActivity: Activity? = null

        /**
         * Corresponding [Activity] hash code to home [Activity].
         */
        var homeActivityHash = defaultView

        override fun toString(): String {
            // Prints each held activity by simple class name, or an empty string when null; name
            // and lastScreen are not included.
            return "Status{" +
                    "network=" + network +
                    ", screen=" + screen +
                    ", resumeActivityHash=" + resumeActivityHash +
                    ", resumeActivity=" + (if (resumeActivity != null) resumeActivity!!.javaClass.simpleName else "") +
                    ", destroyActivityHash=" + destroyActivityHash +
                    ", destroyActivity=" + (if (destroyActivity != null) destroyActivity!!.javaClass.simpleName else "") +
                    ", pauseActivityHash=" + pauseActivityHash +
                    ", pauseActivity=" + (if (pauseActivity != null) pauseActivity!!.javaClass.simpleName else "") +
                    ", homeActivityHash=" + homeActivityHash +
                    '}'.toChar()
        }
    }

    private inner class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
        val activityHash: Int
            get() {
                throw NullPointerException()
            }

        val timestamp: Long
            get() {
                throw NullPointerException()
            }

        val activityName: String
            get() {
                throw NullPointerException()
            }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {

        /**
         * Flag to enable/disable [ActivityTracker]
         */
        val isEnabled: Boolean = false
        /**
         * Created on first access under a lock, so concurrent first reads all get the same
         * tracker.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ActivityTracker() }

        val tag: String = ActivityTracker::class.java.simpleName

        /**
         * Status flag values: each "on" value is 1 and each default is 0; network, view and screen
         * use separate pairs with the same numbers.
         */
        val networkOn: Int = 1

        val defaultNetwork: Int = 0
        val viewOn: Int = 1

        val defaultView: Int = 0
        val screenOn: Int = 1

        val defaultScreen: Int = 0
    }
}
