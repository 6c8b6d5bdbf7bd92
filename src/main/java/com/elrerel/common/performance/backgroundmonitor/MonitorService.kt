/*
 * Bound service whose binder receives foreground and background notifications through the
 * AppStateService stub and uses them to start or stop MemoryMonitor and BGStatTracker. All state
 * sits in companion fields that every binder shares. A dedicated "AppMonitor" HandlerThread
 * debounces background entries: enterBackground posts BackgroundCheckTask with a 500 ms delay, and
 * an enterForeground call inside that window removes the post, so brief switches never start the
 * checks.
 */
package com.elrerel.common.performance.backgroundmonitor

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.RemoteException
import com.elrerel.common.performance.AppStateService
import com.elrerel.common.performance.PerformanceMonitor
import com.elrerel.common.performance.backgroundmonitor.utils.Logger

/**
 * 监控后台服务，用于从应用切换到后台或从后台切换到前台时 启用或暂停监控。
 *
 */
class MonitorService : Service() {
    
    /**
     * There is one binder per service instance, but every binder reads and writes the same
     * companion state.
     */
    private val binder = MonitorBinder()
    
    override fun onBind(intent: Intent): IBinder {
        return binder
    }
    
    override fun onCreate() {
        super.onCreate()
    }
    
    companion object {
        private val tag = MonitorService::class.java.simpleName
        /**
         * handler is assigned in the companion's init block, so it is non-null from then on.
         */
        private var handler: Handler? = null
        private var pendingRunnable: Runnable? = null
        /**
         * enterBackground sets enabled to true and enterForeground sets it to false. The delayed
         * task proceeds only while it is true.
         */
        private var enabled = true
        /**
         * Set to true by enterForeground and cleared by BackgroundCheckTask when it starts the
         * checks, so true means the checks are stopped and may be started.
         */
        private var inBackground = false
        
        init {
            // The thread starts once per process, when the companion is first initialised, and is
            // never quit here.
            val handlerThread = HandlerThread("AppMonitor")
            handlerThread.start()
            handler = Handler(handlerThread.looper)
        }
    }
    
    class MonitorBinder : AppStateService.Stub() {
        @Throws(RemoteException::class)
        override fun enterForeground() {
            enabled = false
            // On the very first call inBackground starts false, so the call counts as a transition
            // and stopChecks runs even though nothing was started.
            val didTransition = !inBackground
            inBackground = true
            // 以防万一，移除已启用的计时器。
            if (pendingRunnable != null) {
                // Removing the pending task here is what cancels a background entry that flipped
                // back within 500 ms.
                handler?.removeCallbacks(pendingRunnable!!)
            }
            // 如果这是一个过渡，我们从后台移动到前台，
            // 现在停止监控工具
            if (didTransition) {
                // 在前台移动时，停止内存监视器线程.
                MemoryMonitor.getInstance().stopChecks()
                // 在从背景模式进入前台模式时，停止线程状态跟踪器.
                BGStatTracker.getInstance().onEnterForeground()
                if (PerformanceMonitor.getInstance().isEnabled()) {
                    Logger.logDebug(tag, "go foreground")
                }
            } else if (PerformanceMonitor.getInstance().isEnabled()) {
                Logger.logDebug(tag, "still foreground")
            }
        }
        
        /**
         * 添加延迟限制，以避免快速切换打开和
         * 关闭活动
         */
        @Throws(RemoteException::class)
        override fun enterBackground() {
            enabled = true
            // 以防尚未删除以前的延迟任务.
            if (pendingRunnable != null) {
                handler?.removeCallbacks(pendingRunnable!!)
            }
            // 如果我们在仍处于背景的情况下得到这个呼叫
            // 延迟的可运行，将移除呼叫并开始跟踪
            // 不管怎样。同样，如果我们已经在前台
            // 但是调用了enterBackground（）后，我们仍然会得到可运行的
            // 运行时，我们需要它首先检查一下。
            handler?.let {
                // The singleton is stored so that a later removeCallbacks matches the instance
                // that was posted.
                pendingRunnable = BackgroundCheckTask
                it.postDelayed(BackgroundCheckTask, 500)
            }
        }
        
        /**
         * 仅在确实转入后台时才启动监控。
         */
        object BackgroundCheckTask : Runnable {
            override fun run() {
                // Trace: enterForeground sets inBackground=true and enabled=false, enterBackground
                // sets enabled=true, and 500 ms later both flags hold, so checks start and
                // inBackground becomes false. A second enterBackground with no foreground call in
                // between finds inBackground false and only logs.
                if (inBackground && enabled) {
                    inBackground = false
                    // 进入后台模式时，启动内存监视器线程.
                    MemoryMonitor.getInstance().startChecks()
                    // 在后台模式下启动线程统计数据,向后台统计数据.
                    BGStatTracker.getInstance().onEnterBackground()
                    if (PerformanceMonitor.getInstance().isEnabled()) {
                        Logger.logDebug(tag, "go background")
                    }
                } else if (PerformanceMonitor.getInstance().isEnabled()) {
                    // 快速切换打开/关闭活动时会出现这种情况，应用仍在前台。
                    Logger.logDebug(tag, "paused still foreground")
                }
            }
        }
    }
}
