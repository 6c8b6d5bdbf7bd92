/*
 * Watches the main looper through LooperTracker and turns its lag callbacks into records sent over
 * a ReportChannel. start stores the context and channel, builds one shared tracker config on the
 * first call, installs the tracker with this object as listener and marks it running.
 * scheduleCheck and resume then pause and resume it, and a delayed main-thread task does the
 * pausing. Each lag callback moves to an IO thread, is filtered by per-type thresholds and is
 * built into a key/value record with a short stack, which goes to the channel until a record cap
 * is reached. Thresholds, the tracker config, the channel and the singleton live in the companion
 * and are shared by every caller.
 */
package com.elrerel.common.performance

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.elrerel.common.performance.backgroundmonitor.utils.BGRunner
import com.elrerel.common.performance.backgroundmonitor.utils.Logger
import com.elrerel.common.performance.backgroundmonitor.utils.ProcessUtils
import com.elrerel.common.performance.loopermonitor.LooperEventListener
import com.elrerel.common.performance.loopermonitor.LooperTracker
import java.io.File
import java.util.Locale

/**
 * Reached only through getInstance, since the constructor is private; this object is the listener
 * LooperTracker calls back.
 */
internal class MonitorHandler private constructor() : LooperEventListener {

    private var appContext: Context? = null
    /**
     * True while the tracker runs rather than being paused; start, pauseTracker and resume write
     * it, the last two while holding the lock on this object.
     */
    private var started = false

    /**
     * Counts every record passed to printRecord, including those past the cap, so the cap applies
     * once per process lifetime.
     */
    private var recordedCount = 0

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pauseTask = object : Runnable {
        override fun run() {
           // Drops any other queued copy of this task so that a pause posted twice runs only once.
           mainHandler.removeCallbacks(this)
            pauseTracker()
        }
    }

    /**
     * Keys of the record map built by buildRecord; statKey is the name the channel receives with
     * each record.
     */
    private val deviceKey = "device"
    private val statKey = "path_method_lag_stat"
    private val processKey = "lag_process"
    private val typeKey = "lag_type"
    private val costKey = "lag_cost"
    private val stackKey = "lag_stack"
    private val msgIdKey = "lag_msg_id"

    private val methodKey = "method"
    private val methodLineKey = "method_line"
    private val parentMethodKey = "p_method"
    private val parentMethodLineKey = "p_method_line"

    private val appNameKey = "app_name"

    /**
     * Class-name prefixes that classifyMethod checks after the channel's keys; a match here yields
     * INAPP_WILDCARD instead of INAPP.
     */
    private val inAppPrefixes = HashSet<String>()

    private fun printRecord(map: Map<String, Any>) {
        if (PerformanceMonitor.getInstance().isEnabled) {
            // Copies the map without the stack so the stack can be logged below one trimmed line
            // at a time instead of as a single value.
            val temp = HashMap(map)
            temp.remove(stackKey)
            Logger.logDebug("MonitorCompat-lag", String.format("--------- add lag record. recordedCount=[%d]", recordedCount))

            for (entry in temp.entries) {
                val key = entry.key
                val value = entry.value
                Logger.logDebug("MonitorCompat-lag", String.format("%-20s : %s", key, value))
            }

            Logger.logDebug("MonitorCompat-lag", "- short stack:")

            map[stackKey].toString()
                    .split("\n".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .forEach {
                        Logger.logDebug("MonitorCompat-lag", String.format("\tat %s", it.trim { it <= ' ' }))
                    }

            Logger.logDebug("MonitorCompat-lag", "---------")
        }

        val max = maxRecordCount
        // Post-increment compares the old count: with maxRecordCount 100, calls with counts 0 to
        // 99 are reported and the 101st call onward is only counted.
        if (recordedCount++ < max) {
            monitorConfig?.report(statKey, map)
        }
    }

    /**
     * Classifies a frame in three steps: null is SYSTEM, a class starting with any channel key is
     * INAPP, and a class matching inAppPrefixes is INAPP_WILDCARD; everything else is SYSTEM.
     */
    override fun classifyMethod(
        element: StackTraceElement?
    ): LooperTracker.METHOD_TYPE {
        if (element == null) return LooperTracker.METHOD_TYPE.SYSTEM

        val className = element.className
        val keys = monitorConfig?.getKeys()
        if (keys != null && keys.isNotEmpty()) {
            for (prefix in keys) {
                if (className.startsWith(prefix)) {
                    return LooperTracker.METHOD_TYPE.INAPP
                }
            }
        }

        if (matchesInAppPrefix(element)) {
            return LooperTracker.METHOD_TYPE.INAPP_WILDCARD
        }

        return LooperTracker.METHOD_TYPE.SYSTEM
    }

    private fun pauseTracker() {
        // Quick unlocked check; the state change itself happens under the same lock that resume
        // uses.
        if (started.not()) return
        synchronized(this) {
            Logger.logInfo("MonitorCompat", "LooperTracker.pause")
            LooperTracker.startMonitoring()
            started = false
        }
    }

    private fun matchesInAppPrefix(element: StackTraceElement): Boolean {
        val className = element.className
        for (prefix in inAppPrefixes) {
            if (className.startsWith(prefix)) {
                return true
            }
        }
        return false
    }

    /**
     * True once start has created the shared tracker config; unlike started, it stays true while
     * the tracker is paused.
     */
    val isStarted: Boolean
        get() = trackerConfig != null

    private fun getDataDir(): File {
        // Requires start to have set appContext first; called any earlier, the !! throws a
        // NullPointerException.
        val context: Context = appContext!!

        val appContext = context.applicationContext
        val filesDir = appContext.filesDir
        // One subdirectory of the app's files directory, named after the looper thread name from
        // LagMonitorConfig and created on first use.
        val file = File(filesDir, LagMonitorConfig.INSTANCE.getLooperThreadName())
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    private fun useNoOpConfig() {
        monitorConfig = NoOpConfig()
    }

    override fun onLag(
        msgId: Long,
        type: LooperTracker.LAG_TYPE,
        stackTrace: Array<StackTraceElement>?,
        lagAtLeast: Double
    ) {
        // buildRecord reads frames 0 and 1, so traces with fewer than two frames are dropped here.
        if (stackTrace == null || stackTrace.size < 2) return
        val looperProcessor = BGRunner.ThreadType.IO

        // Moves checking, record building and reporting off the calling thread onto the IO runner.
        BGRunner.execute(Runnable {
            checkLag(msgId, type, stackTrace, lagAtLeast)
        }, looperProcessor)
    }

    override fun onIdle(usagePercent: Int) {
        if (PerformanceMonitor.getInstance().isEnabled) {
            Logger.logInfo("MonitorCompat", String.format("usagePercent: [%d]", usagePercent))
        }
    }

    override fun onMessage(messageLevel: Int, msg: String) {
        if (PerformanceMonitor.getInstance().isEnabled) {
            // Levels above Log.INFO, such as WARN and ERROR, go to the separate "MonitorCompat-w"
            // tag.
            Logger.logWithLevel(messageLevel, if (messageLevel > Log.INFO) "MonitorCompat-w" else "MonitorCompat", msg)
        }
    }

    override fun onMessageStart(lastMessageCost: Long) {
        if (PerformanceMonitor.getInstance().isEnabled) {
            Logger.logDebug("MonitorCompat", String.format("MainLooperMessageStarted, msgId: $lastMessageCost"))
        }
    }

    override fun onMessageEnd(lastMessageCost: Long) {
        if (PerformanceMonitor.getInstance().isEnabled) {
            Logger.logDebug("MonitorCompat", String.format("MainLooperMessageFinished, msgId: $lastMessageCost"))
        }
    }

    // ************************************************************************
    // **********                      外部接口                        **********
    // ************************************************************************

    fun scheduleCheck() {
        // Each call pushes the pending pause back to pauseDelay (10 s) from now, so the tracker
        // pauses only after 10 s without a call; nothing is posted before start or while paused.
        if (isStarted && started) {
            mainHandler.removeCallbacks(pauseTask)
            mainHandler.postDelayed(pauseTask, pauseDelay)
        }
    }

    fun start(context: Context, config: ReportChannel) {
        // Must come before getDataDir below, which reads appContext.
        this.appContext = context.applicationContext
        monitorConfig = config

        if (config == null) {
            useNoOpConfig()
        }

        // The config lives in the companion, so it is built only on the first start; later calls
        // reuse it and only reinstall.
        if (trackerConfig == null) {
            trackerConfig = LooperTracker.createConfig().apply {
                withDirPath(getDataDir().absolutePath)
                withMethodLagThreshold(sampleRate)
            }

            if (PerformanceMonitor.getInstance().isEnabled) {
                Logger.logInfo("MonitorCompat", String.format("monitor.init config: %s", trackerConfig))
                Logger.logInfo("MonitorCompat", String.format("threshold  root=[%f] api=[%f]", rootThreshold, apiThreshold))
            }
        }

        // Runs on every start call and registers this object as the listener for the callbacks in
        // this class.
        LooperTracker.install(appContext!!, trackerConfig!!, monitorConfig!!, this, PerformanceMonitor.getInstance().isEnabled)
        // Cancels any pending pause and resets the tracker before it is marked running.
        stopTracker()
        started = true
        Logger.logInfo("MonitorCompat", "LooperTracker.start")
    }

    private fun checkLag(
        msgId: Long,
        lag_type: LooperTracker.LAG_TYPE,
        stackTrace: Array<StackTraceElement>,
        lagAtLeast: Double
    ) {

        if (PerformanceMonitor.getInstance().isEnabled) {
            // Debug dump only for FREEZE or NORMAL lags longer than logThreshold (2000 ms); API
            // and ROOT lags never reach it.
            if (lagAtLeast > logThreshold
                    && (lag_type == LooperTracker.LAG_TYPE.FREEZE || lag_type == LooperTracker.LAG_TYPE.NORMAL)) {
                Logger.logDebug("MonitorCompat-stack", String.format("lag occurs! msgId=[%d] type=[%s] lagAtLeast=[%6.2fms]", msgId, lag_type.name, lagAtLeast))
                for (elem in stackTrace) {
                    Logger.logDebug("MonitorCompat-stack", String.format("\t%s.%s:%d\n", elem.className, elem.methodName, elem.lineNumber))
                }
            }
        }

        // Each type has its own threshold: an API lag of 600 ms is reported (≥ 500), a ROOT lag of
        // 600 ms is not (needs 2000), and NORMAL lags are never reported.
        if ((lagAtLeast >= apiThreshold && lag_type == LooperTracker.LAG_TYPE.API)
                || (lagAtLeast >= rootThreshold && lag_type == LooperTracker.LAG_TYPE.ROOT)
                || (lagAtLeast >= freezeThreshold && lag_type == LooperTracker.LAG_TYPE.FREEZE)) {
            if (PerformanceMonitor.getInstance().isEnabled) {
                Logger.logWarn("MonitorCompat-lag", String.format("lag occurs! msgId=[%d] type=[%s] lagAtLeast=[%6.2fms]", msgId, lag_type.name, lagAtLeast))
            }
            reportLag(msgId, lag_type, stackTrace, lagAtLeast)
        }
    }

    private fun stopTracker() {
        // Removes any pending pause before the reset, so a queued pauseTask cannot act after it.
        mainHandler.removeCallbacks(pauseTask)
        synchronized(this) {
            LooperTracker.resetMonitoring()
        }
    }

    private fun buildRecord(msgId: Long, type: LooperTracker.LAG_TYPE, elements: Array<StackTraceElement>, timeCost: Double): Map<String, Any> {
        // onLag guarantees at least two frames: the lagging method and its caller.
        val method = elements[0]
        val parentMethod = elements[1]
        val stackBuilder = StringBuilder()
        var count = 0
        for (elem in elements) {
            val className = elem.className
            // frames outside the configured prefixes are counted; the short stack stops at the third one
            val inApp = monitorConfig?.getKeys()?.any { className.startsWith(it) } ?: false
            if (!inApp) {
                count++
            }

            // Frames are appended until the third frame outside the prefixes: for frames in, out,
            // in, out, out the counts are 0, 1, 1, 2, 3, so the first four are kept; with no keys,
            // only the first two frames are kept.
            if (count < 3) {
                stackBuilder.append(String.format("\t%s.%s:%s\n", elem.className, elem.methodName, elem.lineNumber))
            }
        }

        val map = HashMap<String, Any>()
        map[typeKey] = type.name
        map[msgIdKey] = msgId
        // Truncated to whole milliseconds, so 612.8 becomes "612"; counts and line numbers are
        // also stored as strings.
        map[costKey] = "" + timeCost.toInt()
        map[methodKey] = String.format("%s.%s", method.className, method.methodName)
        map[methodLineKey] = "" + method.lineNumber
        map[parentMethodKey] = String.format("%s.%s", parentMethod.className, parentMethod.methodName)
        map[parentMethodLineKey] = "" + parentMethod.lineNumber
        map[stackKey] = stackBuilder.toString()
        map[processKey] = ProcessUtils.getProcessSuffix(appContext!!)
        map[deviceKey] = getDeviceTag()
        // The app's display name from resources, read through the stored application context.
        map[appNameKey] = appContext!!.resources.getString(R.string.app_name)
        return map
    }

    private fun reportLag(msgId: Long, type: LooperTracker.LAG_TYPE, elements: Array<StackTraceElement>, timeCost: Double) {
        // Lags seen in other processes are checked but never built into records or reported.
        if (!ProcessUtils.isMainProcess(appContext!!)) return
        val record = buildRecord(msgId, type, elements, timeCost)
        printRecord(record)
    }

    fun resume() {
        // Cancels any pending pause, then restarts only if start has run and the tracker is
        // paused; while it is running, nothing else happens.
        mainHandler.removeCallbacks(pauseTask)
        if (isStarted && !started) {
            synchronized(this) {
                Logger.logInfo("MonitorCompat", "LooperTracker.resume")
                LooperTracker.stopMonitoring()
                started = true
            }
        }
    }

    /**
     * Discards every report and returns no keys, so classifyMethod finds no INAPP frames and
     * buildRecord counts every frame as outside the prefixes.
     */
    private class NoOpConfig internal constructor(): ReportChannel {
        override fun report(statKey: String, data: Map<*, *>) {
            return
        }

        override fun getKeys(): List<String> = ArrayList()
    }

    companion object MonitorCompanion {
        /**
         * Thresholds are in milliseconds and are compared with lagAtLeast in checkLag.
         */
        private var sampleRate = 100
        private var logThreshold = 2000.0  // 2s
        private var freezeThreshold = 5000.0  // 5s
        private var rootThreshold = 2000.0  // 2s
        private var apiThreshold = 500.0 // 500ms
        /**
         * Delay in milliseconds between the last scheduleCheck call and the pause.
         */
        private var pauseDelay = 10 * 1000L
        /**
         * Cap on records passed to the channel per process; see printRecord.
         */
        private var maxRecordCount: Long = 100
        private var trackerConfig: LooperTracker.Config? = null
        private var monitorConfig: ReportChannel? = null
        private var instance: MonitorHandler? = null
        /**
         * Built once when the companion is initialised, so getInstance always returns that one
         * object.
         */
        private val sharedInstance = instance ?: synchronized(this) {
            instance ?: MonitorHandler().also { instance = it }
        }

        fun getDeviceTag(): String {
            // Each part has non-word characters replaced by underscores, then all are joined by
            // hyphens and lowercased: "Big Co", "X-1", 30 and "build.host" give
            // "big_co-x_1-30-build_host".
            return "${Build.MANUFACTURER.replace("\\W".toRegex(), "_")}-${Build.MODEL.replace("\\W".toRegex(), "_")}-${Build.VERSION.SDK_INT}-${Build.HOST.replace("\\W".toRegex(), "_")}".toLowerCase(Locale.ENGLISH)
        }

        fun getInstance(): MonitorHandler {
            return sharedInstance
        }
    }
}
