/*
 * Help page for coin purchases, built like the ad-free card page but on act_feedback_help_coins.
 * It sets a light status bar, fills five step labels from the same HTML string resources, and
 * sends back and contact-us taps to one handler. That handler reports an event tagged
 * coinpurchase, then either calls EmailFeedbackSender or finishes. CoinsScrollShadowListener,
 * given this activity, toggles the bottom shadow while the content scrolls.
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

class FeedbackHelpCoinsActivity: BaseMvpFragmentActivity<MvpBinder>(),
    MvpView,View.OnClickListener {
    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java
    override fun getLayoutResId(): Int = R.layout.act_feedback_help_coins

    /**
     * Views are found with ?., so an id absent from this layout is silently skipped.
     */
    override fun initData() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        findViewById<LinearLayout>(R.id.feedback_contact_us)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(this)
        // HTML parsing lets the step resources carry markup that renders as styled text.
        findViewById<ManropeRegularTextView>(R.id.tv_step1)?.text = Html.fromHtml(getString(R.string.joy_help_006))
        findViewById<ManropeRegularTextView>(R.id.tv_step2)?.text = Html.fromHtml(getString(R.string.joy_help_007))
        findViewById<ManropeRegularTextView>(R.id.tv_step3)?.text = Html.fromHtml(getString(R.string.joy_help_008))
        findViewById<ManropeRegularTextView>(R.id.tv_step4)?.text = Html.fromHtml(getString(R.string.joy_help_009))
        findViewById<ManropeRegularTextView>(R.id.tv_step5)?.text = Html.fromHtml(getString(R.string.joy_help_010))
        // scroll_view is looked up twice; both lookups return the same view, so the listener
        // measures the view it is registered on.
        findViewById<NestedScrollView>(R.id.scroll_view)?.setOnScrollChangeListener(CoinsScrollShadowListener(findViewById<NestedScrollView>(R.id.scroll_view),this))
    }

    override fun onClick(v: View?) {
        // A tap that DoubleClickChecker flags with 1000L returns early, before any analytics
        // event.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) return

        when (v?.id) {
            R.id.feedback_contact_us -> {
                // The location value is what tells this page's contact-us event apart from the
                // other help pages sharing the event name.
                EventReporter.reportValue("feedback_page_contactus_click", "location", "coinpurchase")
                EmailFeedbackSender.sendFeedbackEmail(this)
            }
            R.id.iv_back -> {
                EventReporter.reportValue("feedback_second_page_back_click", "page", "coinpurchase")
                finish()
            }
        }
    }
}
