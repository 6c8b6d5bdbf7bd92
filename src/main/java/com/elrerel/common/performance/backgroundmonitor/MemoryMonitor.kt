/*
 * Keeps weak references to tracked activities so that, once the app is in the background, it can
 * log which ones the garbage collector has not yet reclaimed. trackActivity appends to
 * activityRefs. startChecks prunes cleared references and, when PerformanceMonitor is enabled,
 * posts a GC request after 1 s and a dump after 5 s on the main thread. stopChecks cancels
 * whichever of those posts has not yet run. Pruning swaps in a new list instead of removing
 * entries in place, so a loop such as the one in getActivityCount can see the list change under
 * it.
 */
package com.elrerel.common.performance.backgroundmonitor

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.elrerel.common.performance.PerformanceMonitor
import com.elrerel.common.performance.backgroundmonitor.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 在后台模式下运行的内存监视器。如果需要，
 * 它还将保留Activity引用并报告哪些Activity
 * 尚未被垃圾收集器回收。
 *
 */
class MemoryMonitor {

    /**
     * Both delayed tasks run on the main looper, so stopChecks can only cancel them before they
     * start.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * 跟踪以前打开的活动.
     */
    private val createdActivities: CopyOnWriteArrayList<WeakReference<Activity>> = CopyOnWriteArrayList()

    /**
     * 用于检查是否仍未被回收的Activity引用.
     */
    private var activityRefs: CopyOnWriteArrayList<WeakReference<Activity>> = CopyOnWriteArrayList()

    /**
     * 当我们移动到后台时，启动内存泄漏检查.
     */
    private val gcRunnable = GcTask
    private val dumpRunnable: Runnable = object : Runnable {
        override fun run() {
            dumpDestroyedActivity()
        }
    }

    init {
        setup()
    }

    private fun setup() {

    }

    /**
     * 清除已被垃圾收集器回收的Activity引用.
     */
    private fun pruneDeadActivities() {
        // Builds a filtered copy that keeps insertion order: for example, refs [A, cleared, B]
        // become [A, B]. Cleared entries are logged only while the monitor is enabled.
        val newActivityRefs = CopyOnWriteArrayList<WeakReference<Activity>>()
        for (i in activityRefs.indices) {
            if (activityRefs[i].get() != null) {
                newActivityRefs.add(activityRefs[i])
            } else if (PerformanceMonitor.getInstance().isEnabled()) {
                Logger.logDebug(tag, String.format(" activity removed   ref=[%s]", activityRefs[i]))
            }
        }

        // We should keep references in the same order they were added in.
        activityRefs = newActivityRefs
    }

    /**
     * 输出仍未被垃圾收集器回收的Activity.
     */
    private fun dumpDestroyedActivity() {
        // Pruning first keeps the printed indices dense. A reference can still be cleared between
        // pruning and get(), which is why the loop checks for null.
        pruneDeadActivities()
        Logger.logDebug(tag, "-- dumpDestroyedActivity")
        run {
            var i = 0
            // The size is read once, but activityRefs is read again on every iteration.
            val size = activityRefs.size
            while (i < size) {
                val outActivity = activityRefs[i].get()
                if (outActivity != null) {
                    Logger.logDebug(tag, String.format("-- %d:[%20s] %s", i, outActivity.javaClass.simpleName, outActivity))
                }
                i++
            }
        }
        Logger.logDebug(tag, "--")
    }

    fun startChecks() {
        pruneDeadActivities()
        if (PerformanceMonitor.getInstance().isEnabled()) {
            // The GC request runs at 1 s, so the 5 s dump comes after it and lists only activities
            // that survived that collection request.
            mainHandler.postDelayed(gcRunnable, 1000)
            mainHandler.postDelayed(dumpRunnable, 5000)
        }
    }

    fun stopChecks() {
        mainHandler.removeCallbacks(gcRunnable)
        mainHandler.removeCallbacks(dumpRunnable)
    }

    /**
     * Counts references that have not been cleared, without pruning. Some of them may already be
     * reclaimable.
     */
    fun getActivityCount(): Int {
        var totalCount = 0
        val size = activityRefs.size
        for (numActivitiesIndex in 0 until size) {
            try {
                if (activityRefs[numActivitiesIndex].get() != null) {
                    totalCount++
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                // 遍历期间列表可能已被替换为更短的列表.
            }
        }
        return totalCount
    }

    /**
     * 追踪一个Activity.
     *
     * @param activity 已创建的Activity.
     */
    fun trackActivity(activity: Activity) {
        // The weak reference lets the activity be collected even though it is still tracked.
        val weakActivityReference = WeakReference(activity)
        activityRefs.add(weakActivityReference)
        if (PerformanceMonitor.getInstance().isEnabled()) {
            Logger.logDebug(tag, String.format(" activity created [%50s] ref=[%s]", activity, weakActivityReference))
        }
    }

    private object GcTask : Runnable {
        override fun run() {
            System.gc()
        }
    }

    companion object {

        private val tag: String = MemoryMonitor::class.java.simpleName

        private var instance: MemoryMonitor? = null

        /**
         * This runs once when the companion is initialised. At that moment instance is still null,
         * so a new MemoryMonitor is built and stored in both fields, and getInstance returns that
         * same object on every call.
         */
        private val sharedInstance: MemoryMonitor = instance ?: synchronized(this) {
            instance ?: MemoryMonitor().also { instance = it }
        }

        fun getInstance(): MemoryMonitor {
            return sharedInstance
        }
    }
}
