/*
 * Connects the Tracer library to the app's recorder and app tracer. start registers a delegate
 * that copies each usage record into a fresh HashMap, prints a two-line column dump when debug is
 * on and passes the copy to wwkk.getRecorder(). It then routes activity enter and exit events to
 * the tracer's event recorder and sets a two-minute session timeout. trackBatch does nothing until
 * start has finished.
 */
package com.dorvitec.business.tracking

import android.app.Activity
import android.app.Application
import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.TracerDelegate
import com.valtarel.tracker.tracer.TracerFacade
import com.cloud.us.session.SessionConfig
import com.dorvitec.business.func.apptracer.AppStateListener
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference

class TracerManager private constructor() {
    companion object {
        @Volatile
        private var instance: TracerManager? = null

        /**
         * Creates the instance on the first call under a lock on the class, so concurrent first
         * calls get the same object.
         */
        fun getInstance(): TracerManager? {
            if (instance == null) {
                synchronized(TracerManager::class.java) {
                    if (instance == null) setInstance(TracerManager())
                }
            }
            return instance
        }
        fun setInstance(manager: TracerManager?) { instance = manager }
    }

    /**
     * Set only at the end of start; trackBatch drops messages before that.
     */
    private var initialized = false

    fun start(application: Application) {
        val delegate: TracerDelegate = object:TracerDelegate {
            override fun recordUsage(type: String, path: String, params: MutableMap<String, String>?) {
                // the tracer hands a null map for a record it could not build (TracerDelegate)
                val values = params.orEmpty()
                // The recorder receives this new HashMap, never the tracer's own map.
                val values_tmp = HashMap<String, String>()
                for (entry in values.entries) { values_tmp[entry.key] = entry.value }

                if (wwkk.isDebug()) {
                    // PAGE records are always labelled PAGE_DURATION; other paths use sub_type and
                    // fall back to the path itself.
                    val subType = if ("PAGE" == path) "PAGE_DURATION" else (values["sub_type"] ?: path)
                    val sb = StringBuilder()
                    val origin = (values["origin"] ?: "null")
                    // Keeps the text before the first underscore, e.g. origin "PUSH_open" gives
                    // "PUSH"; without an underscore the whole origin is kept.
                    val originPrefix = origin.substring(0, if (origin.contains("_")) origin.indexOf("_") else origin.length)
                    val sessionId = if ("SESSION" == path) values.get("id") else values.get("session")

                    // Null values print as "null" through String.format, so a missing gesid or
                    // session still keeps its column width.
                    sb.append(String.format("%-4s", values.get("gesid")))
                     .append(String.format("%-8s ", sessionId))

                    // Both branches pad path and sub type to 22 characters together (8+14 or
                    // 6+16), which keeps the origin column aligned.
                    if ("SESSION" == path) {
                        sb.append(String.format("%-8s", path))
                         .append(String.format("%-14s", subType))
                    } else {
                        sb.append(String.format("%-6s", path))
                         .append(String.format("%-16s", subType))
                    }

                    sb.append(String.format("%-13s", originPrefix))
                    if (subType.startsWith("SESSION_")) {
                        sb.append("origin_name=").append(values["origin_name"] ?: "null")
                    } else {
                        sb.append("name=").append(values["name"] ?: "null")
                    }
                    if ("PAGE" == path) {
                        sb.append(", id=").append(values["id"] ?: "null")
                    } else if ("CLICK" == subType) {
                        sb.append(", page_id=").append(values["page_id"] ?: "null")
                    } else if ("AD" == path) {
                        sb.append(", page_id=").append(values["page_id"] ?: "null")
                    }
                    sb.append("\n")
                    // Only PAGE_ sub types get the origin and target line, and duration is added
                    // only when the sub type contains DURATION, as it does for every PAGE path.
                    if (subType.startsWith("PAGE_")) {
                        sb.append("    origin_id=").append(values["origin_id"] ?: "null")
                            .append(", target_id=").append(values["target_id"] ?: "null")
                            .append(", origin_name=").append(values["origin_name"] ?: "null")
                        if (subType.contains("DURATION")) {
                            sb.append(", duration=").append(values.get("duration"))
                        }
                    } else if ("AD" == path) {
                        sb.append("     ad_session=").append(values["id"] ?: "null")
                    }
                    wwkk.debugLog("UBT_DUMP", sb.toString())
                }
                wwkk.getRecorder().recordUsage(type, path, values_tmp)
            }

            override fun getSessionInterval(): Long = SessionConfig.getSessionInterval()
            override fun getUserId(): String = wwkk.getAppTracer().getUserId()
        }
        Tracer.init2(application, wwkk.isDebug(), delegate)

        // Fetched once here; if it is null, the activity listener below forwards nothing.
        val eventRecorder = Tracer.getInstance().getEventRecorder()
        wwkk.getAppTracer().addStateListener(object : AppStateListener {
            override fun onActivityEnter(enterActivityName: String, realEnterActivity: WeakReference<Activity>) {
                if (eventRecorder != null) { eventRecorder.scheduleActivityShow(realEnterActivity) }
            }

            override fun onActivityExit(lastActivityName: String, realLastActivity: WeakReference<Activity>) {
                if (eventRecorder != null) { eventRecorder.notifyActivityLeave(realLastActivity) }
            }
        })

        // 120000 ms is two minutes.
        Tracer.getInstance().setSessionTimeout(120000L)
        initialized = true
    }

    fun trackBatch(batchId: String) {
        if (initialized) TracerFacade.logMessage(batchId)
    }
}
