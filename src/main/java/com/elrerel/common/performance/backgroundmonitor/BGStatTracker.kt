/*
 * Samples this process's CPU time, network traffic, threads, file descriptors, PSS and activity
 * count around background transitions and reports the changes through a ReportChannel. init stores
 * the channel, binds MonitorService and listens for the screen turning on or off.
 * onEnterBackground takes a snapshot and schedules reports at fixed delays, while entering
 * foreground or a screen change schedules one report once enough time has passed. All scheduled
 * work shares one BGRunner tag, so each foreground or background transition cancels whatever is
 * still pending. Each report measures against the previous snapshot and then replaces it.
 */
package com.elrerel.common.performance.backgroundmonitor

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.TrafficStats
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import com.elrerel.common.performance.AppStateService
import com.elrerel.common.performance.MonitorHandler
import com.elrerel.common.performance.PerformanceMonitor
import com.elrerel.common.performance.ReportChannel
import com.elrerel.common.performance.backgroundmonitor.utils.BGRunner
import com.elrerel.common.performance.backgroundmonitor.utils.Logger
import com.elrerel.common.performance.backgroundmonitor.utils.ProcStatReader
import com.elrerel.common.performance.backgroundmonitor.utils.ProcessUtils
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class BGStatTracker {

    /**
     * Set by init; the !! uses in binding, receiver registration and sampling require init to have
     * run first.
     */
    private var appContext: Context? = null
    
    /**
     * Assigned asynchronously once the service connects and cleared on disconnect; it is null
     * until then.
     */
    private var monitorService: AppStateService? = null

    private val resourceSampler: ResourceSampler = ResourceSampler()

    /**
     * Uid-wide byte totals from the latest snapshot; reportScene subtracts them from fresh totals.
     */
    private var rxBytesSnapshot: Long = 0

    private var txBytesSnapshot: Long = 0

    /**
     * Zero until the first onEnterBackground call; time_in_bg and the foreground and screen checks
     * are measured from it.
     */
    private var bgEnterNanos: Long = 0

    /**
     * Time of the latest snapshot; the reported time field is the number of seconds since it.
     */
    private var sampleStartNanos: Long = 0

    /**
     * Number of screen-triggered reports since the last foreground entry; each one doubles the
     * screen check interval.
     */
    private var screenChangeCount = 0

    fun onEnterForeground() {
        // Drops background reports still queued, for example the 300 s report if the user returns
        // after 2 minutes.
        cancelPendingChecks()
        if (shouldCheck(CheckScene.ENTER_FOREGROUND)) {
            scheduleReport(0, CheckScene.ENTER_FOREGROUND)
        }
        // Reset after the check, so the next background session starts the screen interval again
        // at its base value.
        screenChangeCount = 0
    }

    fun onEnterBackground() {
        cancelPendingChecks()
        scheduleBackgroundChecks()
        bgEnterNanos = System.nanoTime()
    }

    fun notifyServiceStart() {
        // The ?. makes this call a no-op until the service connection has arrived.
        try {
            monitorService?.enterForeground()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun notifyServiceStop() {
        try {
            monitorService?.enterBackground()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun bindMonitorService() {
        val intent = Intent()
        intent.setClass(appContext!!, MonitorService::class.java)
        intent.setPackage(appContext!!.packageName)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                monitorService = AppStateService.Stub.asInterface(service)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                monitorService = null
            }
        }
        try {
            // A SecurityException is printed and monitorService stays null.
            appContext!!.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    private fun cancelPendingChecks() {
        BGRunner.cancel(CHECK_STAT_BADGE, false)
    }

    // 进入后台时刷新快照，并按各采样点的间隔安排上报
    private fun scheduleBackgroundChecks() {
        BGRunner.schedule(Runnable {
            refreshSnapshot()
            // Reports run 10, 60 and 300 seconds from now. Each one diffs against the snapshot
            // before it, so the windows are roughly 0–10, 10–60 and 60–300 s.
            for (i in sampleIntervals.indices) {
                scheduleReport(sampleIntervals[i].toLong(), CheckScene.ENTER_BACKGROUND)
            }
        }, CHECK_STAT_BADGE, 0, "", BGRunner.ThreadType.IO)

    }

    private fun scheduleReport(delay: Long, scene: CheckScene) {
        // delay is given in seconds and passed on multiplied by 1000, that is, in milliseconds.
        BGRunner.schedule(Runnable {
            reportScene(scene)
        }, CHECK_STAT_BADGE, delay * 1000L, "", BGRunner.ThreadType.IO)
    }

    private fun reportScene(scene: CheckScene) {
        if (scene == CheckScene.SCREEN_CHANGED) {
            screenChangeCount++
        }
        val now = System.nanoTime()
        val time = TimeUnit.NANOSECONDS.toSeconds(now - sampleStartNanos)
        val timeInBg = TimeUnit.NANOSECONDS.toSeconds(now - bgEnterNanos)
        // Read before refreshSnapshot, which overwrites cpuTime with a new sample.
        val lastCpuTime = resourceSampler.getCpuTime()
        val lastRxBytes = rxBytesSnapshot
        val lastTxBytes = txBytesSnapshot
        // Replacing the snapshot here makes the next report start where this one ends.
        refreshSnapshot()
        val diffCpuTime = resourceSampler.getCpuTime() - lastCpuTime
        // Example: a snapshot of 5000 received bytes and 8000 now gives traffic_recv 3000; zero or
        // negative deltas leave the key out.
        val diffRxBytes = rxBytesSnapshot - lastRxBytes
        val diffTxBytes = txBytesSnapshot - lastTxBytes
        val stats = java.util.HashMap<String, String>()
        stats["device"] = MonitorHandler.getDeviceTag()
        stats["time"] = time.toString() + ""
        stats["time_in_bg"] = timeInBg.toString() + ""
        // Ordinal of CheckScene: 0 is background, 1 is foreground and 2 is screen changed;
        // reordering the enum changes the reported values.
        stats["check_scene"] = scene.ordinal.toString() + ""
        if (diffRxBytes > 0) {
            stats["traffic_recv"] = diffRxBytes.toString() + ""
        }
        if (diffTxBytes > 0) {
            stats["traffic_sent"] = diffTxBytes.toString() + ""
        }
        if (diffCpuTime > 0) {
            stats["cputime_main"] = diffCpuTime.toString() + ""
            stats["cputime_rate_main"] = resourceSampler.getCpuRate().toString() + ""
        }
        // Maxima cover every sample since the sampler was created, not just this interval.
        stats["t_count_max_main"] = resourceSampler.getThreadCountMax().toString() + ""
        stats["fd_count_max_main"] = resourceSampler.getFdCountMax().toString() + ""
        stats["pss_max_main"] = resourceSampler.getPssMax().toString() + ""
        stats["activity_count_max_main"] = resourceSampler.getActivityCountMax().toString() + ""
        if (PerformanceMonitor.getInstance().isEnabled()) {
            Logger.logDebug(
                className, String.format(
                    "time=[%2d] timeInBg=[%2d] cputime=[%4d] cpuRate=[%5.1f] recv=[%5.2f] sent=[%5.2f] t_conut=[%3d] max=[%3d]"
                            + " fd_count=[%3d] max=[%3d] pss=[%5.1f] activity=[%d]",
                    time, timeInBg, diffCpuTime, resourceSampler.getCpuRate(),
                    diffRxBytes / 1024.0, diffTxBytes / 1024.0,
                    resourceSampler.getThreadCount(), resourceSampler.getThreadCountMax(),
                    resourceSampler.getFdCount(), resourceSampler.getFdCountMax(),
                    resourceSampler.getPss() / 1024.0, resourceSampler.getActivityCount()))
        }

        dumpThreadStats()

        reportStats(stats)
    }

    // 将后台状态上报到平台
    private fun reportStats(stat: Map<String, Any>) {
        if (PerformanceMonitor.getInstance().isEnabled()) {
            Logger.logDebug(className, String.format("record backgroundStat stat=[%s]", stat))
        }
        // Skipped without notice when init has not supplied a channel.
        sMonitorConfig?.report("path_background_stat", stat)
    }

    fun init(context: Context, monitorConfig: ReportChannel) {
        appContext = context.applicationContext
        sMonitorConfig = monitorConfig
        // Handler() binds to the calling thread's Looper, so init must run on a Looper thread;
        // binding happens on a later turn of that loop.
        Handler().post { bindMonitorService() }
        registerScreenReceiver()
    }

    private fun refreshSnapshot() {
        takeSnapshot()
    }

    private fun takeSnapshot() {
        rxBytesSnapshot = TrafficStats.getUidRxBytes(Process.myUid())
        txBytesSnapshot = TrafficStats.getUidTxBytes(Process.myUid())
        resourceSampler.sample(Process.myPid())
        sampleStartNanos = System.nanoTime()
    }

    private enum class CheckScene {
        ENTER_BACKGROUND,
        ENTER_FOREGROUND,
        SCREEN_CHANGED
    }

    private fun getCheckInterval(scene: CheckScene): Int {
        var interval = checkIntervalMap[scene]!!
        if (scene == CheckScene.SCREEN_CHANGED) {
            // Example: a base of 1800 s with 0, 1, 2 or 3 earlier screen reports gives 1800, 3600,
            // 7200 and, after the cap, 7200.
            interval = (interval * 2.0.pow(screenChangeCount)).coerceAtMost(7200.0).toInt()
        }
        return interval.coerceAtMost(7200)
    }

    private fun shouldCheck(scene: CheckScene): Boolean {
        val interval = getCheckInterval(scene)
        // A zero interval, as ENTER_BACKGROUND has, passes without any timing test.
        if (interval <= 0) {
            return true
        }
        // Nothing to measure until the app has entered background at least once.
        if (bgEnterNanos == 0L) {
            return false
        }
        val now = System.nanoTime()
        val inBg = TimeUnit.NANOSECONDS.toSeconds(now - bgEnterNanos)
        // Both background time and time since the last snapshot must exceed the interval. For
        // example, with the 60 s foreground interval, 90 s in background and a snapshot taken 40 s
        // ago gives false.
        if (inBg <= interval) {
            return false
        }
        if (TimeUnit.NANOSECONDS.toSeconds(now - sampleStartNanos) <= interval) {
            return false
        }
        return true
    }

    private fun registerScreenReceiver() {
        val filter = IntentFilter()
        filter.addAction(android.content.Intent.ACTION_SCREEN_ON)
        filter.addAction(android.content.Intent.ACTION_SCREEN_OFF)
        try {
            // A SecurityException is ignored; screen-triggered reports then never occur.
            appContext!!.registerReceiver(screenReceiver, filter)
        } catch (e: SecurityException) {
        }
    }

    // 亮屏/灭屏时按间隔触发采样上报
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: android.content.Intent?) {
            if (intent == null) {
                return
            }
            val action = intent.action
            when (action) {
                android.content.Intent.ACTION_SCREEN_ON, android.content.Intent.ACTION_SCREEN_OFF -> {
                    // ON and OFF go through the same check, and each report raises
                    // screenChangeCount, which lengthens the next wait.
                    if (shouldCheck(CheckScene.SCREEN_CHANGED)) {
                        scheduleReport(0, CheckScene.SCREEN_CHANGED)
                    }
                }
            }
        }
    }

    /**
     * Inner class, so sample can reach appContext. It keeps the latest reading of each metric and
     * the highest thread, fd, PSS and activity counts seen.
     */
    private inner class ResourceSampler() {

        private var threadCount: Int
        private var threadCountMax: Int

        private var fdCount: Int
        private var fdCountMax: Int

        private var pss: Int
        private var pssMax: Int

        private var activityCount: Int = 0
        private var activityCountMax: Int

        private var cpuTime: Long
        private var cpuRate: Float

        fun getActivityCount(): Int = activityCount

        fun getActivityCountMax(): Int = activityCountMax

        fun getCpuRate(): Float = cpuRate

        fun getCpuTime(): Long = cpuTime

        fun getFdCount(): Int = fdCount

        fun getFdCountMax(): Int = fdCountMax

        fun getThreadCountMax(): Int = threadCountMax

        fun getPssMax(): Int = pssMax

        fun getThreadCount(): Int = threadCount

        fun getPss(): Int = pss

        fun sample(pid: Int) {
            // A non-positive pid leaves every value from the previous sample unchanged.
            if (pid <= 0) {
                return
            }
            cpuTime = ProcStatReader.getProcessCpuTime(pid)
            cpuRate = ProcessUtils.measureCpuUsage()
            threadCount = ProcessUtils.getThreadCountForPid(pid)
            fdCount = ProcessUtils.getFdCount(pid)
            pss = ProcessUtils.getPss(appContext!!, pid)
            activityCount = MemoryMonitor.getInstance().getActivityCount()

            // Maxima only grow and are never reset.
            if (threadCount > threadCountMax) {
                threadCountMax = threadCount
            }
            if (fdCount > fdCountMax) {
                fdCountMax = fdCount
            }
            if (pss > pssMax) {
                pssMax = pss
            }
            if (activityCount > activityCountMax) {
                activityCountMax = activityCount
            }
        }

        init {
            activityCountMax = 0
            cpuRate = 0f
            cpuTime = 0
            pssMax = 0
            pss = 0
            fdCountMax = 0
            fdCount = 0
            threadCountMax = 0
            threadCount = 0
        }
    }

    companion object {

        // 用于后台采样
        private const val CHECK_STAT_BADGE = "bg_stat_check"

        // 各采样场景下的采样间隔
        private val checkIntervalMap = mapOf(
                CheckScene.ENTER_FOREGROUND to 1 * 60,
                CheckScene.ENTER_BACKGROUND to 0,
                CheckScene.SCREEN_CHANGED to 30 * 60)

        // 各采样点的时间间隔
        private val sampleIntervals = intArrayOf(10, 60, 5 * 60)

        // 线程名集合
        private val threadNamePrefixes = arrayOf("RxIoScheduler", "RxComputation", "Thread-", "fifo-pool-", "pool-", "Picasso",
                "OkHttp")

        val className = BGStatTracker::class.java.simpleName

        /**
         * Set by init and shared by every instance; reports are skipped while it is null.
         */
        private var sMonitorConfig: ReportChannel? = null

        private var instance: BGStatTracker? = null

        /**
         * Evaluated once when the companion initialises, while instance is still null, so it
         * creates the single tracker.
         */
        val sharedInstance: BGStatTracker = instance ?: synchronized(this) {
            instance ?: BGStatTracker().also { instance = it }
        }

        fun getInstance(): BGStatTracker = sharedInstance

        fun dumpThreadStats() {
            val map = Thread.getAllStackTraces()
            val totalct = map.keys.size
            // Skipped unless monitoring is enabled or there are at least 300 threads.
            if (!PerformanceMonitor.getInstance().isEnabled() && totalct < 300) {
                return
            }
            val prefixes = threadNamePrefixes
            val counts = IntArray(prefixes.size) { 0 }
            for (t in map.keys) {
                for (i in prefixes.indices) {
                    if (t.name.contains(prefixes[i])) {
                        counts[i]++
                    }
                }
            }
            if (PerformanceMonitor.getInstance().isEnabled()) {
                val TAG = className
                Logger.logDebug(TAG, String.format("%15s:%3d", "threads.total", totalct))
                Logger.logDebug(TAG, "--")
                var total = 0
                for (i in prefixes.indices) {
                    Logger.logDebug(TAG, String.format("%15s: %2d", prefixes[i], counts[i]))
                    total += counts[i]
                }
                // Counts the total minus the summed prefix counts.
                Logger.logDebug(TAG, String.format("%15s: %2d", "others", totalct - total))
            }
        }
    }
}
