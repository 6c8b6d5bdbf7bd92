/*
 * Records activity lifecycle events for one session in a JSON array and reports them together in a
 * single event. Each record call appends an entry with the activity class name, its hash code, the
 * event name, and two offsets from when the tracker was built: one from TimeUtils and one from
 * elapsed realtime. The session id is the TimeUtils construction time as a string. The array is
 * never cleared here, so reportSession sends every event recorded so far.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.os.SystemClock
import com.gardavio.android.armada.utility.TimeUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 *
 * App activity currently state
 *
 * */
internal class SessionTracker {

    /**
     * Holds one lifecycle event; the hash code tells apart two instances of the same activity
     * class.
     */
    private class ActivityEventRecord(
            private val mActivityName: String,
            private val activityHash: Int,
            private val mEventName: String,
            private val eventTime: Long,
            private val elapsedTime: Long
    ){
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("activity", mActivityName)
            json.put("activity_hash", activityHash)
            json.put("event", mEventName)
            json.put("time", eventTime)
            json.put("real_time", elapsedTime)
            return json
        }
    }

    private val enterTime = TimeUtils.getTimeMillis()
    /**
     * elapsedRealtime is monotonic, so the real_time offsets never go backwards.
     */
    private val startElapsedTime = SystemClock.elapsedRealtime()
    private val mEventArray: JSONArray = JSONArray()

    val sessionId: String
        get() = "$enterTime"

    /**
     * The started activity count
     *
     * */
    var startedActivityCount = -1
        private set

    /**
     * Called when activity paused
     *
     */
    fun recordPause(activity: Activity) {
        recordEvent("pause", activity)
    }

    /**
     * Called when activity stopped
     *
     */
    fun recordStop(activity: Activity) {
        recordEvent("stop", activity)
    }

    /**
     * Called when activity resumed
     *
     */
    fun recordResume(activity: Activity) {
        recordEvent("resume", activity)
    }

    /**
     * Called when activity started
     *
     */
    fun recordStart(activity: Activity) {
        recordEvent("start", activity)
        // Only starts are counted and stops never decrement it; since it begins at -1, it reads 0
        // after the first start.
        ++startedActivityCount
    }

    /**
     * Report session data
     *
     * */
    fun reportSession() {
        // Skips building the params when no listener is set; the same map is then sent both as an
        // event and as an error.
        if (ArmadaManager.eventListener != null) {
            val params = HashMap<String, Any>()
            params["enter_time"] = enterTime
            params["session_id"] = sessionId
            val eventsJson = mEventArray.toString()
            params["events"] = eventsJson
            ArmadaManager.eventListener?.trackEvent("APP_SESSION_HDS", params)
            ArmadaManager.eventListener?.trackError("APP_SESSION_HDS", params)
        }
    }

    private fun recordEvent(eventName: String, activity: Activity) {
        val activityName = activity.javaClass.name
        val activityHash = activity.hashCode()
        // For example, an enter time of 1000 and a current time of 1500 give a time of 500.
        val eventTime = TimeUtils.getTimeMillis() - enterTime
        val elapsedTime = SystemClock.elapsedRealtime() - startElapsedTime

        val record = ActivityEventRecord(activityName, activityHash, eventName, eventTime, elapsedTime)
        try {
            mEventArray.put(record.toJson())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
