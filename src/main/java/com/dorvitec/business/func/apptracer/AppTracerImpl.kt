/*
 * Singleton app tracer that measures app sessions and page durations and reports them as
 * "duration_collect" events. It registers an ActivityLifecycleTracker that calls back into this
 * object as its AppStateListener. On foreground it cancels the pending session timeout; if the app
 * was away longer than MAX_ALLOWABLE_INTERVAL, or had never left, it starts a new app session and
 * counts the open. On background it reports the foreground stretch and posts a timeout that
 * reports and resets the session totals. onPageEnd turns the stored start times into durations and
 * adds them to totals kept in SettingsStore, which recoverSessionDuration reports on the next
 * init. Added listeners get the foreground/background calls after the tracer's own handling.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.collection.ArrayMap
import com.elrerel.common.performance.PerformanceMonitor
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import com.dorvitec.business.wwkk.AppSdkRegistry
import java.lang.ref.WeakReference

class AppTracerImpl private constructor() : AppTracer, AppStateListener {
    /**
     * Total duration in ms of activity pages only, for the current session; written to
     * SettingsStore after each page end.
     */
    private var accumulatedRealDuration = 0L
    /**
     * Total duration in ms of both activity and fluyt pages for the current session.
     */
    private var accumulatedDuration = 0L
    /**
     * Lets r_open_count fire at most once per foreground stretch. onAppEnterForeground sets it,
     * and onPageStart reports only while it is still false.
     */
    private var activityPageOpened = false
    private var registered = false
    /**
     * Handler on the main looper, so the session timeout runs on the same thread as the lifecycle
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val lifecycleCallback = ActivityLifecycleTracker(this)
    /**
     * Uptime in ms at onPageStart, keyed by page name. A second start under the same name
     * overwrites the first.
     */
    private val pageStartTimes = ArrayMap<String, Long>()
    val pageTypes = ArrayMap<String, PageType>()
    private val listeners = ArrayList<AppStateListener>()
    /**
     * "0" before the first session and "-1" after a timeout. Otherwise it is the md5 value from
     * refreshAppSessionId.
     */
    override var appSessionId: String = "0"
        private set
    /**
     * Set to "-1" while the app is in the background.
     */
    override var pageSessionId: String = "0"
        private set
    /**
     * startRecord is taken when an app session begins, enterRecord at each foreground and
     * leaveRecord at each background; PageTrace.obtain gets the previous record.
     */
    private var startRecord: PageTrace? = null
    private var enterRecord: PageTrace? = null
    private var leaveRecord: PageTrace? = null
    private val sessionTimeoutTask = Runnable { onSessionTimeout() }

    /**
     * Runs 120000 ms after going to the background unless a foreground cancels it first. It
     * reports the totals with start, end and page fields, then marks the session id "-1".
     */
    private fun onSessionTimeout() {
        wwkk.logDebug(
            TAG,
            "App enter background over then MAX_ALLOWABLE_INTERVAL"
        )
        reportSessionDurations(
            true, accumulatedDuration,
            accumulatedRealDuration, appSessionId
        )
        appSessionId = "-1"
    }

    /**
     * On init, reports the totals the previous process persisted, under the session id it saved.
     * No time or page fields are sent, and reportSessionDurations then zeroes the totals.
     */
    private fun recoverSessionDuration() {
        val saveDuration =
            SettingsStore.getInstance().getLong(KEY_ACCUMULATIVE_DURATION_ONCE, 0)
        val saveRealDuration =
            SettingsStore.getInstance().getLong(KEY_ACCUMULATIVE_REAL_DURATION_ONCE, 0)
        val currentSessionId =
            SettingsStore.getInstance().getString(TRACER_SP_APP_SESSION, "-1") ?: "-1"
        wwkk.logDebug(
            TAG,
            "fixSessionTimeRecord: saveDuration: $saveDuration saveRealDuration: $saveRealDuration"
        )
        reportSessionDurations(
            false, saveDuration,
            saveRealDuration, currentSessionId
        )
    }

    /**
     * Clears both the persisted totals and the in-memory totals, so the two stay in step.
     */
    private fun resetSessionDurations() {
        putSessionLong(KEY_ACCUMULATIVE_DURATION_ONCE, 0)
        putSessionLong(KEY_ACCUMULATIVE_REAL_DURATION_ONCE, 0)
        accumulatedDuration = 0
        accumulatedRealDuration = 0
    }

    override val isCurrentPageEmpty: Boolean
        get() = TextUtils.isEmpty(lifecycleCallback.currentActivityName)

    override fun refreshPageSessionId() {
        val context = wwkk.app().applicationContext
        val currentId = Utils.getIdentifier(context)
        val timeStamp = System.currentTimeMillis()
        // md5 of the device identifier, "_page_" and the wall-clock millis, so calls made in
        // different milliseconds give different ids.
        this.pageSessionId = Utils.md5("${currentId}_page_${timeStamp}")
        wwkk.logDebug(
            TAG,
            "refreshPageSessionId: $pageSessionId"
        )
    }

    private fun notifyListenersBackground(
        lastActivityName: String,
        realLastActivity: WeakReference<Activity?>
    ) {
        val targets: Array<AppStateListener>?
        synchronized(this.listeners) {
            targets =
                if (this.listeners.size > 0) listeners.toTypedArray() else null
        }
        targets?.forEach { target: AppStateListener ->
            target.onAppEnterBackground(
                lastActivityName,
                realLastActivity
            )
        }
    }

    /**
     * The registered flag keeps repeated calls from registering the callbacks twice, but
     * recoverSessionDuration runs on every call.
     */
    @Synchronized
    override fun init(application: Application) {
        if (!registered) {
            registered = true
            application.registerActivityLifecycleCallbacks(this.lifecycleCallback)
        }
        recoverSessionDuration()
    }

    private fun notifyListenersForeground(
        enterActivityName: String,
        realEnterActivity: WeakReference<Activity?>
    ) {
        val targets: Array<AppStateListener>?
        synchronized(this.listeners) {
            targets =
                if (this.listeners.size > 0) listeners.toTypedArray() else null
        }
        targets?.forEach { target: AppStateListener ->
            target.onAppEnterForeground(
                enterActivityName,
                realEnterActivity
            )
        }
    }

    override fun onPageStart(pageName: String, defaultPageType: PageType) {
        this.pageStartTimes[pageName] = SystemClock.uptimeMillis()
        val pageType = PageType.resolveType(pageName, defaultPageType)
        // Example: a foreground into a page that does not resolve to the activity type leaves
        // activityPageOpened false, so the first activity page start then reports r_open_count.
        if (PageType.activity.name == pageType && !this.activityPageOpened) {
            this.activityPageOpened = true
            reportOpenCount(pageName, EVENT_R_OPEN)
        }
    }

    override fun onAppEnterBackground(
        lastActivityName: String,
        realLastActivity: WeakReference<Activity?>
    ) {
        wwkk.logDebug(
            TAG, "onAppEnterBackground: $realLastActivity"
        )
        // The time of this record is what lastPageLeaveTimestamp measures against on the next
        // foreground.
        leaveRecord = PageTrace.obtain(leaveRecord, lastActivityName)
        // Sends direct_session_duration, the elapsed realtime from this stretch's enter record to
        // its leave record.
        reportDirectSessionDuration(enterRecord, leaveRecord)
        PerformanceMonitor.instance.scheduleMainCheck()
        // The 120000 ms delay equals MAX_ALLOWABLE_INTERVAL, so the timeout fires just as a return
        // would start a new session anyway.
        this.handler.postDelayed(this.sessionTimeoutTask, 120000)
        pageSessionId = "-1"
        notifyListenersBackground(lastActivityName, realLastActivity)
    }

    override fun onPageEnd(
        pageName: String,
        recordActivityName: Boolean,
        pageType: PageType,
        extraParams: Map<String, Any?>?
    ) {
        val pageEndTime = SystemClock.uptimeMillis()
        // With no recorded start, nothing is reported. Removing the entry makes a second end for
        // the same page a no-op.
        val pageSt = pageStartTimes[pageName] ?: return
        pageStartTimes.remove(pageName)
        val pageDuration = pageEndTime - pageSt
        val pageTypeName = PageType.resolveType(pageName, pageType)
        // The session id is persisted at each page end, so recoverSessionDuration can report the
        // persisted totals under it after a restart.
        SettingsStore.getInstance().setString(TRACER_SP_APP_SESSION, this.appSessionId)
        // Example: a 3000 ms activity page adds 3000 to both totals, while a 3000 ms fluyt page
        // adds to accumulatedDuration only.
        if (PageType.activity.name == pageTypeName || PageType.fluyt.name == pageTypeName) {
            accumulatedDuration += pageDuration
            putSessionLong(KEY_ACCUMULATIVE_DURATION_ONCE, accumulatedDuration)
        }
        if (PageType.activity.name == pageTypeName) {
            accumulatedRealDuration += pageDuration
            putSessionLong(KEY_ACCUMULATIVE_REAL_DURATION_ONCE, accumulatedRealDuration)
        }
        val params = hashMapOf<String, Any?>()
        params["page_name"] = pageName
        params["duration"] = pageDuration
        params["start_time"] = pageSt
        params["end_time"] = pageEndTime
        params["session_id"] = appSessionId
        params["page_type"] = pageTypeName
        // Since the tracker calls this from onActivityPaused, to_page is usually the activity
        // being paused and from_page the one before it.
        if (recordActivityName) {
            val previousActivityName =
                lifecycleCallback.previousActivityName
            if (previousActivityName != null && previousActivityName.isNotEmpty()) {
                params["from_page"] = previousActivityName
            }
            val currentActivityName = lifecycleCallback.currentActivityName
            if (currentActivityName != null && currentActivityName.isNotEmpty()) {
                params["to_page"] = currentActivityName
            }
        }
        // Extra params go in last, so they replace any standard key with the same name.
        extraParams?.let {
            params.putAll(extraParams)
        }
        wwkk.eventTracer().track(EVENT_KEY_DURATION_COLLECT, params)
        if (wwkk.isDebug()) {
            Log.v(
                TAG,
                "[ trace: $pageName ] $params"
            )
            Log.v(
                TAG,
                "[ traceDuration: $pageName ] $pageDuration"
            )
        }
    }

    fun refreshAppSessionId(newPage: String) {
        // Starts a new app session: the start record is taken and the totals are zeroed before the
        // new id is made.
        startRecord = PageTrace.obtain(startRecord, newPage)
        resetSessionDurations()
        val context = wwkk.app().applicationContext
        val curr = Utils.getIdentifier(context)
        val time = System.currentTimeMillis()
        appSessionId = Utils.md5("${curr}_app_${time}")
        wwkk.logDebug(
            TAG,
            "refreshAppSessionId: $appSessionId"
        )
    }

    override fun onAppEnterForeground(
        enterActivityName: String,
        realEnterActivity: WeakReference<Activity?>
    ) {
        wwkk.logDebug(
            TAG, "onAppEnterForeground: $realEnterActivity"
        )
        enterRecord = PageTrace.obtain(enterRecord, enterActivityName)
        handler.removeCallbacks(sessionTimeoutTask)
        PerformanceMonitor.instance.resume()
        activityPageOpened =
            PageType.activity.name == PageType.resolveType(enterActivityName, PageType.activity)
        // Example: left at elapsed 10000 and back at 100000 gives a gap of 90000 ≤ 120000, so the
        // session is kept. Back at 200000 gives 190000, so a new id is made before the "a while
        // apart" counts, and those counts carry it.
        val hasSession = lastPageLeaveTimestamp()
        if (!hasSession) {
            refreshAppSessionId(enterActivityName)
            reportOpenCount(enterActivityName, EVENT_OPEN_A_WHILE_APART)
            if (activityPageOpened) {
                reportOpenCount(enterActivityName, EVENT_R_OPEN_A_WHILE_APART)
            }
        }
        reportOpenCount(enterActivityName, EVENT_OPEN)
        if (activityPageOpened) {
            reportOpenCount(enterActivityName, EVENT_R_OPEN)
        }
        notifyListenersForeground(enterActivityName, realEnterActivity)
    }

    /** True when the app left the foreground no longer than [MAX_ALLOWABLE_INTERVAL] ago. */
    private fun lastPageLeaveTimestamp(): Boolean {
        val timeGap: Long
        val lp = leaveRecord
        if (lp != null) {
            // The gap uses elapsedRealtime, which keeps counting while the device sleeps.
            timeGap = SystemClock.elapsedRealtime() - lp.startRealtime
            if (timeGap <= MAX_ALLOWABLE_INTERVAL) {
                return true
            }
        }
        return false
    }

    override fun addListener(listener: AppStateListener) {
        synchronized(this.listeners) { this.listeners.add(listener) }
    }

    private fun reportOpenCount(toPage: String, openKey: String) {
        val params = hashMapOf<String, Any?>()
        // page_name holds the counter key rather than a page. Duration is always 0 and start_time
        // is wall-clock time.
        params["page_name"] = openKey
        params["page_type"] = PageType.count.name
        params["session_id"] = appSessionId
        params["duration"] = 0
        params["to_page"] = toPage
        params["start_time"] = System.currentTimeMillis()
        wwkk.eventTracer().track(EVENT_KEY_DURATION_COLLECT, params)
        if (wwkk.isDebug()) {
            Log.v(
                TAG,
                "[ trace: $openKey ]$params"
            )
        }
    }

    private fun reportDirectSessionDuration(pageTrace: PageTrace?, leaveActivityRecord: PageTrace?) {
        if (leaveActivityRecord != null && pageTrace != null) {
            // The duration comes from the records' realtime values, while start_time and end_time
            // come from their startTime values.
            val duration = leaveActivityRecord.startRealtime - pageTrace.startRealtime
            val params = hashMapOf<String, Any?>()
            params["page_name"] = "direct_session_duration"
            params["page_type"] = PageType.all_duration.name
            params["session_id"] = appSessionId
            params["duration"] = duration
            var fromPage = pageTrace.name
            if (fromPage != null && fromPage.isNotEmpty()) {
                params["from_page"] = fromPage
            }
            var toPage = leaveActivityRecord.name
            if (toPage != null && toPage.isNotEmpty()) {
                params["to_page"] = toPage
            }
            params["start_time"] = pageTrace.startTime
            params["end_time"] = leaveActivityRecord.startTime
            wwkk.eventTracer().track(EVENT_KEY_DURATION_COLLECT, params)
        }
    }

    /**
     * When onlyDuration is true (timeout), start, end and page fields are added from the records;
     * when false (recovery), only the totals are sent. A zero total sends nothing, but the totals
     * are reset in every case.
     */
    private fun reportSessionDurations(
        onlyDuration: Boolean,
        sessionDuration: Long,
        realSessionDuration: Long,
        sessionId: String
    ) {
        if (sessionDuration != 0L) {
            val params = hashMapOf<String, Any?>()
            params["page_name"] = "session_duration"
            params["page_type"] = PageType.all_duration.name
            params["duration"] = sessionDuration
            params["session_id"] = sessionId
            if (onlyDuration) {
                if (this.startRecord != null) {
                    params["start_time"] = startRecord!!.startTime
                }
                if (this.leaveRecord != null) {
                    params["end_time"] = leaveRecord!!.startTime
                    params["to_page"] = leaveRecord!!.name.orEmpty()
                }
                if (this.enterRecord != null) {
                    params["from_page"] = enterRecord!!.name.orEmpty()
                }
            }
            wwkk.eventTracer().track(EVENT_KEY_DURATION_COLLECT, params)
            if (wwkk.isDebug()) {
                Log.v(
                    TAG,
                    "[ trace: session_duration ]$params"
                )
                Log.d(
                    TAG,
                    "[ trace: session_duration ]$sessionDuration $sessionId"
                )
            }
        }
        if (realSessionDuration != 0L) {
            val params = hashMapOf<String, Any?>()
            params["page_name"] = "r_session_duration"
            params["page_type"] = PageType.all_duration.name
            params["duration"] = realSessionDuration
            params["session_id"] = sessionId
            if (onlyDuration) {
                if (this.startRecord != null) {
                    params["start_time"] = startRecord!!.startTime
                }
                if (this.leaveRecord != null) {
                    params["end_time"] = leaveRecord!!.startTime
                    params["to_page"] = leaveRecord!!.name.orEmpty()
                }
                if (this.enterRecord != null) {
                    params["from_page"] = enterRecord!!.name.orEmpty()
                }
            }
            wwkk.eventTracer().track(EVENT_KEY_DURATION_COLLECT, params)
            if (wwkk.isDebug()) {
                Log.v(
                    TAG,
                    "[ trace: r_session_duration ]$params"
                )
                Log.d(
                    TAG,
                    "[ trace: r_session_duration ]$realSessionDuration $sessionId"
                )
            }
        }
        resetSessionDurations()
    }

    private fun putSessionLong(key: String, value: Long) {
        SettingsStore.getInstance().setLong(key, value)
    }

    companion object {
        private const val TAG = "AppTracerImpl"
        private const val KEY_ACCUMULATIVE_DURATION_ONCE = "accumulative_duration_in_once_session"
        private const val KEY_ACCUMULATIVE_REAL_DURATION_ONCE = "accumulative_real_duration_in_once_session"
        private const val TRACER_SP_APP_SESSION = "tracer_caceh_app_session"
        private const val EVENT_KEY_DURATION_COLLECT = "duration_collect"
        private const val EVENT_OPEN = "open_count"
        private const val EVENT_R_OPEN = "r_open_count"
        private const val EVENT_OPEN_A_WHILE_APART = "open_count_a_while_apart"
        private const val EVENT_R_OPEN_A_WHILE_APART = "r_open_count_a_while_apart"
        private const val MAX_ALLOWABLE_INTERVAL = 120000L

        @Volatile
        private var instance: AppTracerImpl? = null

        /**
         * Returns null until init() has run.
         */
        fun getInstance(): AppTracerImpl? {
            return instance
        }

        /**
         * Double-checked creation on the volatile field builds one instance, but registration with
         * AppSdkRegistry happens on every call.
         */
        fun init() {
            var tracer = getInstance()
            if (tracer == null) {
                synchronized(this) {
                    tracer = getInstance()
                    if (tracer == null) {
                        tracer = AppTracerImpl()
                        instance = tracer
                    }
                }
            }
            AppSdkRegistry.registerAppTracer(tracer!!)
        }

    }

}
