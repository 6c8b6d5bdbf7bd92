/*
 * Shows a lucky-day reward panel: setEntity binds the steps into a one-row grid, fills in the
 * total reward and the button label, and starts a per-second countdown. The countdown is a flow
 * scoped to the hosting FragmentActivity until ON_DESTROY, and at zero it calls WelfareManager
 * instead of updating the text. onClick throttles taps, then either claims the reward through
 * LuckyDayDelegate or opens the coin pay dialog, and reports the click. setEntity must run first,
 * because it registers the click listeners and sets adapterListener and rewardStatus.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.extensions.FlowScope
import com.daltedex.library.utils.StringResources
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.utils.ClickUtils
import com.daltedex.literaturemodule.utils.CountdownFormatter
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.adapter.LuckyDayItemAdapter
import com.daltedex.literaturemodule.welfare.adapter.WelfareAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfarePurchaseActAnEntity
import com.daltedex.literaturemodule.welfare.delegate.LuckyDayDelegate
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class WelfareLuckyDayView(
    context: Context, attrs: AttributeSet?,
) : ConstraintLayout(context, attrs), View.OnClickListener {

    /**
     * The one running countdown. startCountdown replaces it, and cancelCountdown or clearCountdown
     * clears it.
     */
    private var countdownJob: Job? = null
    /**
     * Set to 1 when the last bound entity had a positive curRewardAmount and 0 otherwise. It is
     * sent as "status" in the click report.
     */
    private var rewardStatus: Int = 0
    private var adapterListener: WelfareAdapter.AdapterListener? = null
    /**
     * Created once with null data and reused, so each setEntity call only swaps its data through
     * setNewData.
     */
    private val mAdapter by lazy { LuckyDayItemAdapter(null) }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_welfare_lucky_day, this)
    }

    private fun startCountdown() {
        // Cancelling first means repeated setEntity calls never leave two flows writing to the
        // same countdown text.
        countdownJob?.cancel()
        countdownJob = null
        // Without a FragmentActivity there is no lifecycle scope, so no countdown runs; the
        // earlier job has already been cancelled.
        val activity = context as? FragmentActivity ?: return
        // For example, 3 emits 3, 2, 1, 0, and 0 arrives after about three seconds. A negative
        // value emits nothing, so the finish callback never fires.
        val totalSecond = LuckyDayDelegate.getRemainingSeconds()
        // Emits the remaining seconds from totalSecond down to 0, one per second.
        countdownJob = flow {
            for (second in totalSecond downTo 0L) {
                emit(second)
                delay(1000L)
            }
        }
            .flowOn(Dispatchers.Default)
            .onCompletion {
            }
            .onEach { second ->
                if (second <= 0L) {
                    // Cancellation is cooperative, so the call below still runs before the job
                    // stops. The text is not updated for 0 and keeps the value formatted for 1.
                    countdownJob?.cancel()
                    WelfareManager.onLuckyDayCountdownFinished()
                    return@onEach
                }
                findViewById<DDinProBoldTextView>(R.id.tv_countdown)?.text =
                    CountdownFormatter.formatCountdown(second)
            }.flowOn(Dispatchers.Main)
            .launchIn(FlowScope(activity, Lifecycle.Event.ON_DESTROY))
    }

    private fun showRulesDialog() {
        (context as? FragmentActivity)?.let { activity ->
            val title = StringResources.getString(R.string.joy_welfare_066)
            val msgList = arrayListOf(
                StringResources.getString(R.string.joy_lucky_day_008),
                StringResources.getString(R.string.joy_lucky_day_009),
                StringResources.getString(R.string.joy_lucky_day_010)
            )
            WelfareTipsDialog.show(activity.supportFragmentManager, title, msgList)
        }
    }

    override fun onClick(v: View?) {
        // When isFastClick returns true for the 600 ms window, the tap is dropped entirely, with
        // no claim, dialog or report.
        if (ClickUtils.isFastClick(600L, v)) {
            return
        }
        when (v?.id) {
            R.id.iv_rules -> showRulesDialog()
            R.id.tv_btn -> {
                // This reads the delegate's current amount at click time, not the bound entity's,
                // so it can disagree with the label and rewardStatus.
                if (LuckyDayDelegate.getCurRewardAmount() > 0) {
                    adapterListener?.onClaimStart()
                    // onClaimEnd runs before either toast. A positive result is shown as the
                    // claimed amount; zero or less shows a generic message.
                    LuckyDayDelegate.claimLuckyDayReward {
                        adapterListener?.onClaimEnd()
                        if (it > 0) {
                            ToastUtils.showStyledToast(
                                context,
                                StringResources.getString(R.string.joy_lucky_day_014, it)
                            )
                        } else {
                            ToastUtils.showStyledToast(context, StringResources.getString(R.string.joy_coin_007))
                        }
                    }
                } else {
                    val activity = context as? FragmentActivity
                    if (activity != null) {
                        BookCoinPayDialog.show(activity.supportFragmentManager, "lucky_day")
                    }
                }
                // Sent in both branches, right after the claim starts and without waiting for its
                // callback.
                LuckyDayDelegate.reportPurchaseEvent(
                    "purchase_event_reward_entrance_click",
                    mapOf("status" to rewardStatus, "action" to "button")
                )
            }
        }
    }

    fun setEntity(entity: WelfarePurchaseActAnEntity, e: WelfareAdapter.AdapterListener?) {
        adapterListener = e
        findViewById<RecyclerView>(R.id.rv_list)?.adapter = mAdapter
        // When steps is null, the previous layout manager and item data stay as they were.
        entity.steps?.let {
            // The span count equals the number of steps, so all steps sit in one row. An empty
            // list uses a span count of 1, since GridLayoutManager rejects 0.
            findViewById<RecyclerView>(R.id.rv_list)?.layoutManager =
                GridLayoutManager(context, it.size.coerceAtLeast(1))
            mAdapter.setNewData(it)
        }
        findViewById<AppCompatImageView>(R.id.iv_rules)?.setOnClickListener(this)
        // Prefixed with a plus sign, so a total of 50 shows as "+50".
        findViewById<ManropeBoldTextView>(R.id.tv_purchased_amount)?.text =
            "+${LuckyDayDelegate.getTotalRewardNum()}"
        // Every bind restarts the countdown from the delegate's remaining seconds.
        startCountdown()
        findViewById<ManropeSemiBoldTextView>(R.id.tv_btn)?.setOnClickListener(this)
        if (entity.curRewardAmount > 0) {
            rewardStatus = 1
            findViewById<ManropeSemiBoldTextView>(R.id.tv_btn)?.text =
                StringResources.getString(R.string.joy_lucky_day_005)
        } else {
            rewardStatus = 0
            findViewById<ManropeSemiBoldTextView>(R.id.tv_btn)?.text =
                StringResources.getString(R.string.joy_lucky_day_012)
        }
    }

    /**
     * Does the same as clearCountdown. Without either call, the countdown runs until the activity
     * reaches ON_DESTROY.
     */
    fun cancelCountdown() {
        countdownJob?.cancel()
        countdownJob = null
    }

    fun clearCountdown() {
        countdownJob?.cancel()
        countdownJob = null
    }
}
