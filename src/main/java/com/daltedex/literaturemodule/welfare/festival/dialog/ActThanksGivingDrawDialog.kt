package com.daltedex.literaturemodule.welfare.festival.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalRewardItem

class ActThanksGivingDrawDialog : BaseDialogFragment() {

    private var rewardItem: WelfareActFestivalRewardItem? = null
    /**
     * Stays empty if the reward type matches none of the branches, so the show and click events
     * then report an empty type.
     */
    private var drawResultType = ""

    companion object {
        fun newInstance(fm: FragmentManager, reward: WelfareActFestivalRewardItem): BaseDialogFragment {
            val dialog = ActThanksGivingDrawDialog()
            // The reward lives only in this field, not in fragment arguments, so a recreated
            // instance starts with it null and onViewCreated dismisses itself.
            dialog.rewardItem = reward
            // The dialog is already shown when returned; callers must not call show again.
            dialog.show(fm, "ThanksGiving")
            return dialog
        }
    }

    private fun useUnlockTicket() {
        UnlockTicketDelegate.refreshTicket()
    }

    private fun refreshBillingState() {
        JLBillingDataHandler.getInstance().clearCachedSkus()
        RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_act_thanksgiving_draw
    }

    override fun setupWindow() {
        dialog?.run {
            window?.run {
                decorView.setPadding(0, 0, 0, 0)
                // These flags are cleared by the system when the user touches the screen, hence
                // the listener on the next line restores them.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                decorView.setOnSystemUiVisibilityChangeListener(FullscreenListener(this))
                setGravity(Gravity.CENTER)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                attributes.dimAmount = 0.75f // 设置背景昏暗度
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setWindowAnimations(R.style.anim_dialog_draw_scale_in)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must run before super adds content to the window, since window features can only be
        // requested beforehand.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers recreation after a configuration change or process death, where the reward passed
        // to newInstance is lost.
        if (rewardItem == null) {
            dismissAllowingStateLoss()
            return
        }
        rewardItem?.run {
            // No else branch: an unknown type keeps the layout's default views and gets no action
            // besides dismissing.
            when (type) {
                "coins" -> {
                    requireView().findViewById<AppCompatImageView>(R.id.ivReward).setImageResource(R.drawable.act_thanksgiving_draw_reward_coin)
                    requireView().findViewById<DDinProBoldTextView>(R.id.tvReward).text = "+$num"
                    requireView().findViewById<ManropeRegularTextView>(R.id.tvTip).visibility = View.GONE
                    requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).text = ResUtils.getString2(R.string.joy_coin_010)

                    // Shares the "coin$num" label with "big_coins", so a draw of 50 coins reports
                    // "coin50" for either type.
                    drawResultType = "coin$num"
                }
                "big_coins" -> {
                    requireView().findViewById<AppCompatImageView>(R.id.ivReward).setImageResource(R.drawable.act_thanksgiving_draw_reward_coin)
                    requireView().findViewById<DDinProBoldTextView>(R.id.tvReward).text = "+$num"

                    requireView().findViewById<ManropeRegularTextView>(R.id.tvTip).text = "(${ResUtils.formatString(R.string.joy_act_thanksgiving_019, bigCoinsChapterLimitNum)})"
                    requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).text = ResUtils.getString2(R.string.joy_coin_010)

                    drawResultType = "coin$num"
                }
                "unlock_coupon" -> {
                    requireView().findViewById<AppCompatImageView>(R.id.ivReward).setImageResource(R.drawable.act_thanksgiving_draw_reward_ticket)
                    requireView().findViewById<DDinProBoldTextView>(R.id.tvReward).text = ResUtils.formatString(R.string.joy_act_thanksgiving_018, num)

                    requireView().findViewById<ManropeRegularTextView>(R.id.tvTip).text = "(${ResUtils.getString2(R.string.joy_welfare_105)})"
                    requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).text = ResUtils.getString2(R.string.joy_unlock_ticket_017)

                    // Divided by 1000 to get seconds, the unit the formatter also receives for the
                    // coupon timestamps.
                    val cur_yyyyMMdd = DateTimeUtils.formatMonthDay(System.currentTimeMillis() / 1000)
                    val end_yyyyMMdd = DateTimeUtils.formatMonthDay(unlockCouponEndAt)
                    // On the last valid day the range text is replaced by a single message instead
                    // of showing start–end.
                    if (cur_yyyyMMdd == end_yyyyMMdd) {
                        requireView().findViewById<ManropeMediumTextView>(R.id.tvSubAction).text = ResUtils.getString2(R.string.joy_act_thanksgiving_026)
                    } else {
                        requireView().findViewById<ManropeMediumTextView>(R.id.tvSubAction).text = ResUtils.formatString(R.string.joy_act_thanksgiving_020, DateTimeUtils.formatMonthDay(unlockCouponStartAt), DateTimeUtils.formatMonthDay(unlockCouponEndAt))
                    }

                    requireView().findViewById<ManropeMediumTextView>(R.id.tvSubAction).visibility = View.VISIBLE

                    // Refreshed on show rather than on click, so the ticket count updates even if
                    // the dialog is closed.
                    useUnlockTicket()

                    drawResultType = "ticket"
                }
                "coupon" -> {
                    requireView().findViewById<AppCompatImageView>(R.id.ivReward).setImageResource(R.drawable.act_thanksgiving_draw_reward_coupon)
                    requireView().findViewById<DDinProBoldTextView>(R.id.tvReward).text = ResUtils.formatString(R.string.joy_act_thanksgiving_017, num)

                    val startDate = DateTimeUtils.formatMonthDay(couponStartAt)
                    val endDate = DateTimeUtils.formatMonthDay(couponEndAt)
                    requireView().findViewById<ManropeRegularTextView>(R.id.tvTip).text = "(${ResUtils.formatString(R.string.joy_act_thanksgiving_020, startDate, endDate)})"
                    requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).text = ResUtils.getString2(R.string.joy_unlock_ticket_017)

                    // Drops cached SKUs and broadcasts a refresh so purchase screens reload
                    // instead of reusing the cached SKUs.
                    refreshBillingState()

                    drawResultType = "coupon$num"
                }
            }

            // Sent once per view creation, after the branch above has set drawResultType.
            EventReporter.reportValue("newyear_draw_result_pop_show", "type", drawResultType)

            requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
                EventReporter.reportPath("newyear_draw_result_pop_click", mapOf("type" to drawResultType, "action" to "close"))
                dismissAllowingStateLoss()
            }
            requireView().findViewById<LinearLayout>(R.id.llAction).setOnClickListener {
                EventReporter.reportPath("newyear_draw_result_pop_click", mapOf("type" to drawResultType, "action" to "click"))
                // Matches the same type strings as above; both coin types go to the same home tab.
                when (type) {
                    "coins" -> {
                        ActivityLauncher.openHomeTabSlide(1)
                    }
                    "big_coins" -> {
                        ActivityLauncher.openHomeTabSlide(1)
                    }
                    "unlock_coupon" -> {
                        UnlockTicketDelegate.onStoreEntered()
                    }
                    "coupon" -> {
                        (context as? FragmentActivity)?.supportFragmentManager?.let { BookCoinPayDialog.show(it, "thanksgiving", useCoupon = true) }
                    }
                }
                // Dismisses after every action, including types that matched no branch.
                dismissAllowingStateLoss()
            }
        }
    }
}
