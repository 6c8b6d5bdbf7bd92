/*
 * Shows the welfare check-in section: a check-in list, a help icon, an optional membership banner
 * and sign-in tips. The layout is inflated in init. bindData then fills it from a
 * WelfareModuleEntity and VipDelegate state, and can be called again to refresh, which sets each
 * click listener anew. Check-in taps go back through the caller's callback, while the help icon
 * and banner report analytics events and open a dialog, toast or purchase screen.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareFragment
import com.daltedex.literaturemodule.welfare.bean.WelfareModuleEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInEntity
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import kotlinx.android.synthetic.main.view_welfare_sign_in.view.*

class WelfareSignInView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_welfare_sign_in, this)

    }

    // Needs a FragmentActivity context for its fragment manager; with any other context nothing is
    // shown. The list holds three fixed tips plus a fourth for users in the sign-in experiment
    // group.
    private fun showTipsDialog() {
        (context as? FragmentActivity)?.let {
            val title = ResUtils.getString2(R.string.joy_tasks_007)
            val tips = mutableListOf<String>()
            tips.add(ResUtils.getString2(R.string.joy_tasks_008))
            tips.add(ResUtils.getString2(R.string.joy_tasks_009))
            tips.add(ResUtils.getString2(R.string.joy_tasks_010))
            if (WelfareRewardDelegate.instance.isInSignExpGroup) {
                tips.add(ResUtils.getString2(R.string.joy_tasks_025))
            }
            WelfareTipsDialog.show(it.supportFragmentManager, title, tips)
        }
    }

    fun bindData(data: WelfareModuleEntity, checkInClickCallback: ((WelfareSignInEntity) -> Unit)?) {
        data.signIns?.let {
            // The list is bound only when signIns is non-null; null entries are dropped, and with
            // no callback taps are ignored.
            view_check_in_list?.bind(it.toMutableList(), "welfare") { entity ->
                entity?.let { e -> checkInClickCallback?.invoke(e) }
            }
        }
        iv_tips?.setOnClickListener {
            // A tap flagged as a double click returns before the event is reported, so neither the
            // report nor the tips appear for it.
            if (DoubleClickChecker.isDoubleClick(600)) return@setOnClickListener
            EventReporter.reportPath("rewards_check_in_explain_click", mapOf<String, Any>(
                    "source" to WelfareFragment.source,
                    "member" to VipDelegate.instance.getVipStatus(),
                    "member_coins" to VipDelegate.instance.getVipBookCoinsCount()))
            // English and Spanish get the full tips dialog; other languages get a single toast
            // whose text gains the experiment-group line when that applies.
            if (LanguageManager.isEnglishOrSpanish()) {
                showTipsDialog()
            } else {
                var content = ResUtils.getString2(R.string.joy_tasks_012)
                if (WelfareRewardDelegate.instance.isInSignExpGroup) {
                    content += ResUtils.getString2(R.string.joy_tasks_025)
                }
                ToastUtils.showStyledToast(context, content)
            }
        }
        if (VipDelegate.instance.shouldShowSubscribeGuide()) {
            // The show event is reported on every bindData call that shows the banner, not once
            // per screen.
            EventReporter.reportValue("member_ship_reward_entrance", "action", "show")
            vip_banner?.visibility = View.VISIBLE
            tv_vip_title?.text = Html.fromHtml(ResUtils.getString2(R.string.joy_vip_004))
            vip_banner?.setOnClickListener {
                if (DoubleClickChecker.isDoubleClick(1000)) return@setOnClickListener
                ActivityLauncher.startVipPurchase(context, "reward")
                EventReporter.reportValue("member_ship_reward_entrance", "action", "click")
            }
        } else {
            vip_banner?.visibility = View.GONE
        }
        val vipExtraCount = VipDelegate.instance.getVipSignExtraCount()
        if (vipExtraCount > 0) {
            ll_vip_valid_tips?.visibility = View.VISIBLE
            tv_regular_tips?.visibility = View.GONE
            // With an extra count of 3, the membership tip is formatted with 3 and replaces the
            // regular tip; at zero or below only the regular tip shows.
            tv_vip_valid_tips?.text = ResUtils.formatString(R.string.joy_vip_021, vipExtraCount)
        } else {
            ll_vip_valid_tips?.visibility = View.GONE
            tv_regular_tips?.visibility = View.VISIBLE
        }
    }

}
