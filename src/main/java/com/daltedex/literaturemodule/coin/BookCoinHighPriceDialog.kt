/*
 * Shows a discounted book-coin SKU next to its struck-through original price, counts the
 * promotion's remaining time down to zero and runs a store purchase when the buy button is tapped.
 * The companion `show` sets the SKU and a dismiss callback before the fragment is added.
 * onViewCreated then reads the remaining duration from JLBillingDataHandler, starts a one-second
 * ticker, fills the price views and wires the two buttons. The flags purchasing, expired and
 * purchaseDone are shared by the timer, the purchase callbacks and dismissIfExpired, so a
 * countdown that ends mid-checkout closes the dialog only once the purchase settles. onDismiss
 * stops the timer and hands purchaseDone to the callback at most once.
 */
package com.daltedex.literaturemodule.coin

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.content.DialogInterface

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLHighSkuBookCoins
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ObjectivityExtraBoldSlantedTextView
import com.daltedex.library.view.textview.ObjectivityExtraBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 *  高价书币引导弹窗，倒计时结束后自动关闭
 */
class BookCoinHighPriceDialog : BaseDialogFragment() {

    /**
     * Set only by `show`. If the fragment is recreated without it, this stays null and
     * onViewCreated dismisses the dialog at once.
     */
    private var highSku: JLHighSkuBookCoins? = null
    private var purchaseSku: JLPurchaseSkuBookCoins? = null
    private var dismissCallback: ((Boolean) -> Unit)? = null

    /**
     * A snapshot of the duration taken at view creation. The ticker never updates it, so every
     * analytics event reports this starting value as "expire".
     */
    private var remainingSeconds: Long = 0L

    /**
     * Set when the ticker emits 0. dismissIfExpired closes the dialog only while this is true and
     * purchasing is false.
     */
    private var expired = false

    private var countDownJob: Job? = null

    /**
     * True from startPurchase until a success, failure, cancel or pre-launch error clears it. This
     * keeps an expired dialog open while checkout is in progress.
     */
    private var purchasing = false
    private var purchaseDone = false

    /**
     * Created lazily, once, in setupPurchaseModel. Later calls reuse the same instance and its
     * callback.
     */
    private var purchaseModel: JLPurchaseModel? = null
    private val skuSource: String = "high_sku"
    private var channelId = -1
    private var positionId = -1

    override fun getLayoutId(): Int = R.layout.dialog_book_coin_high_price

    override fun setupWindow() {
        // The transparent background lets the layout draw its own shape. The 0.8 dim darkens the
        // screen behind it.
        dialog?.window?.let { window ->
            applyWindowStyle(window)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.attributes.dimAmount = 0.8F
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is added, so this runs ahead of
        // super.onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The ticker is cancelled before the callback runs, so no tick can touch views or dismiss
        // again after closing.
        countDownJob?.cancel()
        countDownJob = null

        dismissCallback?.invoke(purchaseDone)
        // Cleared after use, so a repeated onDismiss does not report twice.
        dismissCallback = null
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        purchaseSku = highSku?.highSku

        val remainingTime = JLBillingDataHandler.instance.raisePriceRemainDuration
        remainingSeconds = remainingTime

        // Nothing to sell, or no time left, closes the dialog before any timer or listener is set
        // up.
        if (highSku == null || purchaseSku == null || remainingTime <= 0L) {
            dismissAllowingStateLoss()
            return
        }
        val flowScope = FlowScope(this, Lifecycle.Event.ON_DESTROY)

        // Counts from remainingTime - 1 down to 0, waiting one second after each value. For
        // remainingTime 3 it emits 2, 1, 0, so the first value shown is already one below the
        // duration read.
        val timer = flow {
            (remainingTime - 1).downTo(0L).forEach {
                emit(it)
                delay(1000L)
            }
        }

        // The first flowOn runs the ticker on Default. The second puts onCompletion and onEach on
        // Main, so the view updates happen on the UI thread. The job is collected in a scope tied
        // to ON_DESTROY.
        countDownJob = timer.flowOn(Dispatchers.Default).onCompletion {
        }.onEach {
            val totalSeconds = it
            // Example: 3725 seconds gives hour 1, min 125/60 = 2 and sec 125%60 = 5, shown as
            // 01:02:05. Hours are not capped, so 100 or more prints three digits.
            val hour = totalSeconds / 3600
            val min = (totalSeconds % 3600) / 60
            val sec = (totalSeconds % 3600) % 60

            getView()?.findViewById<DDinProSemiBoldTextView>(R.id.tv_hour)?.text = String.format("%02d", hour)
            getView()?.findViewById<DDinProSemiBoldTextView>(R.id.tv_min)?.text = String.format("%02d", min)
            getView()?.findViewById<DDinProSemiBoldTextView>(R.id.tv_sec)?.text = String.format("%02d", sec)

            // At zero the job cancels itself and marks the offer expired. The dialog closes now
            // unless a purchase is still running.
            if (it <= 0L) {
                countDownJob?.cancel()
                countDownJob = null
                expired = true
                dismissIfExpired()
            }
        }.flowOn(Dispatchers.Main).launchIn(flowScope)

        requireView().findViewById<ObjectivityExtraBoldTextView>(R.id.tv_price)?.text = purchaseSku?.gPSkuPrice
        requireView().findViewById<ObjectivityExtraBoldSlantedTextView>(R.id.tv_amount)?.text = purchaseSku?.bookCoinsCount?.toString()
        requireView().findViewById<ObjectivityExtraBoldTextView>(R.id.tv_origin_price)?.text = highSku?.originSku?.gPSkuPrice

        // Assigning paintFlags replaces the existing flags, so anti-aliasing is set again along
        // with the strike-through.
        requireView().findViewById<ObjectivityExtraBoldTextView>(R.id.tv_origin_price)?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        requireView().findViewById<ObjectivityExtraBoldTextView>(R.id.tv_origin)?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG

        requireView().findViewById<ManropeRegularTextView>(R.id.tv_give_up)?.paintFlags = Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG

        // Passing true lets the model stop billing listening when the handler already has SKUs of
        // the type. Passing false from startPurchase skips that step.
        setupPurchaseModel(true)

        requireView().findViewById<ObjectivityExtraBoldSlantedTextView>(R.id.tv_get_it)?.setOnClickListener {
            // Taps within one second of the previous one are ignored, so two purchases cannot
            // start back to back.
            if (DoubleClickChecker.isDoubleClick(1000L, it)) return@setOnClickListener
            reportClick("button")
            purchaseSku?.let { sku -> startPurchase(sku) }
        }

        requireView().findViewById<ManropeRegularTextView>(R.id.tv_give_up)?.setOnClickListener {
            reportClick("close")
            dismissAllowingStateLoss()
        }

        // shouldShowHighPrice reads this flag and refuses to show the dialog again while it is
        // set.
        AppStateCache.setHighPriceDlgShow(true)

        val paramsMap = HashMap<String, Any>()
        paramsMap["sku"] = purchaseSku?.skuId ?: ""
        paramsMap["expire"] = remainingSeconds
        EventReporter.reportPath("high_price_guide_pop_show", paramsMap)
    }

    /**
     * The action is "button", "close" or "expire". The payload always carries the SKU id and the
     * starting remainingSeconds.
     */
    private fun reportClick(action: String) {
        val paramsMap = HashMap<String, Any>()
        paramsMap["sku"] = purchaseSku?.skuId ?: ""
        paramsMap["expire"] = remainingSeconds
        paramsMap["action"] = action
        EventReporter.reportPath("high_price_guide_pop_click", paramsMap)
    }

    /**
     * Builds the purchase model on the first call only and routes its results back into this
     * dialog. The tracker's extra params are refreshed on every call.
     */
    private fun setupPurchaseModel(listen: Boolean) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(skuSource, object : JLPurchaseModel.PurchaseCallback {

                override fun onServiceUnavailable() {
                    ToastUtils.show(ResUtils.getString(R.string.joy_coin_018))
                }

                override fun onPurchaseSuccess(sku: String?, orderId: String?, purchaseToken: String?) {
                    // Reuses the dialog's SKU when the ids match. Otherwise the SKU is looked up
                    // by id, and a null id is searched as an empty string.
                    val purchaseSkuLocal = if (TextUtils.equals(sku, purchaseSku?.skuId)) {
                        purchaseSku
                    } else {
                        JLBillingDataHandler.instance.findSkuById(sku ?: "")
                    }
                    onPurchaseResult(sku, orderId, purchaseToken, purchaseSkuLocal)
                }

                override fun onPurchaseFailed(sku: String?, error: BillingResponseCode) {
                    ToastUtils.show(ResUtils.getString(R.string.joy_coin_017))
                    // Clearing purchasing first lets dismissIfExpired close a dialog whose timer
                    // ran out during checkout.
                    purchasing = false
                    dismissIfExpired()
                }

                override fun onPurchaseCancelled(sku: String?) {
                    ToastUtils.show(ResUtils.getString(R.string.joy_coin_019))
                    purchasing = false
                    dismissIfExpired()
                }
            })
            purchaseModel?.setSourceInfo(skuSource, channelId, positionId)
        }
        if (listen && JLBillingDataHandler.instance.hasSkuOfType()) {
            purchaseModel?.stopBillingListening()
        }
        SubscriptionTracker.setExtraParams(mapOf("type3" to 0, "event" to getExtraEvent()))
    }

    /**
     * 用于上报事件值~
     */
    private fun getExtraEvent(): String {
        // Falls back to "0" when PurchaseActDelegate has no entity or no weekDay.
        return PurchaseActDelegate.getEntity()?.weekDay ?: "0"
    }

    private fun dismissIfExpired() {
        // Both conditions are needed: expiry alone must not close the dialog while a purchase
        // callback is still pending.
        if (this.expired && !this.purchasing) {
            reportClick("expire")
            dismissAllowingStateLoss()
        }
    }

    private fun onPurchaseResult(productId: String?, orderId: String?, purchaseToken: String?, coinsSku: JLPurchaseSkuBookCoins?) {
        if (productId != null) {
            // The toast count comes from the SKU that was bought, then the dialog's SKU, then 0.
            val coinCount = coinsSku?.totalRewardCount ?: purchaseSku?.totalRewardCount ?: 0
            // Sends the purchase to be credited. The lambda's ok flag decides between the success
            // and failure paths.
            purchaseModel?.requestSkuBookCoins(
                    channelId, productId, positionId, purchaseToken, orderId, skuSource, coinsSku, null
            ) { ok, _, _, _, _, coins, _ ->
                purchasing = false
                if (ok) {
                    // purchaseDone is handed to dismissCallback in onDismiss. The pay time feeds
                    // the interval check in shouldShowHighPrice.
                    purchaseDone = true
                    AppStateCache.setHighPricePayTime(System.currentTimeMillis())
                    context?.let { ctx ->
                        BookCoinPayDialog.showToast(ctx, coinCount)
                    }
                    // Uses the coin count returned by the request when present, otherwise keeps
                    // the current balance.
                    BookCoinDelegate.updateBalance(
                            coins ?: BookCoinDelegate.getBalance(),
                            5
                    )
                    // Clears the cached SKUs and tells other screens to refresh their purchase
                    // data.
                    JLBillingDataHandler.instance.clearCachedSkus()
                    RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
                    dismissAllowingStateLoss()
                } else {
                    dismissIfExpired()
                    ToastUtils.show(ResUtils.getString(R.string.joy_coin_017))
                }
            }
        }
    }

    private fun startPurchase(coinsSku: JLPurchaseSkuBookCoins) {
        // Set before any check, so an expiry tick during the network or service checks cannot
        // close the dialog. Each error branch below clears it again.
        purchasing = true
        setupPurchaseModel(false)

        val skuDetails = JLBillingDataHandler.instance.getSkuDetails(coinsSku.skuId ?: "")
        val subscriptionOfferToken = JLBillingDataHandler.instance.getSubscriptionOfferToken(skuDetails)
        if (NetworkUtils.checkNetworkAvailable()) {
            val serviceNotOk = purchaseModel?.isServiceUnavailable() == true
            // A missing store SKU or an unavailable billing service is logged under its own event
            // name, followed by a toast and a reset.
            if (skuDetails == null || serviceNotOk) {
                SubscriptionTracker.logSubscriptionPage(
                        event = if (serviceNotOk) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty",
                        source = skuSource,
                        sku = coinsSku.skuId,
                        offerToken = subscriptionOfferToken,
                        channelId = channelId,
                        position = positionId,
                        discountStatus = coinsSku.discountStatus,
                        bonusAmount = coinsSku.bonusAmount ?: 0,
                )
                ToastUtils.show(ResUtils.getString(R.string.joy_coin_018))
                purchasing = false
                dismissIfExpired()
            }
            // The click is logged before the store flow is launched. The result comes back through
            // the PurchaseCallback built in setupPurchaseModel.
            skuDetails?.let { skuDetail ->
                SubscriptionTracker.logSubscriptionPage(
                        event = "gp_purchase_click",
                        source = skuSource,
                        sku = coinsSku.skuId,
                        offerToken = subscriptionOfferToken,
                        channelId = channelId,
                        position = positionId,
                        discountStatus = coinsSku.discountStatus,
                        bonusAmount = coinsSku.bonusAmount ?: 0,
                )
                purchaseModel?.launchPurchase(activity, skuDetail, skuDetail.productType, subscriptionOfferToken, null, channelId, positionId,
                        discountType = coinsSku.discountStatus, price = coinsSku.bonusAmount, purchaseType = 0)
            }
        } else {
            // Offline taps are logged separately and never reach the billing model.
            SubscriptionTracker.logSubscriptionPage(
                    event = "gp_purchase_click_net_error",
                    source = skuSource,
                    sku = coinsSku.skuId,
                    offerToken = subscriptionOfferToken,
                    channelId = channelId,
                    position = positionId,
                    discountStatus = coinsSku.discountStatus,
                    bonusAmount = coinsSku.bonusAmount ?: 0,
            )
            ToastUtils.show(ResUtils.getString(R.string.joy_coin_007))
            purchasing = false
            dismissIfExpired()
        }
    }

    companion object {

        fun shouldShowHighPrice(): Boolean {
            // Runs before the flag is read, so the shown flag is judged against the current cached
            // day.
            AppStateCache.refreshDayIfNew()
            if (AppStateCache.isHighPriceDlgShow()) return false
            // Example: with highSkuGuideInterval 7, a last payment 8 days ago returns true and one
            // 7 days ago returns false.
            return DateTimeUtils.daysBetween(AppStateCache.getHighPricePayTime(), System.currentTimeMillis()) > EzUtil.highSkuGuideInterval
        }

        fun show(fm: FragmentManager, sku: JLHighSkuBookCoins, dismissCallback: (Boolean) -> Unit) {
            val dlg = BookCoinHighPriceDialog()
            // The fields are set directly rather than through arguments, so they exist only on
            // this instance.
            dlg.highSku = sku
            dlg.dismissCallback = dismissCallback
            dlg.show(fm, "BookCoinHighPriceDialog")
        }
    }
}
