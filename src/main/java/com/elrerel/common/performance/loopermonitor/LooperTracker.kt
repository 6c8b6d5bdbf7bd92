/*
 * Holds one process-wide LooperMonitor, which install creates and the start, stop and reset calls
 * drive; those calls do nothing before install. Config carries sampling and threshold values read
 * from LagMonitorConfig when it is constructed and offers chainable setters. The enums name method
 * categories for classifiers and the kinds of lag that are reported.
 */
package com.elrerel.common.performance.loopermonitor

import android.content.Context
import com.elrerel.common.performance.LagMonitorConfig
import com.elrerel.common.performance.ReportChannel
import java.util.Locale

object LooperTracker {
    /**
     * Null until the first install, and never cleared here.
     */
    private var monitor: LooperMonitor? = null

    fun createConfig(): Config {
        return Config()
    }
    class Config {
        var samplingInterval: Int = LagMonitorConfig.INSTANCE.sampleInterval
        var methodLagThreshold: Int = LagMonitorConfig.INSTANCE.minLagMs
        var dumpThreshold: Int = LagMonitorConfig.INSTANCE.reportInterval
        var freezeThreshold: Int = LagMonitorConfig.INSTANCE.stackDepth
        var recentUsageInterval: Int = LagMonitorConfig.INSTANCE.maxSamples
        var dirPath: String? = null
            private set

        /**
         * Prints only three of the fields; dumpThreshold, freezeThreshold and dirPath are left
         * out.
         */
        override fun toString(): String {
            return String.format(
                Locale.US,
                "samplingInterval=[%d] methodLagThreshold=[%d] recentUsageInterval=[%d]",
                samplingInterval, methodLagThreshold, recentUsageInterval
            )
        }

        /**
         * Returns the same instance so that setters can be chained.
         */
        fun withMethodLagThreshold(methodLagThreshold: Int): Config {
            this.methodLagThreshold = methodLagThreshold
            return this
        }

        fun withDirPath(dirPath: String): Config {
            this.dirPath = dirPath
            return this
        }
    }

    /**
     * Delegates to the monitor's pause(), not to a start method.
     */
    fun startMonitoring() {
        monitor?.pause()
    }

    fun stopMonitoring() {
        monitor?.stop()
    }

    /**
     * Delegates to the monitor's start().
     */
    fun resetMonitoring() {
        monitor?.start()
    }

    fun install(
        context: Context,
        config: Config,
        monitorConfig: ReportChannel,
        callback: LooperEventListener,
        blockWidget: Boolean
    ) {
        // A second install is ignored and keeps the first config, listener and channel.
        if (monitor != null) {
            return
        }
        monitor = LooperMonitor(context, config, monitorConfig, callback,blockWidget)
    }

    enum class METHOD_TYPE {
        INAPP,
        INAPP_WILDCARD,
        SYSTEM,
    }

    enum class LAG_TYPE {
        FREEZE,
        NORMAL,
        ROOT,
        API
    }
}
