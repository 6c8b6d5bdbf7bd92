/*
 * Singleton front door to the performance monitors, passing calls on to BGStatTracker,
 * MonitorHandler, MemoryMonitor and the process-life plans. init must run first, since it hands
 * the same ReportChannel to each monitor; resume and scheduleMainCheck only act on the looper
 * monitor after that.
 */
package com.elrerel.common.performance

import android.app.Activity
import android.content.Context
import com.elrerel.common.performance.backgroundmonitor.BGStatTracker
import com.elrerel.common.performance.backgroundmonitor.MemoryMonitor
import com.elrerel.common.performance.processlife.ProcessLifePlanA
import com.elrerel.common.performance.processlife.ProcessLifePlanB

class PerformanceMonitor private constructor() {
    private val enabled = false

    fun isEnabled(): Boolean = enabled

    fun scheduleMainCheck() {
        MonitorHandler.getInstance().scheduleCheck()
    }

    fun init(context: Context, channel: ReportChannel) {
        BGStatTracker.getInstance().init(context, channel)
        MonitorHandler.getInstance().start(context, channel)
        // Both process-life plans share this one tracker.
        val tracker = AppInitTracker(context, channel)
        ProcessLifePlanA.init(context, channel, tracker)
        ProcessLifePlanB.init(context, channel, tracker)
    }

    fun resume() {
        MonitorHandler.getInstance().resume()
    }

    /**
     * Calls the same notifyServiceStart as enterRecord.
     */
    fun start() {
        BGStatTracker.getInstance().notifyServiceStart()
    }

    fun stop() {
        BGStatTracker.getInstance().notifyServiceStop()
    }

    /** An activity came to the front: the app is in the foreground. */
    fun enterRecord() {
        BGStatTracker.getInstance().notifyServiceStart()
    }

    fun trackActivity(activity: Activity) {
        MemoryMonitor.getInstance().trackActivity(activity)
    }

    /**
     * JvmName renames the getter so it does not clash on the JVM with the isEnabled() function
     * above; both read the same flag.
     */
    val isEnabled: Boolean
        @JvmName("isEnabledValue") get() = enabled

    private object InstanceHolder {
        private val INSTANCE = PerformanceMonitor()

        fun getInstance(): PerformanceMonitor = INSTANCE
    }

    companion object {
        fun getInstance(): PerformanceMonitor = InstanceHolder.getInstance()

        val instance: PerformanceMonitor
            /**
             * Renamed for the same reason, so it does not clash with getInstance(); both return
             * the one holder instance.
             */
            @JvmName("instanceValue") get() = InstanceHolder.getInstance()
    }
}
