/*
 * Shows the feedback help page, with entries for restoring purchases, coin help, ad-free card help
 * and subscription help, an email contact link, and a failure banner the user can dismiss. onClick
 * drops rapid repeat taps, logs analytics for most actions, and routes to ActivityLauncher screens
 * or EmailFeedbackSender. A restore runs separate queries for one-time purchases and subscriptions
 * through a shared JLPurchaseModel. Only the purchase branch reaches onRestoreResult, which ends
 * the loading state and shows a success toast or the banner; the subscription branch only
 * refreshes the coin balance.
 */
package com.daltedex.literaturemodule.user.mine.feedback

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.model.JLOrderBean
import com.daltedex.jlpurchase.model.RestoreCoinsResponse
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class FeedbackNewActivity : BaseMvpFragmentActivity<MvpBinder>(), MvpContract, View.OnClickListener {

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_feedback_new
    }

    override fun initData() {

        QMUIStatusBarHelper.setStatusBarLightMode(this)

        // The ?. calls skip any of these views that is missing from the inflated layout instead of
        // throwing.
        findViewById<ConstraintLayout>(R.id.feedback_restore)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.feedback_coins)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.feedback_adfree_card)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.feedback_subs)?.setOnClickListener(this)

        findViewById<LinearLayout>(R.id.feedback_contact_us)?.setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_toast_close)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(this)

        EventReporter.recordUsage("feedback_page_show")
    }


    override fun onClick(v: View?) {
        // Taps arriving within the 1000 window that DoubleClickChecker applies to this view are
        // ignored, so one tap cannot start two restores or open two screens.
        if (DoubleClickChecker.isDoubleClick(1000, v)) {
            return
        }
        when (v?.id) {
            R.id.feedback_restore -> {
                restore()
            }
            R.id.feedback_coins -> {
                EventReporter.reportValue("feedback_page_click", "action", "coinpurchase")
                ActivityLauncher.startFeedbackHelpCoins(this)
            }
            R.id.feedback_adfree_card -> {
                EventReporter.reportValue("feedback_page_click", "action", "unlimitedcard")
                ActivityLauncher.startFeedbackHelpAdFreeCard(this)
            }
            R.id.feedback_subs -> {
                EventReporter.reportValue("feedback_page_click", "action", "unlimitedcard_subs")
                ActivityLauncher.startFeedbackHelpSubsAdFreeCard(this)
            }
            R.id.feedback_contact_us -> {
                EventReporter.reportValue("feedback_page_contactus_click","location", "feedbackpage")
                EmailFeedbackSender.sendFeedbackEmail(this)
            }
            R.id.iv_toast_close -> {
                // Hides the failure banner that onRestoreResult shows; restore() also hides it
                // when a new attempt starts.
                findViewById<LinearLayout>(R.id.view_toast)?.visibility = View.GONE
            }
            R.id.iv_back -> {
                EventReporter.reportValue("feedback_page_click", "action", "back")
                finish()
            }
        }
    }

    private fun restore() {
        // purchaseModel is created once and then reused by both queries and both reward requests.
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel("me", null)
        }

        // Loading is dismissed only in onRestoreResult, so each outcome of the purchase query
        // below ends there. An error code or an empty history passes null, which counts as
        // failure.
        showLoading()
        findViewById<LinearLayout>(R.id.view_toast)?.visibility = View.GONE

        purchaseModel?.queryHistoryPurchases { resultCode, purchaseList ->

            if (resultCode == 0) {
                if (purchaseList.isNotEmpty()) {
                    val checkList = arrayListOf<JLOrderBean>()
                    for (purchase in purchaseList) {
                        // Each history entry becomes a JLOrderBean holding its SKU, order ID and
                        // token for the reward request.
                        checkList.add(JLOrderBean(purchase.mSkuId, purchase.mOrderId, purchase.mOrderToken))
                    }

                    checkOrderRecord(checkList)
                } else {
                    onRestoreResult(null)
                }
            } else {
                onRestoreResult(null)
            }
        }

        // Runs independently of the purchase query. Each outcome here ends in
        // BookCoinDelegate.queryBalance, either directly or after the reward request, and never
        // touches the loading state or the banner.
        purchaseModel?.queryHistorySubs { resultCode, purchaseList ->

            if (resultCode == 0) {
                if (purchaseList.isNotEmpty()) {
                    val checkList = arrayListOf<JLOrderBean>()
                    for (purchase in purchaseList) {
                        checkList.add(JLOrderBean(purchase.mSkuId, purchase.mOrderId, purchase.mOrderToken))
                    }

                    checkSubsOrderRecord(checkList)
                } else {
                    BookCoinDelegate.queryBalance()
                }
            } else {
                BookCoinDelegate.queryBalance()
            }
        }
    }

    private var purchaseModel: JLPurchaseModel? = null

    private fun checkOrderRecord(orders: ArrayList<JLOrderBean>) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel("me", null)
        }
        // Uses the async variant, unlike checkSubsOrderRecord; its response decides between the
        // toast and the banner in onRestoreResult.
        purchaseModel?.requestOrderRewardsAsync(orders) {
            onRestoreResult(it)
        }
    }

    private fun checkSubsOrderRecord(orders: ArrayList<JLOrderBean>) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel("me", null)
        }
        purchaseModel?.requestOrderRewards(orders) {
            BookCoinDelegate.queryBalance()
        }
    }

    /**
     * runOnUiThread lets purchase callbacks call this from any thread before it touches the views.
     */
    private fun onRestoreResult(result: RestoreCoinsResponse?) = runOnUiThread {
        dismissLoading()

        // Only the status "restore_success" counts as success; a null result or any other status
        // logs failure and shows the banner.
        if (result != null && result.status == "restore_success") {
            val coins = result?.balance
            // A successful response without a balance still shows the success toast, but the
            // stored balance stays as it was.
            if (coins != null) {
                BookCoinDelegate.updateBalance(coins)
            }

            EventReporter.reportValue("feedback_page_restore_coins", "result", "success")
            ToastUtils.showStyledToast(this@FeedbackNewActivity, getString(R.string.joy_help_013))
        } else {
            EventReporter.reportValue("feedback_page_restore_coins", "result", "failed")
            findViewById<LinearLayout>(R.id.view_toast)?.visibility = View.VISIBLE
        }
    }

}
