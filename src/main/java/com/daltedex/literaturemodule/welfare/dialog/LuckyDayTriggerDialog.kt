package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.daltedex.extensions.FlowScope
import com.daltedex.library.utils.PrefUtil as SettingsUtil
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.CountdownFormatter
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

/**
 * Ad-hoc dialog that triggers the lucky-day event first and shows its offer and countdown only if
 * the trigger succeeds.
 */
class LuckyDayTriggerDialog : BaseDialogFragment() {
    private var countdownJob: Job? = null
    private var location: String = ""
    private var closeCallback: (() -> Unit)? = null

    override fun getLayoutId() = R.layout.dialog_lucky_day_trigger

    override fun setupWindow() {
        dialog?.window?.let {
            applyWindowParams(it)
            it.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            it.attributes.run {
                dimAmount = 0.75f
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the dialog's content is set, so this comes
        // ahead of super.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The content stays hidden behind the spinner until the trigger result arrives.
        view.findViewById<ConstraintLayout>(R.id.cl_root)?.visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.VISIBLE
        LuckyDayDelegate.triggerLuckyDay { success ->
            this.view?.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.GONE
            if (success) {
                // The triggered flag is stored only on success; a failure closes the dialog the
                // same way the close button does.
                SettingsUtil.setLuckyDayTriggered(true)
                showContent()
            } else {
                closeCallback?.invoke()
                dismissAllowingStateLoss()
            }
        }
    }

    private fun showContent() {
        LuckyDayDelegate.recordEvent("purchase_event_pop_show", hashMapOf("location" to location))
        view?.findViewById<ConstraintLayout>(R.id.cl_root)?.visibility = View.VISIBLE
        view?.findViewById<ManropeBoldTextView>(R.id.tv_bonus_amount)?.text = "+${LuckyDayDelegate.getTotalRewardNum()}"
        view?.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener {
            LuckyDayDelegate.recordEvent("purchase_event_pop_click", hashMapOf("location" to location, "action" to "button"))
            (context as? androidx.fragment.app.FragmentActivity)?.let {
                BookCoinPayDialog.show(it.supportFragmentManager, "lucky_day")
                dismissAllowingStateLoss()
            }
        }
        view?.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
            LuckyDayDelegate.recordEvent("purchase_event_pop_click", hashMapOf("location" to location, "action" to "close"))
            closeCallback?.invoke()
            dismissAllowingStateLoss()
        }
        startCountdown()
    }

    private fun startCountdown() {
        // Cancels any earlier countdown so only one updates the text.
        countdownJob?.cancel()
        countdownJob = null
        val totalSecond = LuckyDayDelegate.getRemainingSeconds()
        val scope = FlowScope(this, Lifecycle.Event.ON_DESTROY)

        // Emits the remaining seconds from totalSecond down to 0, one per second
        countdownJob = flow {
            var countdown = totalSecond
            // Zero is emitted too, and it ends the countdown. For example, 3 shows 3, 2, 1, then
            // dismisses at 0 after about three seconds. A negative total emits nothing, so the
            // dialog is never dismissed and the finish handler never runs.
            while (countdown >= 0) {
                emit(countdown)
                delay(1000)
                countdown--
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {
            }.onEach { countdown ->
                if (countdown <= 0) {
                    countdownJob?.cancel()
                    WelfareManager.onLuckyDayCountdownFinished()
                    this.dismissAllowingStateLoss()
                } else {
                    view?.findViewById<DDinProBoldTextView>(R.id.tv_countdown)?.text =
                        CountdownFormatter.formatSeconds(countdown)
                }
            }.flowOn(Dispatchers.Main)
            .launchIn(scope)
    }

    companion object {
        /**
         * The location set here tags every show and click event.
         */
        fun create(source: String, callback: (() -> Unit)?): BaseDialogFragment = LuckyDayTriggerDialog().apply {
            location = source
            closeCallback = callback
        }
    }
}
