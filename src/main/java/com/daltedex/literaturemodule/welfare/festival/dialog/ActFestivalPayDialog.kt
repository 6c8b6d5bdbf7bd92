/*
 * Asks the user to confirm a recharge offer that shows the coin amount and the turkey reward, and
 * tells the caller through a callback whether it was confirmed. The show method sets the values
 * and callback before showing the dialog. onViewCreated fills the two amounts, reports the show
 * event and wires the buttons, which set the confirmed flag and dismiss. onDismiss passes that
 * flag to the callback once and then drops it. Analytics go through trackEvent, which sends the
 * sku and both amounts with every event.
 */
package com.daltedex.literaturemodule.welfare.festival.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker

class ActFestivalPayDialog : BaseDialogFragment() {

    private var coinNum: Int = 0
    private var rewardTurkeyNum: Int = 0
    private var sku: String = ""
    /**
     * Stays false unless the confirm button is tapped, so a back press or a tap outside the dialog
     * reports false to the callback.
     */
    private var confirmed = false
    private var callback: ((Boolean) -> Unit)? = null

    override fun getLayoutId(): Int  = R.layout.dialog_act_festival_pay

    override fun setupWindow() {
        dialog?.window?.run {
            applyWindowStyle(this)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.75f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The safe call leaves the text unchanged if the layout has no such view.
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_coins)?.let {
            it.text = "+$coinNum"
        }
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_reward)?.let {
            it.text = "+$rewardTurkeyNum"
        }
        trackEvent()
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            // Resetting to false here keeps a close after an earlier confirm tap from reporting
            // true.
            confirmed = false
            trackEvent("close")
            dismissAllowingStateLoss()
        }

        requireView().findViewById<LinearLayout>(R.id.ll_btn).setOnClickListener {
            // The flag and the click event come before the double-click check, so every tap is
            // recorded even when the dismiss is skipped.
            confirmed = true
            trackEvent("click")
            if (DoubleClickChecker.isDoubleClick(1000L, it)) return@setOnClickListener
            dismissAllowingStateLoss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The callback is cleared after its first call, so a later onDismiss cannot invoke it
        // again.
        callback?.invoke(confirmed)
        callback = null
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun show(
            fragmentManager: FragmentManager?,
            skuId: String,
            coins: Int,
            rewardTurkeyNum: Int,
            callback: ((Boolean) -> Unit)?,
        ) {
            // With a null FragmentManager nothing is shown and the callback is never called.
            fragmentManager?.let {
                ActFestivalPayDialog().apply {
                    // All fields are set before show, so onViewCreated reads the given values
                    // instead of the defaults.
                    this.callback = callback
                    coinNum = coins
                    this.rewardTurkeyNum = rewardTurkeyNum
                    sku = skuId
                    show(it, "ActFestivalPayDialog")
                }
            }
        }
    }

    // Reports the show event when action is null, otherwise the click event with the action.
    private fun trackEvent(action: String? = null) {
        // The sku and both per-purchase amounts go with every event; "action" is added only for
        // clicks.
        val args = mutableMapOf<String, Any>(
            "skuid" to sku,
            "coin_num_once" to coinNum,
            "turkey_num_once" to rewardTurkeyNum,
        ).apply {
            action?.let {
                put(
                    "action",
                    it
                )
            }
        }
        // For example, trackEvent() sends newyear_recharge_pop_show, and trackEvent("close") sends
        // newyear_recharge_pop_click with action "close".
        val eventName = if (action == null) {
            "newyear_recharge_pop_show"
        } else {
            "newyear_recharge_pop_click"
        }
        EventReporter.reportPath(
            eventName,
            args
        )
    }
}
