/*
 * Watches every activity of the application through the platform lifecycle callbacks and turns
 * them into app foreground/background transitions and page start/end events. A counter of started
 * activities decides the transitions: a start that brings it to 1 signals foreground to the
 * listener, and a stop that brings it to 0 signals background. A resume records the previous and
 * current activity names and starts a page on the app tracer, and a pause ends it. Per-class flags
 * keep a configuration change, such as a rotation, from counting as a new page or a trip to the
 * background. The file also keeps a crash-report key set to the latest page name and forwards page
 * opens to the event tracer.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.collection.SimpleArrayMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elrerel.common.performance.PerformanceMonitor
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference

class ActivityLifecycleTracker(private val listener: AppStateListener?) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Simple class name of the activity last resumed as a real page start. It is set back to null
     * when the app goes to the background, so the tracer's isCurrentPageEmpty reads true until the
     * next resume.
     */
    var currentActivityName: String? = null
        private set
    /**
     * Number of activities between onActivityStarted and onActivityStopped. After an increment, 1
     * means the app has just come to the foreground; after a decrement, 0 means it has just left.
     */
    private var startedCount = 0
    /**
     * Keyed by simple class name, so all instances of one activity class share a flag. It is set
     * to true when an activity stops while changing configuration, and set back to false on the
     * next resume of that class.
     */
    private val configChangeActivities = SimpleArrayMap<String, Boolean>()
    /**
     * The value currentActivityName held before the latest real resume; the tracer reads it to
     * fill from_page.
     */
    var previousActivityName: String? = null
        get() {
            return field
        }
        private set

    /**
     * A missing key reads as false, so an activity that was never stopped for a configuration
     * change counts as a normal start or resume.
     */
    private fun wasStoppedForConfigChange(activity: Activity): Boolean {
        return configChangeActivities[activity.javaClass.simpleName] ?: return false
    }

    private fun logActivityJump() {
        // Debug-only log; empty names are printed as null, for example "MainActivity --> null".
        if (wwkk.isDebug()) {
            var priviousForPrint = previousActivityName
            priviousForPrint =
                if (TextUtils.isEmpty(priviousForPrint)) null else priviousForPrint
            var currentForPrint = currentActivityName
            currentForPrint =
                if (TextUtils.isEmpty(currentForPrint)) null else currentForPrint
            Log.i("LifecycleCallback", "Activity Jump: $priviousForPrint --> $currentForPrint")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Crash reports get the created activity's name as page_start_name. Failures of the crash
        // SDK are only printed, so lifecycle dispatch goes on.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("page_start_name", activity.javaClass.simpleName)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        (PerformanceMonitor.instance.trackActivity(activity))
    }

    override fun onActivityStarted(activity: Activity) {
        // The count goes up before the check, so the first started activity sees 1. Example:
        // launch A and the count becomes 1, which is foreground. When A opens B, B starts (count
        // 2) before A stops (count 1), so no second foreground is signalled.
        startedCount++
        if (!wasStoppedForConfigChange(activity) && startedCount == 1) {
            wwkk.logDebug(
                "LifecycleCallback",
                "onActivityStarted: app from background to foreground"
            )
            if (listener != null) {
                listener.onAppEnterForeground(activity.javaClass.simpleName, WeakReference(activity))
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // The flag is true only for the instance recreated after a configuration change. That
        // resume leaves the names and the open page untouched and only clears the flag, so later
        // resumes count again.
        if (!wasStoppedForConfigChange(activity)) {
            previousActivityName = currentActivityName
            currentActivityName = activity.javaClass.simpleName
            // The page session id is renewed first, so onPageStart and the events that follow
            // carry the new id.
            wwkk.appTracer().refreshPageSessionId()
            wwkk.appTracer().onPageStart(
                activity.javaClass.simpleName,
                PageType.activity
            )
            logActivityJump()
        } else {
            configChangeActivities.put(activity.javaClass.simpleName, false)
        }
        (PerformanceMonitor.instance.enterRecord())
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("page_start_name", activity.javaClass.simpleName)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // Errors while recording the open are reported as non-fatal and counted with an
        // "openActiveRecord_error" event instead of breaking the resume.
        try {
            recordActivityOpen(activity)
        } catch (e: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            wwkk.eventTracer().trackValue("openActiveRecord_error", "1")
            e.printStackTrace()
        }
    }

    private fun recordActivityOpen(currentActivity: Activity) {
        // Pending events are flushed before the page is opened under its new name. A page session
        // id is then refreshed once more through the lifecycle accessor.
        wwkk.eventTracer().flush()
        val tracker = wwkk.eventTracer()
        tracker.openPage(currentActivity.javaClass.simpleName)
        wwkk.lifecycle().refreshPageSessionId()
    }

    override fun onActivityPaused(activity: Activity) {
        (PerformanceMonitor.instance.stop())
        // Page end is skipped during a configuration change, so the page keeps its start time
        // across the recreation. WKBaseActivity subclasses can add their own params to the
        // duration event.
        if (!activity.isChangingConfigurations) {
            val extra = if (activity is WKBaseActivity) {
                activity.getExtraParams()
            } else {
                null
            }
            wwkk.appTracer().onPageEnd(
                activity.javaClass.simpleName,
                true,
                PageType.activity,
                extra
            )
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (activity.isChangingConfigurations) {
            configChangeActivities.put(activity.javaClass.simpleName, true)
            return
        }
        // Because currentActivityName becomes null on background, a second stop at count 0 cannot
        // signal the background again.
        currentActivityName?.let {
            // Background is signalled only when no activity is left started. When A opens B
            // (even another instance of A), B starts before A stops, so A's stop is ignored.
            if (startedCount == 0) {
                wwkk.logDebug(
                    "LifecycleCallback",
                    "onActivityStarted: app from foreground to background "
                )
                currentActivityName = null
                if (listener != null) {
                    listener.onAppEnterBackground(
                        activity.javaClass.simpleName,
                        WeakReference(activity)
                    )
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        try {
            // Once no activity is started, page_start_name is blanked. The event tracer is cleared
            // on every destroy.
            if (startedCount == 0) {
                FirebaseCrashlytics.getInstance().setCustomKey("page_start_name", "")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            wwkk.eventTracer().clear()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

}
