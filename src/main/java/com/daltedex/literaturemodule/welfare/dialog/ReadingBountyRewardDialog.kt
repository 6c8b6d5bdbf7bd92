/*
 * Shows a bottom sheet after a reading bounty reward is claimed, built from the
 * WelfareReadingBountyReward that show() passes in. show() refuses and returns false when
 * DialogFlags reports the queue unavailable. onViewCreated dismisses the dialog when the reward or
 * its finished mode is missing. Otherwise it fills in the rewards, and when a next mode exists it
 * builds a highlighted upgrade offer; without one, the offer is replaced by a single use action.
 * Close and give up clear the delegate and refresh welfare data. Upgrade waits for the delegate's
 * asynchronous result before dismissing. Click reports copy the eventParams that trackSuccessShow
 * rebuilds.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.bean.WelfareReadingBountyReward
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.dialog.DialogFlags
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate

import kotlinx.android.synthetic.main.dialog_reading_bounty_reward.*

/**
 * 阅读赏金领取成功页
 */
class ReadingBountyRewardDialog : BaseDialogFragment() {
    companion object {

        /**
         * The reward is stored in an instance field, not in arguments. A fragment the system
         * recreates therefore has a null reward and dismisses itself in onViewCreated.
         */
        fun show(fm: FragmentManager, info: WelfareReadingBountyReward): Boolean {
            if (DialogFlags.isQueueAvailable(fm).not()) {
                return false
            }
            ReadingBountyRewardDialog().also {
                it.reward = info
                it.show(fm, "TAG_WELFARE_TAB")
            }
            return true
        }
    }

    private var reward: WelfareReadingBountyReward? = null
    private var eventParams = mutableMapOf<String, Any>()

    // Clears the delegate's cached state first, then asks WelfareManager to reload the reading
    // activity.
    private fun refreshRewardData() {
        ReadingBountyDelegate.clear()
        WelfareManager.refreshReadingAct()
    }

    // Nothing is shown if the context is missing or is not a FragmentActivity.
    private fun showCoinPayDialog() {
        (context as? FragmentActivity)?.supportFragmentManager?.let {
            BookCoinPayDialog.show(it, "bounty")
        }
    }

    // Copies eventParams, so the shared map built by trackSuccessShow never keeps an action key.
    private fun trackActionClick(action: String) {
        eventParams.toMutableMap().let {
            it["action"] = action
            EventReporter.reportPath("bounty_success_pop_click", it)
        }
    }

    // The dialog stays open until the callback runs. Success opens the bounty page; failure
    // refreshes the reward data. Both branches then dismiss.
    private fun upgradeBounty(mode: Int) {
        ReadingBountyDelegate.upgradeReadingBounty(mode) { success ->
            if (success) {
                context?.let {
                    ActivityLauncher.startReadingBounty(it, "POPUP")
                }
            } else {
                refreshRewardData()
            }
            dismissAllowingStateLoss()
        }

    }

    // Called only when the finished mode carries a coupon. It drops cached SKUs and posts a
    // purchase refresh event.
    private fun refreshPurchase() {
        JLBillingDataHandler.getInstance().clearCachedSkus()
        RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
    }

    override fun getLayoutId() = R.layout.dialog_reading_bounty_reward

    override fun setupWindow() {
        dialog?.window?.let { window ->
            window.decorView.setPadding(0, 0, 0, 0)
            val decorView = window.decorView
            // Hides the navigation bar in sticky immersive mode. WindowUiListener sets the same
            // flags again whenever the system UI changes.
            val option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = option
            window.decorView.setOnSystemUiVisibilityChangeListener(WindowUiListener(window))
            window.setGravity(Gravity.BOTTOM)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.attributes.dimAmount = 0.6f
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dismisses and stops setup when no reward was supplied.
        val reward = this.reward ?: return dismissAllowingStateLoss()
        val currentMode = reward.finishedMode ?: return dismissAllowingStateLoss()
        val nextMode = reward.nextMode
        tvSubTitle.text = ResUtils.formatString(R.string.joy_bounty_032, reward.unlockedCount)

        if (currentMode.couponReward > 0) {
            refreshPurchase()
            couponReward.text = "${currentMode.couponReward}%"
        } else {
            couponLight.visibility = View.GONE
            couponContainer.visibility = View.GONE
        }
        coinReward.text = "${reward.modeReward}"

        if (nextMode != null) {
            val builder = SpannableStringBuilder()
            // For example, chapterNum 10 and unlockedCount 7 give 3. With unlockedCount 12 the
            // result is -2, which the next line raises to 0.
            val unlockedChapterCount = nextMode.chapterNum - reward.unlockedCount
            val upgradeTimes = (unlockedChapterCount).coerceAtLeast(0)
            // The second argument is 8 minus days, so days = 3 passes 5.
            val text = ResUtils.formatString(R.string.joy_bounty_033, upgradeTimes, 8 - reward.days)
            builder.append(text)
            // highlight the remaining chapter count inside the text
            val startIndex = text.indexOf("$upgradeTimes")
            // indexOf finds the first occurrence of the number's digits. If the formatted text
            // does not contain them, no span is added.
            if (startIndex >= 0) {
                builder.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FFE829")),
                    startIndex,
                    startIndex + "$upgradeTimes".length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            // 往上升级等于 nextMode.coinReward - currentMode.coinReward
            val goldCount =
                ResUtils.formatString(R.string.joy_welfare_065, nextMode.coinReward - currentMode.coinReward)
            // builder.length is read before the append runs, so the span covers exactly the coin
            // text. For example, a 20-char text plus a 4-char coin string gives 20..24. The coin
            // value is the difference: next 300 minus current 100 gives 200.
            builder.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFE829")),
                builder.length,
                builder.append(goldCount).length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            // The connecting text joy_bounty_034 is left uncolored; only the coupon text that
            // follows gets the highlight span.
            if (nextMode.couponReward > 0) {
                builder.append(ResUtils.getString(R.string.joy_bounty_034))
                val couponText = ResUtils.formatString(R.string.joy_bounty_035, nextMode.couponReward)
                builder.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FFE829")),
                    builder.length,
                    builder.append(couponText).length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            // Copies the builder into an immutable spanned text for the view.
            tvUpgrade.text = SpannedString(builder)

            tvGiveUp.apply {
                paint.isUnderlineText = true
            }
        } else {
            // Without a next mode there is nothing to upgrade, so the offer and give-up link are
            // hidden, the days text is shown, and the action button loses its drawables and is
            // relabelled.
            tvUpgrade.visibility = View.GONE
            tvGiveUp.visibility = View.GONE
            tvActionDays.visibility = View.VISIBLE
            tvAction.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            tvAction.text = ResUtils.getString(R.string.joy_bounty_038)
        }

        ivClose.setOnClickListener {
            trackActionClick("close")
            refreshRewardData()
            dismissAllowingStateLoss()
        }

        tvGiveUp.setOnClickListener {
            trackActionClick("give_up")
            refreshRewardData()
            dismissAllowingStateLoss()
        }

        // nextMode is a val captured at setup, so the branch taken matches the layout chosen
        // above.
        tvAction.setOnClickListener {
            if (nextMode != null) {
                trackActionClick("upgrade")
                upgradeBounty(nextMode.mode)
            } else {
                trackActionClick("use")
                refreshRewardData()
                showCoinPayDialog()
                dismissAllowingStateLoss()
            }

        }


        // Reported last, so eventParams is built before any click copies it.
        trackSuccessShow(currentMode.mode, reward.days, reward.upgradeTimes)
    }

    private fun trackSuccessShow(mode: Int, days: Int, upgradeTimes: Int) {
        // Replaces the map rather than adding to it. With no active entity, the report starts from
        // an empty map.
        eventParams =
            ReadingBountyDelegate.getActiveEntity()?.let { ReadingBountyDelegate.buildUsageMap(it) }
                ?: mutableMapOf()
        // Mode 2 maps to "middle" and 3 to "big"; every other value, including 1, is reported as
        // "small".
        eventParams["bounty"] = when (mode) {
            2 -> "middle"
            3 -> "big"
            else -> "small"
        }
        eventParams["days"] = days
        eventParams["upgrade"] = upgradeTimes

        EventReporter.reportPath("bounty_success_pop_show", eventParams.toMutableMap())
    }

}
