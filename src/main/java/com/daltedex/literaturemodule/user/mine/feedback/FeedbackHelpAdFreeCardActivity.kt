/*
 * Help page for the ad-free card. It loads act_feedback_help_adfree_card, fills five step labels
 * from HTML string resources, and routes the back button and the contact-us row to one click
 * handler. A click reports an analytics event tagged unlimitedcard before acting: contact-us goes
 * on to EmailFeedbackSender, and back finishes the activity. A scroll listener built with this
 * activity hides or shows the bottom shadow as the content reaches its end.
 */
package com.daltedex.literaturemodule.user.mine.feedback

import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.widget.NestedScrollView

import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpModel
import com.daltedex.library.base.contract.MvpView
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class FeedbackHelpAdFreeCardActivity: BaseMvpFragmentActivity<MvpBinder>(),
    MvpView,View.OnClickListener {
    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java
    override fun getLayoutResId(): Int = R.layout.act_feedback_help_adfree_card

    /**
     * Every lookup uses ?., so a view missing from the layout is skipped rather than throwing.
     */
    override fun initData() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        findViewById<LinearLayout>(R.id.feedback_contact_us)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(this)
        // Each step string is parsed as HTML so markup in the resource shows as styled text;
        // FeedbackHelpCoinsActivity fills its steps from the same five resources.
        findViewById<ManropeRegularTextView>(R.id.tv_step1)?.text = Html.fromHtml(getString(R.string.joy_help_006))
        findViewById<ManropeRegularTextView>(R.id.tv_step2)?.text = Html.fromHtml(getString(R.string.joy_help_007))
        findViewById<ManropeRegularTextView>(R.id.tv_step3)?.text = Html.fromHtml(getString(R.string.joy_help_008))
        findViewById<ManropeRegularTextView>(R.id.tv_step4)?.text = Html.fromHtml(getString(R.string.joy_help_009))
        findViewById<ManropeRegularTextView>(R.id.tv_step5)?.text = Html.fromHtml(getString(R.string.joy_help_010))
        // The listener gets the same scroll_view plus this activity, which it uses on every scroll
        // to find view_shadow.
        findViewById<NestedScrollView>(R.id.scroll_view)?.setOnScrollChangeListener(AdFreeCardScrollShadowListener(findViewById<NestedScrollView>(R.id.scroll_view),this))
    }


    override fun onClick(v: View?) {
        // Returns before reporting or acting when DoubleClickChecker, given 1000L, flags the tap,
        // so a fast repeat does not repeat the event and action.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) return

        // A null v matches no branch, so nothing happens.
        when (v?.id) {
            R.id.feedback_contact_us -> {
                EventReporter.reportValue("feedback_page_contactus_click", "location", "unlimitedcard")
                EmailFeedbackSender.sendFeedbackEmail(this)
            }
            R.id.iv_back -> {
                EventReporter.reportValue("feedback_second_page_back_click", "page", "unlimitedcard")
                finish()
            }
        }
    }

}
