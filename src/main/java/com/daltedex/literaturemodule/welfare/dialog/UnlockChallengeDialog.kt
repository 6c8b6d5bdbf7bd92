package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils as ToastHelper
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate
import kotlinx.android.synthetic.main.dialog_unlock_challenge.*

class UnlockChallengeDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {
        /**
         * Fields are assigned before show() so they are set by the time onViewCreated reads them.
         * Only the "reader" and "unlock" sources record that the reading challenge popup was
         * shown.
         */
        fun show(fm: FragmentManager, source: String, bookId: Int, chapterId: Int, onFinish: (() -> Unit)? = null) {
            UnlockChallengeDialog().apply {
                this.source = source
                this.bookId = bookId
                this.chapterId = chapterId
                this.onFinish = onFinish
            }.show(fm, "UnlockChallenge")
            if (source == "reader" || source == "unlock") {
                AppStateCache.setReadingChallengePopupShow(true)
            }
        }
    }

    private var source = "reward"

    private var bookId = 0

    private var chapterId = 0

    private var scene = "unlockchallenge"

    // Set while a join or purchase is in flight so that onClick ignores every button. Each failure
    // path resets it. On success the dialog dismisses instead.
    private var processing = false

    private var purchaseModel: JLPurchaseModel? = null

    private var onFinish: (() -> Unit)? = null

    private var skuBookCoins: JLPurchaseSkuBookCoins? = null

    private val eventParams = mutableMapOf<String, Any>()

    override fun getLayoutId(): Int {
        return R.layout.dialog_unlock_challenge
    }

    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            // Hides the navigation bar. SystemUiListener reapplies these flags whenever the system
            // changes visibility.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.setOnSystemUiVisibilityChangeListener(
                SystemUiListener(this)
            )
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(0))
            attributes.dimAmount = 0.6f
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onClick(v: View?) {
        if (processing) {
            return
        }
        // Taps on the same view within 1000 ms are dropped, on top of the processing guard.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return
        }
        when (v?.id) {
            R.id.ivClose -> {
                trackAction("close")
                dismissAllowingStateLoss()
            }
            R.id.tvRules -> {
                trackAction("rule")
                showRules()
            }
            R.id.tvSkuAction -> {
                joinUnlockChallenge()
            }
            R.id.tvSpSkuAction -> {
                onSkuActionClick()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is added, so this runs before super
        // builds the view.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        purchaseModel = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val validEntity = UnlockChallengeDelegate.getValidEntity()
        val skuBookCoins = JLBillingDataHandler.getInstance().getSingleSku()
        // Without an active challenge entity or a single SKU there is nothing to show, so the
        // dialog closes right away.
        if (validEntity == null || skuBookCoins == null) {
            dismissAllowingStateLoss()
            return
        }

        // True stops billing listening, but only when hasSkuOfType() reports SKUs.
        initPurchaseModel(true)

        this.skuBookCoins = skuBookCoins

        tvTitle.text = ResUtils.formatString(R.string.joy_welfare_220, validEntity.unlockedTarget)

        tvSkuReward.text = "+" + validEntity.baseReward

        tvSpSkuInstantly.text = "+" + skuBookCoins.bookCoinsCount
        tvSpSkuReward.text = "+" + validEntity.purchasedReward
        tvSpSkuAction.text = skuBookCoins.gPSkuPrice

        ivClose.setOnClickListener(this)
        tvRules.setOnClickListener(this)
        tvSkuAction.setOnClickListener(this)
        tvSpSkuAction.setOnClickListener(this)

        eventParams["coin"] = validEntity.baseReward
        eventParams["target"] = validEntity.unlockedTarget
        // "reward" is the default source. Any other source is reported as "reader" and also
        // carries the book and chapter ids.
        if (source == "reward") {
            eventParams["source"] = "reward"
        } else {
            eventParams["source"] = "reader"
            eventParams["bookid"] = bookId
            eventParams["chapterid"] = chapterId
        }
        // Passes a copy, so the reporter never holds the shared map.
        EventReporter.reportPath("unlock_challenge_pop_show", eventParams.toMutableMap())
    }

    private fun showRules() {
        (context as? FragmentActivity)?.supportFragmentManager?.let { fm ->
            WelfareTipsDialog.show(
                fm,
                ResUtils.getString2(R.string.joy_welfare_066),
                mutableListOf(
                    ResUtils.getString2(R.string.joy_welfare_225),
                    ResUtils.getString2(R.string.joy_welfare_226),
                    ResUtils.getString2(R.string.joy_welfare_227),
                    ResUtils.getString2(R.string.joy_welfare_228)
                ),
                cancelable = false
            )
        }
    }

    private fun trackAction(action: String) {
        // Works on a copy so "action" never ends up in eventParams for later reports.
        eventParams.toMutableMap().apply {
            put("action", action)
            EventReporter.reportPath("unlock_challenge_pop_click", this)
        }
    }

    private fun joinUnlockChallenge() {
        processing = true
        trackAction("free")
        UnlockChallengeDelegate.joinUnlockChallenge {
            if (it) {
                (context as? FragmentActivity)?.supportFragmentManager?.let { fm ->
                    UnlockChallengeOngoingDialog.show(fm, source, bookId, chapterId)
                }
                onFinish?.invoke()
                dismissAllowingStateLoss()
            } else {
                processing = false
                ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_coin_007))
            }
        }
    }

    private fun onSkuActionClick() {
        skuBookCoins?.let {
            processing = true
            trackAction("sku")
            // Clears coupon status before a new purchase so it is not logged with this one.
            SubscriptionTracker.couponStatus = null
            purchaseSku(it)
        }
    }

    private fun purchaseSku(skuBookCoins: JLPurchaseSkuBookCoins) {
        // False keeps billing listening active for the purchase about to launch.
        initPurchaseModel(false)
        val googleSku = JLBillingDataHandler.getInstance().getSkuDetails(skuBookCoins.skuId.orEmpty())
        val token: String? = JLBillingDataHandler.getInstance().getSubscriptionOfferToken(googleSku)
        // With no network nothing is launched. The click is logged as a net error and buttons are
        // re-enabled.
        if (NetworkUtils.checkNetworkAvailable()) {
            val isServiceUnavailable = purchaseModel?.isServiceUnavailable() ?: false
            // A missing Google SKU or an unavailable billing service is logged with its own event,
            // and the user sees a toast.
            if (googleSku == null || isServiceUnavailable) {
                val event = if (isServiceUnavailable) {
                    "gp_purchase_service_not_ok" //billing服务不可用
                } else {
                    "gp_purchase_click_gp_sku_empty"
                }
                SubscriptionTracker.logSubscriptionPage(event, scene, skuBookCoins.skuId, token = token, bookId = bookId, chapterId = chapterId, discountStatus = skuBookCoins.discountStatus, bonusAmount = skuBookCoins.bonusAmount ?: 0)
                ToastHelper.show(ResUtils.getString2(R.string.joy_coin_018))
                processing = false
            }
            googleSku?.let { skuDetail ->
                SubscriptionTracker.logSubscriptionPage("gp_purchase_click", scene, skuBookCoins.skuId, token = token, bookId = bookId, chapterId = chapterId, discountStatus = skuBookCoins.discountStatus, bonusAmount = skuBookCoins.bonusAmount ?: 0)
                purchaseModel?.launchPurchase(activity, skuDetail, skuDetail.productType, token, null, bookId, chapterId, discountType = skuBookCoins.discountStatus, price = skuBookCoins.bonusAmount, purchaseType = 0)
            }
        } else {
            SubscriptionTracker.logSubscriptionPage("gp_purchase_click_net_error", scene, skuBookCoins.skuId, token = token, bookId = bookId, chapterId = chapterId, discountStatus = skuBookCoins.discountStatus, bonusAmount = skuBookCoins.bonusAmount ?: 0)
            ToastHelper.show(ResUtils.getString2(R.string.joy_coin_007))
            processing = false
        }
    }

    private fun initPurchaseModel(stopListening: Boolean) {
        // The model and its callback are built once. Source info is set only at creation.
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(scene, object : JLPurchaseModel.PurchaseCallback {
                override fun onServiceUnavailable() {
                    ToastHelper.show(ResUtils.getString2(R.string.joy_coin_018))
                    processing = false
                }

                override fun onPurchaseSuccess(skuId: String?, orderId: String?, purchaseToken: String?) {
                    purchaseProduct(skuId, orderId, purchaseToken,
                        if (TextUtils.equals(skuId, skuBookCoins?.skuId)) {
                            skuBookCoins
                        } else {
                            JLBillingDataHandler.getInstance().findSkuById(skuId ?: "")
                        }
                    )
                }

                override fun onPurchaseFailed(skuId: String?, error: BillingResponseCode) {
                    ToastHelper.show(ResUtils.getString2(R.string.joy_coin_017))
                    processing = false
                }

                override fun onPurchaseCancelled(skuId: String?) {
                    ToastHelper.show(ResUtils.getString2(R.string.joy_coin_019))
                    processing = false
                }
            })

            purchaseModel?.setSourceInfo(scene, bookId, chapterId)
        }
        if (stopListening && JLBillingDataHandler.getInstance().hasSkuOfType()) {
            purchaseModel?.stopBillingListening()
        }
        // Defaults to "0" when PurchaseActDelegate has no entity or weekDay.
        var event = "0"
        PurchaseActDelegate.getEntity()?.weekDay?.let {
            event = it
        }
        SubscriptionTracker.extraParams = mapOf("type3" to 0, "event" to event)
    }

    private fun purchaseProduct(skuId: String?, orderId: String?, purchaseToken: String?, skuBookCoins: JLPurchaseSkuBookCoins?) {
        // A null skuId stops here without a server request.
        if (skuId == null) {
            return
        }

        // Uses the passed SKU, then this dialog's SKU, then 0. This count is read before the
        // request so the purchased dialog can show it.
        val totalBookCoins = (skuBookCoins ?: this.skuBookCoins)?.totalRewardCount ?: 0

        purchaseModel?.requestSkuBookCoins(bookId, skuId, chapterId, purchaseToken, orderId, scene, skuBookCoins, null, pageName = "unlock_challenge") { success, _, _, _, _, bookCoins, welfareInfo ->
            if (success) {
                welfareInfo?.unlockChallenge?.let {
                    UnlockChallengeDelegate.updateEntity(it)
                }

                // If the server returns no balance, the current balance is written back.
                BookCoinDelegate.updateBalance(bookCoins ?: BookCoinDelegate.getBalance(), 1)
                // Clears the cached SKUs after a successful grant and posts a purchase refresh
                // event.
                JLBillingDataHandler.getInstance().clearCachedSkus()
                RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
                showPurchasedDialog(totalBookCoins)
            } else {
                ToastHelper.show(ResUtils.getString2(R.string.joy_coin_017))
                processing = false
            }
        }
    }

    private fun showPurchasedDialog(totalBookCoins: Int) {
        (context as? FragmentActivity)?.let {
            UnlockChallengePurchasedDialog.show(it.supportFragmentManager, source, bookId, chapterId, totalBookCoins)
        }
        // onFinish runs after the follow-up dialog is shown and before this dialog dismisses, the
        // same order as the free-join path.
        onFinish?.invoke()
        dismissAllowingStateLoss()
    }

    // Puts the immersive flags back after any visibility change, so the navigation bar stays
    // hidden while the dialog is open.
    private class SystemUiListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }
}
