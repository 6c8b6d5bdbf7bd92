/*
 * Groups the activities of one or more tasks into a session and reports the session when it
 * empties. `attachActivity` accepts an activity when the session is empty, when its task is
 * already known, or when the session has a current activity, in which case the new task id is
 * adopted. depth counts attached activities minus those destroyed in known tasks. Once it reaches
 * 0, `detachActivity` sends the session's created-activity list as a `TASK_SESSION_HDS` event and
 * error.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.text.TextUtils
import com.gardavio.android.armada.utility.TimeUtils
import org.json.JSONArray

internal class TaskSession(
    private val rootActivityName: String?,
    private val sessionOrigin: String?
) {
    /**
     * Set while an activity of a known task is started, cleared when that class stops.
     */
    private var currentActivity: String? = null
    private var depth = 0
    private var launcherIsRoot = false
    private val createdActivities = JSONArray()
    /**
     * Creation time in milliseconds as text, so sessions created in the same millisecond share an
     * id.
     */
    val sessionId: String

    private val taskIds = HashSet<Int>()

    init {
        sessionId = TimeUtils.getTimeMillis().toString()
    }

    fun hasCurrentActivity(): Boolean = !TextUtils.isEmpty(currentActivity)

    fun updateCurrentActivity(activity: Activity) {
        val taskId = activity.taskId
        if (taskIds.contains(taskId)) {
            currentActivity = activity.javaClass.name
        }
    }

    fun clearCurrentActivity(activity: Activity) {
        if (taskIds.contains(activity.taskId) && activity.javaClass
                .name == currentActivity
        ) {
            currentActivity = null
        }
    }

    fun attachActivity(activity: Activity): Boolean {
        val taskId = activity.taskId
        val activityName = activity.javaClass.name
        // first activity
        if (depth == 0) {
            // Always false when rootActivityName is null, since a class name is never null.
            launcherIsRoot = activityName == rootActivityName
            taskIds.add(taskId)
            pushActivity(activityName)
            return true
        }

        // same task
        if (taskIds.contains(taskId)) {
            pushActivity(activityName)
            return true
        }

        // start an active task, but with a different taskId
        if (!TextUtils.isEmpty(currentActivity)) {
            taskIds.add(taskId)
            pushActivity(activityName)
            return true
        }
        return false
    }

    fun detachActivity(activity: Activity): Boolean {
        val taskId = activity.taskId
        if (taskIds.contains(taskId)) {
            // Only activities of known tasks lower depth.
            depth--
        }

        // no activity of this session is left: report it
        if (depth <= 0) {
            if (ArmadaManager.eventListener != null) {
                val extras = HashMap<String, Any>()
                extras["launcher_is_root"] = launcherIsRoot
                if (sessionOrigin != null) {
                    extras["session_origin"] = sessionOrigin
                }
                extras["created_activities"] = createdActivities.toString()
                extras["session_id"] = sessionId

                ArmadaManager.eventListener?.trackEvent(
                    "TASK_SESSION_HDS",
                    extras
                )
                ArmadaManager.eventListener?.trackError(
                    "TASK_SESSION_HDS",
                    extras
                )
            }
            return true
        }
        return false
    }

    private fun pushActivity(activityName: String) {
        // Names are appended in attach order, and duplicates are kept.
        depth++
        createdActivities.put(activityName)
    }
}
