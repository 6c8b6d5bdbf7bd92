/*
 * Runs a once-per-second countdown for a browse reward task and then claims the reward. prepare
 * loads the interval and reward count from WelfareManager's browse detail. startTimer ticks on the
 * main thread and advances elapsed. doTask submits the task, shows a toast and resets. All
 * progress lives in singleton fields shared across calls, so getProgress stays null until prepare
 * has run on an unclaimed task.
 */
package com.daltedex.literaturemodule.welfare.delegate

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.daltedex.extensions.FlowScope
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

object BrowseYMLDelegate {

    private var running = false
    private var rewardNum = 0
    private var elapsed = 0
    private var interval = 60

    private var taskRunning = false

    /**
     * Returns remaining seconds and the reward count, or null when no countdown is prepared; for
     * example, interval 60 and elapsed 45 give (15, rewardNum).
     */
    fun getProgress(): Pair<Int, Int>? {
        if (!running) return null

        val diff = (interval - elapsed).coerceAtLeast(0)
        return Pair(diff, rewardNum)
    }

    fun reset() {
        running = false
        elapsed = 0
    }

    fun prepare() {
        // An active countdown is not re-prepared, so its elapsed progress survives repeated calls.
        if (running) return

        val detail = WelfareManager.getBrowseYmlDetail()
        // A claimed task leaves running false, and a null detail also changes nothing.
        if (detail?.isAcquired == true)  {
            return
        }

        detail?.run {
            running = true
            this@BrowseYMLDelegate.rewardNum = this.rewardNum
            elapsed = 0
            interval = this.extraBookInterval
        }
    }

    fun startTimer(
        owner: LifecycleOwner,
        onTick: (diff: Int) -> Unit,
        onFinish: () -> Unit
    ): Job {
        // Resumes from the remaining time: interval 60 and elapsed 20 emit 40 down to 0, which is
        // 41 ticks one second apart.
        val start = (interval - elapsed).coerceAtLeast(0).toLong()
        return flow {
            for (i in start downTo 0L) {
                emit(i)
                delay(1000L)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {
                // A cancelled job only reports progress and keeps elapsed, so a later startTimer
                // resumes where it stopped; normal completion pins elapsed to interval before
                // calling onFinish.
                if (it is CancellationException) {
                    EventReporter.reportPath("reward_browse_task_countdown_show", mapOf("task" to interval, "time" to elapsed))
                } else {
                    elapsed = interval
                    onFinish.invoke()
                }
            }
            .onEach {
                // The value passed to onTick comes from elapsed, not from the emitted number, and
                // elapsed grows after each tick.
                val diff = (interval - elapsed).coerceAtLeast(0)
                onTick.invoke(diff)
                elapsed++
            }
            .flowOn(Dispatchers.Main)
            .launchIn(FlowScope(owner, Lifecycle.Event.ON_DESTROY))
    }


    fun doTask(context: Context, onAction: () -> Unit) {
        // Blocks overlapping submissions until one of the callbacks clears the flag.
        if (taskRunning) return
        taskRunning = true
        val taskId = WelfareManager.getBrowseYmlDetail()?.taskId ?: return
        // This value is the interval length shown in the toast text, defaulting to 60 seconds
        // without a detail.
        val reward = WelfareManager.getBrowseYmlDetail()?.extraBookInterval ?: 60
        WelfareManager.doReadingTask(taskId, 0, successCallback = {
            buildRewardToast(context, reward, it.rewardNum)
            EventReporter.recordUsage("reward_browse_task_success")
            reset()
            onAction.invoke()
            taskRunning = false
        }, failureCallback = {
            when (it) {
                WelfareErrorCode.ALREADY_DONE -> {
                    WelfareManager.getBrowseYmlDetail()?.run {
                        // Marks the detail as fully completed locally, so later checks see it as
                        // done.
                        finishedNum = limitNum
                    }
                    ToastUtils.showStyledToast(context, ResUtils.getString(R.string.joy_welfare_211))
                }
                else -> {
                    ToastUtils.showStyledToast(context, ResUtils.getString(R.string.joy_welfare_032))
                }
            }
            reset()
            onAction.invoke()
            taskRunning = false
        })
    }

    /**
     * Inflates the reward layout, fills in the time and reward texts, and shows it centered for a
     * short duration.
     */
    private fun buildRewardToast(context: Context, time: Int, reward: Int) {
        val view =
            LayoutInflater.from(context).inflate(R.layout.toast_reading_act_reward, null)
        view.findViewById<TextView>(R.id.tvTxt)?.text =
            ResUtils.formatString(R.string.joy_welfare_210, time)
        view.findViewById<TextView>(R.id.tvReward)?.text = ResUtils.formatString(R.string.joy_welfare_016, reward)

        Toast(context).apply {
            setGravity(Gravity.CENTER, 0, 0)
            setView(view)
            setDuration(Toast.LENGTH_SHORT)
        }.show()
    }
}
