package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.daltedex.extensions.FlowScope
import com.daltedex.library.utils.ResUtils as ResUtil
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.library.utils.ToastUtils as ToastUtil
import com.daltedex.literaturemodule.utils.TimeUtil
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.LuckyDayDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class LuckyDayRewardDialog : BaseDialogFragment() {

    /**
     * Set only by show() before the dialog is added.
     */
    private var purchasedAmount: Int = 0
    /**
     * 1 when a reward can be claimed, 0 otherwise; sent as "status" with every event.
     */
    private var claimState: Int = 0
    private var countdownJob: Job? = null

    override fun getLayoutId(): Int = R.layout.dialog_lucky_day_purchased

    override fun setupWindow() {
        dialog?.window?.let { window ->
            applyWindowParams(window)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.attributes.dimAmount = 0.75f
        }
    }

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
        // Must come before the content view is added, which happens in super.onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ManropeBoldTextView>(R.id.tv_purchased_amount)?.text = "+$purchasedAmount"

        startCountdown()

        view.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
            LuckyDayDelegate.reportPurchaseEvent("purchase_success_pop_click", mapOf("status" to claimState, "action" to "close"))
            dismissAllowingStateLoss()
        }

        val claimableAmount = LuckyDayDelegate.getCurRewardAmount()
        if (claimableAmount > 0) {
            claimState = 1
            view.findViewById<ImageView>(R.id.iv_gift)?.setBackgroundResource(R.drawable.ic_lucky_day_gift_on)
            view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setBackgroundResource(R.drawable.ic_lucky_day_btn_claim)
            view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.text = ResUtil.getString(R.string.joy_lucky_day_015)
            view.findViewById<ManropeRegularTextView>(R.id.tv_target_tips)?.text = ResUtil.getString(R.string.joy_lucky_day_013)
            val lastStep = LuckyDayDelegate.findLastClaimableStep()
            view.findViewById<ManropeBoldTextView>(R.id.tv_bonus)?.text = "+${lastStep?.rewardNum}"
            view.findViewById<ManropeRegularTextView>(R.id.tv_target)?.text = "$${lastStep?.rechargeNum?.toInt()} USD"
            // A claimable reward means the last target is already reached, so the bar is full.
            view.findViewById<ProgressBar>(R.id.progress_bar)?.progress = 100
            view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener {
                LuckyDayDelegate.reportPurchaseEvent("purchase_success_pop_click", mapOf("status" to claimState, "action" to "button"))
                LuckyDayDelegate.claimLuckyDayReward { amount ->
                    if (amount > 0) {
                        context?.let {
                            ToastUtil.showToast(it, ResUtil.getString(R.string.joy_lucky_day_014, amount))
                        }
                    }
                    // Closes whether or not the claim returned a positive amount; the toast shows
                    // only for a positive one.
                    dismissAllowingStateLoss()
                }
            }
        } else {
            claimState = 0
            view.findViewById<ImageView>(R.id.iv_gift)?.setBackgroundResource(R.drawable.ic_lucky_day_gift_off)
            view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setBackgroundResource(R.drawable.shape_dialog_check_in_btn_bg)
            view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.text = ResUtil.getString(R.string.joy_lucky_day_002)
            view.findViewById<ManropeRegularTextView>(R.id.tv_target_tips)?.text = ResUtil.getString(R.string.joy_lucky_day_004)
            val nextStep = LuckyDayDelegate.findFirstPendingStep()
            view.findViewById<ManropeBoldTextView>(R.id.tv_bonus)?.text = "+${nextStep?.rewardNum}"
            view.findViewById<ManropeRegularTextView>(R.id.tv_target)?.text = "$${nextStep?.rechargeNum?.toInt()} USD"
            nextStep?.let {
                // Guards the division; a zero or negative target leaves the bar empty.
                if (it.rechargeNum > 0) {
                    val activity = LuckyDayDelegate.getCurrentActivity()
                    // Share of the next target already recharged, as a percent. Example: 37 of 50
                    // gives 74, shown as 70; 7 of 100 gives 7, shown as 7.
                    val rawProgress = ((activity?.rechargeAmount ?: 0f) / it.rechargeNum * 100).toInt()
                    // above 10%, round down to a multiple of 10
                    val progress = if (rawProgress > 10) (rawProgress / 10) * 10 else rawProgress
                    view.findViewById<ProgressBar>(R.id.progress_bar)?.progress = progress
                } else {
                    view.findViewById<ProgressBar>(R.id.progress_bar)?.progress = 0
                }
            }
            view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener {
                LuckyDayDelegate.reportPurchaseEvent("purchase_success_pop_click", mapOf("status" to claimState, "action" to "button"))
                (context as? FragmentActivity)?.let { activity ->
                    BookCoinPayDialog.show(activity.supportFragmentManager, "lucky_day")
                    // Closes only when the pay dialog could be opened from a FragmentActivity.
                    dismissAllowingStateLoss()
                }
            }
        }

        // Sent after the branch above so the reported status matches what is displayed.
        LuckyDayDelegate.reportPurchaseEvent("purchase_success_pop_show", mapOf("status" to claimState))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun startCountdown() {
        // Stops any earlier timer so two countdowns never update the same label.
        countdownJob?.cancel()
        countdownJob = null
        val endTime = LuckyDayDelegate.getRemainingSeconds()
        val flowScope = FlowScope(this, Lifecycle.Event.ON_DESTROY)
        countdownJob = flow {
            for (i in endTime downTo 0L) {
                emit(i)
                delay(1_000)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion { }
            .onEach {
                // At zero the lucky-day state is cleared and the dialog closes. A negative
                // starting value makes the loop emit nothing, so this branch never runs.
                if (it <= 0L) {
                    countdownJob?.cancel()
                    WelfareManager.clearLuckyDayState()
                    dismissAllowingStateLoss()
                } else {
                    // The view is null once destroyed, so a late tick changes nothing.
                    view?.findViewById<DDinProBoldTextView>(R.id.tv_countdown)?.text = TimeUtil.format(it)
                }
            }
            .flowOn(Dispatchers.Main)
            .launchIn(flowScope)
    }

    companion object {
        fun show(fm: FragmentManager, purchaseAmount: Int) {
            val tag = "LuckyDayRewardDialog"
            // Only one instance per fragment manager; a second call while one is attached does
            // nothing.
            if (fm.findFragmentByTag(tag) != null) return
            LuckyDayRewardDialog().apply {
                purchasedAmount = purchaseAmount
            }.show(fm, tag)
        }
    }
}
