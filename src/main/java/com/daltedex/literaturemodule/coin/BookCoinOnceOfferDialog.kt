package com.daltedex.literaturemodule.coin

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzBean
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.FugazOneRegularTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils as RewardToastUtils
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class BookCoinOnceOfferDialog : BaseDialogFragment() {

    private var sku: JLPurchaseSkuBookCoins? = null
    private var callback: ((Boolean)->Unit)? = null
    private var autoDismiss = false
    private var countDownJob: Job? = null
    private var purchasing = false
    private var purchased = false
    private var purchaseModel: JLPurchaseModel? = null
    private var bookId = 0
    private var chapterId = 0
    private val source = "balance"
    private var location: String = ""

    override fun getLayoutId(): Int {
        return R.layout.dialog_once_only_offer
    }

    override fun setupWindow() {
        dialog?.window?.let {
            applyWindowStyle(it)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.attributes.dimAmount = 0.8f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Stop the countdown so it cannot touch views or call checkAutoDismiss after the dialog is
        // gone.
        countDownJob?.cancel()
        countDownJob = null
        // The callback gets purchased (true only after the server grant succeeds). It is nulled so
        // it fires at most once per dialog.
        callback?.invoke(purchased)
        callback = null
        // Clearing the static flag lets show() open the dialog again.
        showing = false
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val onceOfferInfo = JLBillingDataHandler.getInstance().getOnceOfferInfo()
        sku = onceOfferInfo?.sku
        val validTime = JLBillingDataHandler.getInstance().getOnceOfferInfo()?.validTime ?: 0L
        // Without a sku or with no time left, there is nothing to offer. Returning here skips the
        // show event and does not update the show timestamp.
        if (sku == null || validTime <= 0) {
            dismissAllowingStateLoss()
            return
        }

        // counts down from the offer's valid time in 10 ms steps
        countDownJob = flow {
            // validTime is in seconds and the loop walks milliseconds in 10 ms steps, so 90 s
            // gives 9001 values from 90000 down to 0. The final 0 is always emitted, which is what
            // ends the offer below.
            for (mills in validTime * 1000 downTo 0L step 10L) {
                emit(mills)
                delay(10L)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {

            }.onEach { timeByMills ->
                val timeBySecs = (timeByMills / 1000 % 3600).toInt()
                val min = timeBySecs / 60
                val sec = timeBySecs % 60
                // This is the hundredths field, shifted down by one and floored at 0. For 89990
                // ms, 990 / 10 - 1 = 98. On whole seconds, 0 - 1 is clamped to 0.
                val fen = ((timeByMills % 1000) / 10 - 1).coerceAtLeast(0)
                view.findViewById<DDinProBoldTextView>(R.id.tv_min)?.setText(String.format("%02d", min))
                view.findViewById<DDinProBoldTextView>(R.id.tv_sec)?.setText(String.format("%02d", sec))
                view.findViewById<DDinProBoldTextView>(R.id.tv_millisec)?.setText(String.format("%02d", fen))

                // At zero the offer has expired, but checkAutoDismiss closes the dialog only if no
                // purchase is running. Otherwise the purchase callbacks call checkAutoDismiss
                // again once purchasing is cleared, and autoDismiss stays set for them.
                if (timeByMills <= 0) {
                    countDownJob?.cancel()
                    countDownJob = null
                    autoDismiss = true
                    checkAutoDismiss()
                }
            }.flowOn(Dispatchers.Main)
            .launchIn(FlowScope(this, Lifecycle.Event.ON_DESTROY))

        view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.let {
            it.text = sku?.gpSkuPrice
        }

        view.findViewById<ManropeRegularTextView>(R.id.tv_amount)?.let {
            it.text = "+" + sku?.bookCoinsCount
        }
        view.findViewById<FugazOneRegularTextView>(R.id.tv_new_amount)?.let {
            it.text = "+${sku?.totalRewardCount}"
        }

        // The base amount is struck through to contrast it with the total reward shown in
        // tv_new_amount.
        view.findViewById<ManropeRegularTextView>(R.id.tv_amount)?.let {
            it.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        }

        view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener {
            // Taps within 1000 ms of the previous one are ignored, so one press cannot start two
            // purchases.
            if (DoubleClickChecker.isDoubleClick(1000, it)) {
                return@setOnClickListener
            }
            logPopupClick("button")
            sku?.let { sku -> startPurchase(sku) }
        }
        view.findViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener {
            logPopupClick("close")
            dismissAllowingStateLoss()
        }
        val skuId = sku?.skuId ?: ""
        EventReporter.reportPath(
            event = "balance_not_enough_pop_show",
            params = mapOf(
                "sku" to skuId,
                "bookid" to bookId,
                "chapter" to chapterId,
                "balance" to BookCoinDelegate.getBalance(),
                "location" to location
            )
        )
        // The timestamp saved here is what shouldShowPopup measures showDayInterval against.
        saveShowTimestamp(System.currentTimeMillis())
        initPurchase(true)
    }

    private fun checkAutoDismiss() {
        if (autoDismiss && purchasing.not()) {
            logPopupClick("auto")
            dismissAllowingStateLoss()
        }
    }

    private fun logPopupClick(action: String) {
        val skuId = sku?.skuId ?: ""
        EventReporter.reportPath(
            event = "balance_not_enough_pop_click",
            params = mapOf(
                "sku" to skuId,
                "action" to action,
                "bookid" to bookId,
                "chapter" to chapterId,
                "balance" to BookCoinDelegate.getBalance(),
                "location" to location
            )
        )
    }

    private fun startPurchase(sku: JLPurchaseSkuBookCoins) {
        // Set first so the countdown reaching zero during the billing flow does not close the
        // dialog. Every failure path below clears it and calls checkAutoDismiss.
        purchasing = true
        // Only creates the purchase model if onViewCreated did not. Passing false skips the
        // billing-listening step.
        initPurchase(false)
        val h = JLBillingDataHandler.getInstance()
        val skuId = sku.skuId
        val discountStatus = sku.discountStatus
        val bonusAmount = sku.bonusAmount
        val gpSkuDetails = h.getSkuDetails(skuId ?: "")
        val offerToken = h.getSubscriptionOfferToken(gpSkuDetails)
        if (NetworkUtils.instance.checkNetworkAvailable()) {
            val serviceUnavailable = purchaseModel?.isServiceUnavailable()?: false
            if (gpSkuDetails == null || serviceUnavailable) {
                val eventName = if (serviceUnavailable) {
                    "gp_purchase_service_not_ok"
                } else {
                    "gp_purchase_click_gp_sku_empty"
                }
                SubscriptionTracker.instance.logSubscriptionPage(eventName = eventName,
                    source = source, skuId = skuId, offerToken = offerToken,
                    bookId = this@BookCoinOnceOfferDialog.bookId, chapterId = chapterId,
                    discoundStatus = discountStatus, bonusAmount = bonusAmount ?: 0)
                ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                purchasing = false
                checkAutoDismiss()
            }
            if (gpSkuDetails != null) {
                SubscriptionTracker.instance.logSubscriptionPage(eventName = "gp_purchase_click",
                    source = source, skuId = skuId, offerToken = offerToken,
                    bookId = this@BookCoinOnceOfferDialog.bookId, chapterId = chapterId,
                    discoundStatus = discountStatus, bonusAmount = bonusAmount ?: 0)
                purchaseModel?.let { purchase ->
                    purchase.launchPurchase(activity,
                            gpSkuDetails,
                            gpSkuDetails.productType,
                            offerToken,
                            null,
                            this@BookCoinOnceOfferDialog.bookId,
                            chapterId,
                            discoundStatus = discountStatus,
                            price = bonusAmount)
                }
            }
        } else {
            SubscriptionTracker.instance.logSubscriptionPage(eventName = "gp_purchase_click_net_error",
                source = source, skuId = skuId, offerToken = offerToken,
                bookId = this@BookCoinOnceOfferDialog.bookId, chapterId = chapterId,
                discoundStatus = discountStatus, bonusAmount = bonusAmount ?: 0)
            ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_007))
            purchasing = false
            checkAutoDismiss()
        }
    }

    /**
     * Runs after the store reports a successful purchase. The coins are only granted once
     * requestSkuBookCoins succeeds on the server side.
     */
    private fun launchPurchase(skuId: String?, orderId: String?, purchaseToken: String?, skuDetails: JLPurchaseSkuBookCoins?) {
        if (skuId != null) {
            // When no sku was resolved for the purchased id, the dialog's own sku supplies the
            // coin counts for the toast.
            val skuDetail = skuDetails.let { it } ?: sku
            val fromPrice = skuDetail?.totalRewardCount

            purchaseModel?.let {
                it.requestSkuBookCoins(bookId,
                    skuId, chapterId,
                    purchaseToken, orderId,
                    source, skuDetails,
                    null) { success, _, _, _, _, bookCoinBalance, _ ->
                    purchasing = false
                    if (success) {
                        purchased = true
                        AppStateCache.setHighPricePayTime(System.currentTimeMillis())
                        val bookCoinsCount = skuDetail?.bookCoinsCount ?: 0
                        val extraCount = skuDetail?.extraCount ?: 0
                        context?.let { ctx ->
                            RewardToastUtils.showCoinRewardToast(ctx, bookCoinsCount, extraCount)
                        }
                        // If the response carries no balance, the current local balance is kept.
                        val balance = bookCoinBalance ?: BookCoinDelegate.getBalance()
                        BookCoinDelegate.updateBalance(balance, 5)
                        // The cached skus are cleared so the next read does not show this one-time
                        // offer again.
                        JLBillingDataHandler.getInstance().clearCachedSkus()
                        RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
                        // onDismiss then reports purchased = true to the caller.
                        dismissAllowingStateLoss()
                    } else {
                        checkAutoDismiss()
                        ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_017))
                    }
                }
            }
        }
    }

    private fun initPurchase(initConnect: Boolean) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(source, object : JLPurchaseModel.PurchaseCallback {
                override fun onPurchaseSuccess(
                    skuId: String?,
                    orderId: String?,
                    purchaseToken: String?
                ) {
                    // The dialog's sku is reused when the ids match. Otherwise the purchased id is
                    // looked up in the billing cache.
                    val skuDetails = if (TextUtils.equals(skuId, sku?.skuId)) {
                        sku
                    } else {
                        JLBillingDataHandler.getInstance().findSkuById(skuId?: "")
                    }
                    launchPurchase(skuId, orderId, purchaseToken, skuDetails)
                }

                override fun onPurchaseFailed(skuId: String?, code: BillingResponseCode) {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_017))
                    purchasing = false
                    checkAutoDismiss()
                }

                override fun onPurchaseCancelled(skuId: String?) {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_019))
                    purchasing = false
                    checkAutoDismiss()
                }

                override fun onServiceUnavailable() {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                }
            })
            purchaseModel?.setSourceInfo(source, bookId, chapterId)
        }

        // True only on the call from onViewCreated.
        if (initConnect) {
            val hasSubscriptionSku = JLBillingDataHandler.getInstance().hasSkuOfType()
            if (hasSubscriptionSku) {
                purchaseModel?.stopBillingListening()
            }
        }
        val weekDay = PurchaseActDelegate.getEntity()?.weekDay ?: "0"
        SubscriptionTracker.instance.setExtraParams(mapOf("type3" to 0, "event" to weekDay))
    }

    companion object {
        /** The queue's check (same as [canShowOnceOffer]). */
        fun canShow(): Boolean = canShowOnceOffer()

        fun show(fm: FragmentManager, bookId: Long, chapterId: Int, callback: ((Boolean)->Unit)?=null) {
            // Committing a fragment transaction is asynchronous, so the tag lookup can miss a
            // dialog that was just queued. The static showing flag covers that gap.
            if (fm.findFragmentByTag("BookCoinOnceOfferDialog") != null) {
                return
            }
            if (isShowing) {
                return
            }
            // Set before show() so a second call made in the same frame is rejected. onDismiss
            // resets it.
            showing = true
            BookCoinOnceOfferDialog().apply {
                // The Long id is narrowed to Int here and is reported and sent to the server as
                // Int.
                this.bookId = bookId.toInt()
                this.chapterId = chapterId
                this.callback = callback
                this.location = "reader"
            }.show(fm, "BookCoinOnceOfferDialog")
        }

        private const val KEY_BALANCE_ONCE_OFFER_DLG_SHOW_TIMESTAMP = "KEY_BALANCE_ONCE_OFFER_DLG_SHOW_TIMESTAMP"

        fun saveShowTimestamp(timestamp: Long) {
            PreferenceStore.instance.putLong(KEY_BALANCE_ONCE_OFFER_DLG_SHOW_TIMESTAMP, timestamp)
            showTimestamp = timestamp
        }

        private var showing = false
        private val isShowing get() = showing
        /**
         * Read once when the companion is first used. saveShowTimestamp keeps this field and the
         * stored preference in step.
         */
        private var showTimestamp = PreferenceStore.instance.getLong(KEY_BALANCE_ONCE_OFFER_DLG_SHOW_TIMESTAMP, 0)
        val lastShowTimestamp get() =  showTimestamp

        fun canShow(): Boolean = canShowOnceOffer()

        fun newInstance(source: String): BaseDialogFragment {
            return BookCoinOnceOfferDialog().apply {
                this.location = "app"
            }
        }

        /**
         * Returns true only when a sku exists, the balance is at or below triggerBalance, nothing
         * was bought today, and more than showDayInterval days have passed since the last show. An
         * equal day count returns false.
         */
        fun shouldShowPopup(): Boolean {
            val purchaseOnceOffInfo = JLBillingDataHandler.getInstance().getOnceOfferInfo()
            if (purchaseOnceOffInfo != null) {
                if (purchaseOnceOffInfo.sku == null) {
                    return false
                }
                if (BookCoinDelegate.getBalance() > purchaseOnceOffInfo.triggerBalance) {
                    return false
                }
                // Resets the per-day purchase state first so that yesterday's purchase does not
                // block today.
                AppStateCache.refreshDayIfNew()
                if (AppStateCache.isUserHasPurchaseToday()) {
                    return false
                }
                val daysFromNow = DateTimeUtils.daysFromNow(lastShowTimestamp)
                if (daysFromNow > purchaseOnceOffInfo.showDayInterval) {
                    return true
                }
            }
            return false
        }

        /**
         * A recent buy always blocks the offer. Beyond that, the popup rules apply only when
         * EzUtil.isNotEnoughDiv() holds.
         */
        fun canShowOnceOffer(): Boolean {
            val purchaseOnceOffInfo = JLBillingDataHandler.getInstance().getOnceOfferInfo()
            if (purchaseOnceOffInfo != null) {
                if (purchaseOnceOffInfo.recentBuy) {
                    return false
                }
                if (EzUtil.instance.isNotEnoughDiv()) {
                    return shouldShowPopup()
                }
            }
            return false
        }

        /**
         * Uses the same sku and balance checks as shouldShowPopup, without the purchase-today and
         * day-interval checks.
         */
        fun triggerNotEnoughEvent() {
            val purchaseOnceOffInfo = JLBillingDataHandler.getInstance().getOnceOfferInfo()
            purchaseOnceOffInfo?.let {
                if (it.sku == null) {
                    return
                }
                if (BookCoinDelegate.getBalance() > it.triggerBalance) {
                    return
                }
                EzBean.DIV_not_enough_0116.trigger()
            }
        }
    }
}
