/*
 * Base activity for screens that are not MVP. It sets the layout and status bar, extends the
 * window into the display cutout and adds top padding. It also keeps the activity on ActivityStack
 * from onCreate to onDestroy. onResume records the resume time and reports an "in" event. onPause
 * reports the in and out times, the duration and an "out" event. Both hand their reporting to
 * BackgroundExecutor so the lifecycle calls do not wait on the tracker.
 */
package com.daltedex.library.mvp.activity

import android.animation.ObjectAnimator
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.airbnb.lottie.LottieAnimationView
import com.colibrow.daltedex.monitorcompat2.backgroundmonitor.utils.BackgroundExecutor
import com.daltedex.library.R
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.utils.StatusBarUtil
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import java.util.HashMap
import java.util.TimeZone

abstract class BaseAppCompatActivity : RxAppCompatActivity() {

    private val tag = BaseAppCompatActivity::class.java.simpleName
    /**
     * The default is the simple name of this base class, not the subclass. Subclasses that do not
     * override it all report under the same key.
     */
    open val pageTag = tag

    /**
     * Stays 0 until the first onResume, so any earlier pause reports 0 as the in time.
     */
    private var resumeTime: Long = 0

    private var lottieView: LottieAnimationView? = null
    private var animator: ObjectAnimator? = null

    open fun isStatusBarEnabled(): Boolean {
        return true
    }

    open fun applyStatusBar() {
        StatusBarUtil.setColor(this, ResUtils.getColor(R.color.white), 0)

    }

    /**
     * 打开 activity 是否清空 fragment 状态
     */
    open fun shouldClearFragmentState() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // These keys are removed before super.onCreate, so the fragment manager finds no saved
        // fragments to restore.
        if (shouldClearFragmentState() && savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments")
            savedInstanceState.remove("android:fragments")
        }
        super.onCreate(savedInstanceState)
        // Paired with removeActivity in onDestroy, so the stack holds only activities that have
        // not been destroyed.
        ActivityStack.getInstance().push(this)
        setContentView(layoutId())
        if (isStatusBarEnabled()) {
            applyStatusBar()
        }
        StatusBarUtil.setTranslucentForView(this, 0, null)
        StatusBarUtil.initStatusBar(this)
        // 让安全区不可用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        // Runs after setContentView, so an overridden getTopSpaceView can look up views in the
        // layout.
        setTopSpaceWithCutout(getTopSpaceView())
    }

    protected abstract fun layoutId(): Int

    override fun onDestroy() {
        super.onDestroy()
        lottieView?.cancelAnimation()
        animator?.cancel()
        animator = null
        ActivityStack.getInstance().removeActivity(this)
    }

    //为统计留存做的特殊处理

    override fun onPause() {
        super.onPause()
        // Reporting runs on a background thread. resumeTime and the current time are read at the
        // moment of pause, not when the task runs.
        val inTime = resumeTime
        val outTime = System.currentTimeMillis()
        BackgroundExecutor.execute(Runnable {
            val dataMapIn = HashMap<String, Any>()
            dataMapIn["inTime"] = inTime
            dataMapIn["outTime"] = outTime
            // javaClass is the runtime subclass, so each screen reports under its own class name.
            dataMapIn["path"] = javaClass.name
            val tz = TimeZone.getDefault()
            // rawOffset is the time zone's standard offset from UTC in milliseconds, without
            // daylight saving.
            dataMapIn["raw_offset"] = tz.rawOffset
            val dataMapOut = HashMap<String, Any>()
            val nowTime: Long = System.currentTimeMillis()
            // Unlike outTime, this time is taken when the task runs, which may be after the pause.
            dataMapOut[pageTag] = nowTime
            dataMapOut["path"] = javaClass.name
            // The same two maps go to reportPath, then reportEden, then reportPcuRdau. Each call
            // adds language and timestamp to those maps in place, so the later calls see the keys
            // already set.
            EventReporter.reportPath("eden_path_pageactive", dataMapIn)
            EventReporter.reportPath("eden_path_active_out", dataMapOut)

            EventReporter.reportEden("eden_path_pageactive", dataMapIn)
            EventReporter.reportEden("eden_path_active_out", dataMapOut)

            EventReporter.reportPcuRdau("eden_path_pageactive", dataMapIn)
            EventReporter.reportPcuRdau("eden_path_active_out", dataMapOut)

            val timeData = HashMap<String, Any>()
            // Duration in milliseconds. For example, resumed at 1000 and paused at 6000 gives
            // 5000.
            timeData[pageTag] = outTime - inTime
            timeData["path"] = javaClass.name
            EventReporter.reportPath("path_use_time", timeData)

            val pageTimeData = HashMap<String, Any>()
            // Same duration as timeData, but keyed by fixed names rather than by pageTag.
            pageTimeData["page_name"] = javaClass.name
            pageTimeData["time"] = outTime - inTime
            EventReporter.reportPath("path_use_time", pageTimeData)
            // Runs after every report in this task, so all events queued here are flushed
            // together.
            EventReporter.flush()

        }, null, "onPause", BackgroundExecutor.ThreadType.CALCULATION)

    }

    override fun onResume() {
        super.onResume()
        // Set on the calling thread before the task is queued, so a pause that follows reads this
        // value.
        resumeTime = System.currentTimeMillis()
        BackgroundExecutor.execute(Runnable {
            val dataMap = HashMap<String, Any>()
            // Taken when the background task runs, so it can be slightly later than resumeTime.
            dataMap[pageTag] = System.currentTimeMillis()
            dataMap["path"] = javaClass.name
            EventReporter.reportPath("eden_path_active_in", dataMap)
            EventReporter.reportEden("eden_path_active_in", dataMap)
            EventReporter.reportPcuRdau("eden_path_active_in", dataMap)
        }, null, "onResume", BackgroundExecutor.ThreadType.CALCULATION)

    }

    open fun getTopSpaceView(): View? = null

    /**
     * With no given view, the padding goes on the first child of the content view, which is the
     * root of the layout. If the cast fails, null is passed.
     */
    open fun setTopSpaceWithCutout(topSpaceView: View?) {
        if (topSpaceView == null) {
            val rootView = window.decorView.findViewById<View>(android.R.id.content) as? ViewGroup
            ScreenMatchUtils.addStatusBarPadding(this, rootView?.getChildAt(0))
        } else {
            ScreenMatchUtils.addStatusBarPadding(this, topSpaceView)
        }
    }
}
