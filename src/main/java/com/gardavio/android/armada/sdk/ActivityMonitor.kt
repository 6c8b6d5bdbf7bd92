/*
 * A single shared instance receives every activity lifecycle callback of the app once `register`
 * has run, and it does two jobs. First, it groups created activities into `TaskSession` objects
 * and drops each session once `detachActivity` reports it empty. Second, a material handed to
 * `setPendingMaterial` is attached to the next resumed activity that `AdActivityRegistry` flags.
 * That entry then collects timings and the activities resumed before and after it. When the
 * flagged activity is destroyed, a `VIOLATION_DETECTION` error is reported if a neighbour is
 * missing or under 500 ms of earlier visible time was recorded.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.RestrictTo
import com.gardavio.android.armada.core.BaseAdMaterial
import com.gardavio.android.armada.utility.ArmadaLog
import kotlin.LazyThreadSafetyMode

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ActivityMonitor private constructor() {

    /**
     * Passed as the origin of the next `TaskSession` created in `onActivityCreated` and reset to
     * null after every created activity, so a value set here applies to one creation only.
     */
    var currentActivityName: String? = null
    private var activityListener: SessionTracker? = null
    private val lifecycleCallbacks = LifecycleCallbacks()
    /**
     * Passed as the root activity name of each new `TaskSession`.
     */
    var previousActivityName: String? = null
        private set

    /**
     * One entry per group of tasks: added when a created activity fits no existing session,
     * removed when `detachActivity` returns true on destroy.
     */
    private val sessions = ArrayList<TaskSession>()
    /**
     * Snapshot written by `updateResumeTime` and read by `fillExtras`; it is 0 until
     * `updateResumeTime` has run.
     */
    private var totalResumeTime = 0L

    /**
     * The first session holding a started activity wins; the result is an empty string when none
     * does.
     */
    val activeSessionId: String
        get() {
            for (session in sessions) {
                if (session.hasCurrentActivity()) {
                    return session.sessionId
                }
            }
            return ""
        }

    /**
     * Adds the time since the last resume to the visible time summed by earlier pauses. For
     * example, a resume at 10000 ms, now 10300 ms and a summed showDuration of 700 give 1000. If
     * no resume is recorded, resumedTime is 0 and the result stays 0. Returns whether a resumed
     * activity record exists.
     */
    fun updateResumeTime(): Boolean {
        totalResumeTime = 0L
        if (lifecycleCallbacks.resumedTime != 0L) {
            // A zero gap yields 0 and drops the summed showDuration as well.
            totalResumeTime = if (SystemClock.elapsedRealtime() - lifecycleCallbacks.resumedTime > 0) {
                SystemClock.elapsedRealtime() - lifecycleCallbacks.resumedTime + lifecycleCallbacks.showDuration
            } else {
                0L
            }
        }
        return lifecycleCallbacks.lastRecord != null
    }

    /**
     * Empty between the last activity stop and the next first start, when no tracker exists.
     */
    val listenerActivityName: String
        get() = activityListener?.sessionId ?: ""

    /**
     * Returns -1 when no tracker exists.
     */
    val listenerIndex: Int
        get() = activityListener?.startedActivityCount ?: -1

    private var registeredApp: Application? = null

    /** Starts following the app's activities, which the show checks and session ids read. */
    @Synchronized
    fun register(app: Application) {
        // The identity check makes repeat calls with the same Application do nothing, so callbacks
        // are not registered twice.
        if (registeredApp !== app) {
            registeredApp = app
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }
    }

    /**
     * The snapshot waits for the next resume of a monitored activity; a second call before that
     * replaces it.
     */
    fun setPendingMaterial(material: BaseAdMaterial) {
        lifecycleCallbacks.pendingData = MaterialMapper.fromMaterial(material)
    }

    /**
     * If no activity has started yet, firstStartTime is 0 and launchDuration is the time since
     * boot.
     */
    fun fillExtras(extras: MutableMap<String, Any>?) {
        if (extras == null) {
            return
        }

        lifecycleCallbacks.lastRecord?.also { record ->
            record.name?.also { extras["beforeActivity2"] = it }
        }
        extras["totalResumeTime"] = totalResumeTime
        extras["launchDuration"] = SystemClock.elapsedRealtime() - lifecycleCallbacks.firstStartTime
    }

    /**
     * Fields here are only changed from lifecycle callbacks and the main-looper handler, so they
     * all run on the main thread.
     */
    inner class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        /**
         * Consumed and nulled by the first monitored resume that has no entry in
         * pendingViolations.
         */
        internal var pendingData: ViolationData? = null
        /**
         * Most recently resumed activity; previousRecord and currentRecord hold the two resumed
         * before it.
         */
        internal var lastRecord: ActivityRecord? = null
        private var previousRecord: ActivityRecord? = null
        private var currentRecord: ActivityRecord? = null

        /**
         * Number of started but not yet stopped activities; 0 means the app has no visible
         * activity.
         */
        private var startedCount = 0
        /**
         * Keyed by the activity's hashCode, so one entry exists per activity instance.
         */
        private val pendingViolations = HashMap<Int, ViolationData>()

        internal var firstStartTime = 0L

        /**
         * resumedTime is the last resume instant; showDuration sums the visible intervals of all
         * activities since the first start.
         */
        internal var resumedTime = 0L
        internal var showDuration = 0L

        override fun onActivityResumed(activity: Activity) {
            resumedTime = SystemClock.elapsedRealtime()
            // Shifts the history before lastRecord is overwritten. After resumes A, B and C, the
            // step at C leaves previousRecord = A and currentRecord = B.
            previousRecord = currentRecord
            currentRecord = lastRecord

            val record = ActivityRecord()
            record.name = activity.javaClass.name
            record.hashCodeValue = activity.hashCode()

            // Attaches the pending material only once per activity instance. Its totalResumeTime
            // takes the visible time that came before this activity.
            if (isMonitored(activity) && pendingViolations[activity.hashCode()] == null) {
                pendingData?.duplicate()?.also {
                    it.launchDuration = SystemClock.elapsedRealtime() - firstStartTime
                    it.beforeActivity1 = previousRecord
                    it.beforeActivity2 = currentRecord
                    it.totalResumeTime = showDuration
                    it.materialActivity = record
                    pendingViolations[activity.hashCode()] = it
                    pendingData = null
                }
            }

            // Resetting the timestamp on every resume means each pause adds only the latest
            // visible interval.
            pendingViolations[activity.hashCode()]?.also {
                it.timestamp = SystemClock.elapsedRealtime()
            }

            lastRecord = record

            activityListener?.recordResume(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            showDuration += SystemClock.elapsedRealtime() - resumedTime
            if (isMonitored(activity)) {
                pendingViolations[activity.hashCode()]?.also {
                    // Adds the interval since this activity's latest resume to its own visible
                    // time.
                    it.showDuration = it.showDuration + (SystemClock.elapsedRealtime() - it.timestamp)
                }
            }
            activityListener?.recordPause(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            startedCount++

            if (startedCount == 1) {
                firstStartTime = SystemClock.elapsedRealtime()
                activityListener = SessionTracker()
            }

            activityListener?.recordStart(activity)

            // Each session takes the activity as current only if it owns the activity's task.
            for (session in sessions) {
                session.updateCurrentActivity(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            activityListener?.recordStop(activity)

            startedCount--
            if (startedCount == 0) {
                previousRecord = null
                currentRecord = null
                lastRecord = null
                resumedTime = 0
                showDuration = 0

                if (activityListener != null) {
                    activityListener?.reportSession()
                    activityListener = null
                }
            }

            for (session in sessions) {
                session.clearCurrentActivity(activity)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            var newTask = true
            // The first session that accepts the activity owns it; only when none accepts is a new
            // session made.
            for (session in sessions) {
                if (session.attachActivity(activity)) {
                    newTask = false
                    break
                }
            }

            if (newTask) {
                val session = TaskSession(previousActivityName, currentActivityName)
                session.attachActivity(activity)
                sessions.add(session)
            }
            currentActivityName = null
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {
            // Finished sessions are gathered first and removed after the loop, so the list is not
            // changed while it is iterated.
            val finishedSessions = ArrayList<TaskSession>()
            for (session in sessions) {
                if (session.detachActivity(activity)) {
                    finishedSessions.add(session)
                }
            }
            sessions.removeAll(finishedSessions)

            if (!isMonitored(activity)) {
                return
            }

            val hashCode = activity.hashCode()
            val data = pendingViolations[hashCode] ?: return

            val lastActivity = lastRecord

            // While the destroyed activity is still the last resumed, its successor is unknown.
            // The delayed lambda reads lastRecord when it runs, giving the next activity 500 ms to
            // resume.
            if (lastActivity == null || lastActivity.hashCodeValue == hashCode) {
                // give the next activity time to resume before checking
                mainHandler.postDelayed({ checkPendingViolation(hashCode, lastRecord) }, 500)
            } else {
                data.afterActivity = lastActivity
                // Reported if either earlier activity is missing or under 500 ms was visible
                // before; for example, totalResumeTime 300 is reported.
                if (data.beforeActivity1 == null || data.beforeActivity2 == null || data.totalResumeTime < 500) {
                    reportViolation(data.duplicate())
                }
                // The entry is dropped whether it was reported or not.
                pendingViolations.remove(hashCode)
            }
        }

        private fun isMonitored(activity: Activity): Boolean =
            AdActivityRegistry.instance.isAdActivity(
                activity::class.java.canonicalName
            )

        /**
         * Removing the entry first means each activity is checked at most once. A record equal to
         * the destroyed activity is not taken as its successor.
         */
        private fun checkPendingViolation(key: Int, afterActivity: ActivityRecord?) {
            val data = pendingViolations.remove(key)
            if (data != null) {
                if (afterActivity != null && afterActivity.hashCodeValue != key) {
                    data.afterActivity = afterActivity
                }
                // Unlike the immediate path, a still-missing successor is also a reason to report.
                if (data.beforeActivity1 == null || data.beforeActivity2 == null || data.afterActivity == null || data.totalResumeTime < 500) {
                    reportViolation(data.duplicate())
                }
            }
        }

        /**
         * Nullable fields are added only when present; the event goes nowhere if no event listener
         * is set.
         */
        private fun reportViolation(data: ViolationData) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.debug("ViolationDetection $data")
            }

            val extras = HashMap<String, Any>()
            extras["adspace"] = data.adspace
            data.placement?.also { extras["placement"] = it }
            extras["materialType"] = data.materialType
            data.template?.also { extras["template"] = it }
            data.beforeActivity1?.name?.also { extras["beforeActivity1"] = it }
            data.beforeActivity2?.name?.also { extras["beforeActivity2"] = it }
            data.materialActivity?.name?.also { extras["materialActivity"] = it }
            data.afterActivity?.name?.also { extras["afterActivity"] = it }
            extras["showDuration"] = data.showDuration
            extras["launchDuration"] = data.launchDuration
            extras["totalResumeTime"] = data.totalResumeTime

            ArmadaManager.eventListener?.trackError("VIOLATION_DETECTION", extras)
        }
    }

    /**
     * Snapshot of a resumed activity; records are matched by hashCodeValue, not by name.
     */
    internal class ActivityRecord {
        var name: String? = null
        var hashCodeValue: Int = 0
    }

    internal class ViolationData {
        var timestamp: Long = 0
        var adspace: Int = 0
        var placement: String? = null
        var materialType: Int = 0
        var template: String? = null
        var beforeActivity1: ActivityRecord? = null
        var beforeActivity2: ActivityRecord? = null
        var materialActivity: ActivityRecord? = null
        var afterActivity: ActivityRecord? = null
        var launchDuration: Long = 0
        var showDuration: Long = 0
        var totalResumeTime: Long = 0

        /**
         * Copies field by field; the ActivityRecord references are shared with the source, not
         * copied.
         */
        private constructor(data: ViolationData) {
            this.timestamp = data.timestamp
            this.adspace = data.adspace
            this.placement = data.placement
            this.materialType = data.materialType
            this.template = data.template
            this.beforeActivity1 = data.beforeActivity1
            this.beforeActivity2 = data.beforeActivity2
            this.materialActivity = data.materialActivity
            this.afterActivity = data.afterActivity
            this.launchDuration = data.launchDuration
            this.showDuration = data.showDuration
            this.totalResumeTime = data.totalResumeTime
        }

        constructor()

        fun duplicate(): ViolationData {
            return ViolationData(this)
        }

        override fun toString(): String {
            return "VDData{" +
                    "adspace=" + adspace +
                    ", placement='" + placement + '\''.toString() +
                    ", materialType=" + materialType +
                    ", template='" + template + '\''.toString() +
                    ", beforeActivity1='" + beforeActivity1?.name + '\''.toString() +
                    ", beforeActivity2='" + beforeActivity2?.name + '\''.toString() +
                    ", materialActivity='" + materialActivity?.name + '\''.toString() +
                    ", afterActivity='" + afterActivity?.name + '\''.toString() +
                    ", launchDuration=" + launchDuration +
                    ", showDuration=" + showDuration +
                    ", totalResumeTime=" + totalResumeTime +
                    '}'.toString()
        }
    }

    /**
     * Fills only the material fields; the activity and timing fields are set when a monitored
     * activity resumes.
     */
    object MaterialMapper {
        fun fromMaterial(material: BaseAdMaterial): ViolationData {
            return ViolationData().also {
                it.adspace = material.adSpace
                it.materialType = material.materialType()
                it.placement = material.placementId
                it.template = material.sourceInfo.name
            }
        }
    }

    companion object {
        /**
         * Uses the main looper, so delayed checks run on the same thread as the lifecycle
         * callbacks.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Created on first access; the synchronized mode ensures only one instance is built across
         * threads.
         */
        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ActivityMonitor()
        }

        val instance: ActivityMonitor
            get() = instanceHolder.value
    }
}
