/*
 * Help page for the ad-free card subscription. It loads act_feedback_help_subs_adfree_card, wires
 * back and contact-us taps to one handler, and fills tv_subs_tip_3 with a formatted tip whose
 * inserted phrase is made clickable. Clicks report events tagged unlimitedcard_subs, then send
 * feedback through EmailFeedbackSender or finish the activity. SubsAdFreeCardScrollShadowListener,
 * built with this activity, hides the bottom shadow when the content has been scrolled to its end.
 */
package com.daltedex.literaturemodule.user.mine.feedback

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.daltedex.dialer.base.baseutil.textspan.TextSpanUtil
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpModel
import com.daltedex.library.base.contract.MvpView
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class FeedbackHelpSubsAdFreeCardActivity: BaseMvpFragmentActivity<MvpBinder>(),
    MvpView,View.OnClickListener {
    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java
    override fun getLayoutResId(): Int = R.layout.act_feedback_help_subs_adfree_card


    override fun initData() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        findViewById<LinearLayout>(R.id.feedback_contact_us)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(this)
        // join is fetched once and used twice, so the phrase handed to TextSpanUtil is the exact
        // text inserted into the tip.
        val join = ResUtils.getString(R.string.joy_no_ad_card_041)
        val subsAdTip = ResUtils.formatString(R.string.joy_no_ad_card_040, join)
        // One phrase, one target and the colour #1399FF are passed; the arrays are paired by
        // position.
        val builder = TextSpanUtil.buildClickableText(subsAdTip, arrayOf(join), arrayOf("https://support.google.com/googleplay/answer/7018481?"), "#1399FF")
        // Without LinkMovementMethod, clickable spans in a TextView do not respond to taps.
        findViewById<ManropeRegularTextView>(R.id.tv_subs_tip_3)?.movementMethod = LinkMovementMethod.getInstance()
        // BufferType.SPANNABLE keeps the text as a Spannable so its spans stay in place.
        findViewById<ManropeRegularTextView>(R.id.tv_subs_tip_3)?.setText(builder, TextView.BufferType.SPANNABLE)
        findViewById<NestedScrollView>(R.id.scroll_view)?.setOnScrollChangeListener(SubsAdFreeCardScrollShadowListener(findViewById<NestedScrollView>(R.id.scroll_view),this))
    }

    override fun onClick(v: View?) {
        // DoubleClickChecker with 1000L drops a quick repeat tap before any event is reported.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) return

        when (v?.id) {
            R.id.feedback_contact_us -> {
                // unlimitedcard_subs marks events from this page apart from the non-subscription
                // ad-free card page.
                EventReporter.reportValue("feedback_page_contactus_click", "location", "unlimitedcard_subs")
                EmailFeedbackSender.sendFeedbackEmail(this)
            }
            R.id.iv_back -> {
                EventReporter.reportValue("feedback_second_page_back_click", "page", "unlimitedcard_subs")
                finish()
            }
        }
    }
}
