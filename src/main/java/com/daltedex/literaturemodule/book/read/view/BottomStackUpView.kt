/*
 * Shows a chapter-end bar offering a stacked book-coin pack: it counts down the pack's remaining
 * time and buys the pack through Google Play billing when tapped. show() reads the pack, step and
 * seconds left from StackUpCoinsHolder, fills the labels, starts the countdown and sets the click
 * handler. A tap runs startPurchase, which builds one JLPurchaseModel whose callbacks report back
 * into this view. When the countdown ends, the bar hides only if no purchase is in flight. After a
 * successful grant, the view either hides or calls show() again for the next pack.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.daltedex.extensions.FlowScope
import com.daltedex.extensions.getActivityFromView
import com.daltedex.extensions.getFragmentActivityFromView
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpView
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinStackUpDialog
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.StackUpCoinsHolder
import com.daltedex.literaturemodule.utils.ToastUtils as CoinToastUtils
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.view_read_bottom_stack_up.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class BottomStackUpView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Stored as Int even though show() receives a Long; show() truncates it with toInt().
     */
    private var bookId: Int = 0
    private var chapterId: Int = 0
    /**
     * Set to true only when the countdown finishes on its own, not when it is cancelled. It means
     * the offer has expired and the bar should hide once no purchase is running.
     */
    private var shouldShow = false

    private var skuBookCoins: JLPurchaseSkuBookCoins? = null
    private var remainTime = 0L
    private var step = 0
    /**
     * True from the tap until billing fails, is cancelled or the server grant answers. While it is
     * true, an expired countdown does not hide the bar.
     */
    private var purchasing = false
    private var purchased = false
    /**
     * Tag passed to the purchase model and to every tracking call made here.
     */
    private var source = "stackup"

    /**
     * Handle to the running countdown; cancelling it skips the expiry handling in startTimer.
     */
    private var timerJob: Job? = null

    init {
        // Inflates with this view as the parent, so the layout's children become this view's
        // children and the synthetic tv_* references resolve against them.
        View.inflate(context, R.layout.view_read_bottom_stack_up, this)
    }

    /**
     * Called after the countdown ends and after each purchase attempt that stops early. Whichever
     * of the two happens last is the one that hides the bar.
     */
    private fun updateVisibility() {
        if (shouldShow && !purchasing) {
            hide()
        }
    }

    /**
     * Runs only when the context is an MvpView; otherwise no countdown starts and the label is
     * never updated.
     */
    private fun startTimer() {
        (context as? MvpView)?.apply {
            val time = StackUpCoinsHolder.getInfo()?.remainTime ?: 0L
            // A non-positive time hides the bar, but the flow below is still built. With time 0 it
            // emits 0 once and then reports expiry about a second later.
            if (time <= 0) hide()
            // Cancels any earlier countdown so that repeated show() calls never run two timers at
            // once.
            timerJob?.cancel()
            // The scope is built from the host and its ON_DESTROY event, so collection is tied to
            // the host rather than to this view.
            val scope = FlowScope(this, Lifecycle.Event.ON_DESTROY)
            // Counts down inclusively. With time 3 it emits 3, 2, 1, 0, one second apart, then
            // waits one more second before completing.
            timerJob = flow {
                var t = time
                while (t >= 0) {
                    emit(t)
                    delay(1000L)
                    t--
                }
            }.flowOn(Dispatchers.Default)
                .onCompletion { cause ->
                    if (cause !is CancellationException) {
                        // Reached on normal completion or on a non-cancellation error.
                        // Cancellation by hide() or by the scope lands in the skipped branch.
                        shouldShow = true
                        updateVisibility()
                    }
                }.onEach {
                    // The flowOn(Main) below moves this step and onCompletion onto the main
                    // thread; only the delay loop runs on Default.
                    tv_countdown?.setText(DateTimeUtils.formatClock(it))
                }
                .flowOn(Dispatchers.Main)
                .launchIn(scope)
        }

    }


    /**
     * The model is created once and then reused. Each call still refreshes the tracker's extra
     * parameters.
     */
    private fun initPurchaseModel(sub: Boolean) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(source, object : JLPurchaseModel.PurchaseCallback {
                override fun onServiceUnavailable() {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                }

                // Passes the billing callback's arguments by position into the private
                // onPurchaseSuccess. It uses the shown pack when the sku matches, and otherwise
                // looks the sku up in the billing cache, with null becoming an empty id.
                override fun onPurchaseSuccess(sku: String?, productId: String?, token: String?) {
                    onPurchaseSuccess(sku, productId, token,
                        if (TextUtils.equals(sku, skuBookCoins?.skuId)) skuBookCoins else JLBillingDataHandler.instance.findSkuById(
                            sku ?: ""
                        )
                    )
                }

                // Failure and cancellation both clear purchasing and then let updateVisibility
                // hide the bar if the countdown has already ended.
                override fun onPurchaseFailed(sku: String?, error: BillingResponseCode) {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_017))
                    purchasing = false
                    updateVisibility()
                }

                override fun onPurchaseCancelled(sku: String?) {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_019))
                    purchasing = false
                    updateVisibility()
                }

            })
            // Book and chapter are recorded only when the model is first built, so they come from
            // the ids current at the first tap.
            purchaseModel?.setSourceInfo(source, bookId, chapterId)
        }
        if (sub && JLBillingDataHandler.instance.hasSkuOfType()) {
            purchaseModel?.stopBillingListening()
        }
        SubscriptionTracker.setExtraParams(
            mapOf(
                "type3" to 0,
                "event" to (PurchaseActDelegate.getEntity()?.weekDay ?: "0")
            )
        )
    }

    /**
     * Can run again after a purchase to show the next pack. Each run replaces the click listener
     * and restarts the countdown.
     */
    fun show(bookId: Long, chapterId: Int) {
        this.bookId = bookId.toInt()
        this.chapterId = chapterId
        // Ids are stored first, so they are updated even when there is no pack. In that case the
        // method returns without changing visibility.
        val sku = StackUpCoinsHolder.getSku() ?: return
        this.skuBookCoins = sku
        this.remainTime = StackUpCoinsHolder.getInfo()?.remainTime ?: 0L
        this.step = StackUpCoinsHolder.getInfo()?.step ?: 0
        tv_price?.setText(skuBookCoins?.gpSkuPrice)
        val rewards = skuBookCoins?.totalRewardCount ?: 0
        // The coupon is picked by step, falling back to 0 if the list is missing or too short. For
        // example, step 1 with a list of 0, 5, 10 gives 5, which appends the coupon text.
        val coupon = StackUpCoinsHolder.getInfo()?.couponList?.getOrNull(step) ?: 0
        var text = ResUtils.formatString(R.string.joy_coin_079, rewards)
        if (coupon > 0) {
            text += ResUtils.formatString(R.string.joy_coin_080, coupon)
        }
        tv_rewards?.setText(text)
        startTimer()
        visibility = View.VISIBLE
        setOnClickListener {
            // Taps less than 1000 ms apart on this view are ignored, so no second purchase is
            // started.
            if (DoubleClickChecker.isDoubleClick(1000L, it)) return@setOnClickListener
            EventReporter.reportPath(
                "stack_up_chapter_end_entrance_click",
                mapOf(
                    "bookid" to this.bookId,
                    "chapterid" to this.chapterId,
                    "times" to step,
                    "skuid" to (skuBookCoins?.skuId ?: ""),
                    "lefttime" to remainTime
                )
            )
            skuBookCoins?.apply { startPurchase(this) }
        }
        // A show event is reported on every call that has a pack, including re-shows after a
        // purchase.
        EventReporter.reportPath(
            "stack_up_chapter_end_entrance_show",
            mapOf(
                "bookid" to this.bookId,
                "chapterid" to this.chapterId,
                "times" to step,
                "skuid" to (skuBookCoins?.skuId ?: ""),
                "lefttime" to remainTime
            )
        )
    }

    /**
     * Cancelling the job means its onCompletion does not set shouldShow.
     */
    fun hide() {
        timerJob?.cancel()
        timerJob = null
        visibility = View.GONE
    }

    private var purchaseModel: JLPurchaseModel? = null

    /**
     * Marks the purchase as running before any check. Every early-exit branch below resets the
     * flag and re-checks visibility.
     */
    private fun startPurchase(skuBookCoins: JLPurchaseSkuBookCoins) {
        purchasing = true
        initPurchaseModel(false)
        val sku = skuBookCoins.skuId
        val skuDetail = JLBillingDataHandler.instance.getSkuDetails(sku ?: "")
        // The subscription offer token is reused as the productId in all tracking and in the
        // launch.
        val productId = JLBillingDataHandler.instance.getSubscriptionOfferToken(skuDetail)
        if (NetworkUtils.checkNetworkAvailable()) {
            val serviceUnavailable = purchaseModel?.isServiceUnavailable() ?: false
            // The failure event names an unavailable service first, and a missing local sku detail
            // only otherwise.
            if (skuDetail == null || serviceUnavailable) {
                //购买失败，本地没有sku商品
                val failType =
                    if (serviceUnavailable) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty"
                SubscriptionTracker.logSubscriptionPage(
                    event = failType,
                    type = source,
                    skuId = skuBookCoins.skuId,
                    productId = productId,
                    bookId = bookId,
                    chapterId = chapterId,
                    discount = skuBookCoins.discountStatus,
                    bonus = skuBookCoins.bonusAmount ?: 0
                )
                ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                purchasing = false
                updateVisibility()
            }
            if (skuDetail != null) {
                SubscriptionTracker.logSubscriptionPage(
                    event = "gp_purchase_click",
                    type = source,
                    skuId = skuBookCoins.skuId,
                    productId = productId,
                    bookId = bookId,
                    chapterId = chapterId,
                    discount = skuBookCoins.discountStatus,
                    bonus = skuBookCoins.bonusAmount ?: 0
                )
                purchaseModel?.apply {
                    // Hands off to the billing flow; the result comes back through the callbacks
                    // set in initPurchaseModel.
                    launchPurchase(
                        this@BottomStackUpView.getActivityFromView(),
                        skuDetail,
                        skuDetail.productType,
                        productId,
                        null,
                        this@BottomStackUpView.bookId,
                        this@BottomStackUpView.chapterId,
                        discountType = skuBookCoins.discountStatus,
                        price = skuBookCoins.bonusAmount,
                        purchaseType = 0
                    )
                }
            }
        } else {
            // Without a network, the tap is logged as a network error and no model call is made.
            SubscriptionTracker.logSubscriptionPage(
                event = "gp_purchase_click_net_error",
                type = source,
                skuId = skuBookCoins.skuId,
                productId = productId,
                bookId = bookId,
                chapterId = chapterId,
                discount = skuBookCoins.discountStatus,
                bonus = skuBookCoins.bonusAmount ?: 0
            )
            ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_007))
            purchasing = false
            updateVisibility()
        }
    }

    /**
     * The parameters are filled positionally from the billing callback's sku, productId and token.
     */
    private fun onPurchaseSuccess(
        productId: String?,
        orderId: String?,
        purchaseToken: String?,
        skuBookCoins: JLPurchaseSkuBookCoins?
    ) {
        if (productId != null) {
            // Falls back to the displayed pack when the callback's pack is null. This fallback
            // sets only the reward counts shown afterwards; the grant request receives the
            // original argument.
            val targetSku = skuBookCoins ?: this.skuBookCoins
            val cacheCoins = targetSku?.totalRewardCount ?: 0
            purchaseModel?.requestSkuBookCoins(
                bookId,
                productId,
                chapterId,
                purchaseToken,
                orderId,
                source,
                skuBookCoins,
                null,
                extra = "store_coins"
            ) { success, _, _, _, _, accountBalance, response ->
                purchasing = false
                // On success, the purchase flags and stored balance are updated before the holder
                // is changed. The server's accountBalance is used when present, and the current
                // balance otherwise.
                if (success) {
                    purchased = true
                    AppStateCache.setHighPricePayTime(System.currentTimeMillis())
                    BookCoinDelegate.updateBalance(
                        accountBalance ?: BookCoinDelegate.getBalance(),
                        5
                    )
                    // Clears the billing sku cache and broadcasts a purchase refresh so other
                    // screens reload.
                    JLBillingDataHandler.instance.clearCachedSkus()
                    RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
                    val rewardCounts = targetSku?.bookCoinsCount ?: 0
                    val couponCount = targetSku?.extraCount ?: 0
                    val nextStackUp = response?.stackUpCoinsInfo
                    // A response without a next stack-up offer ends the chain: the holder is
                    // cleared, a reward toast is shown and the bar hides.
                    if (nextStackUp == null) {
                        StackUpCoinsHolder.setInfo(null)
                        context?.run {
                            CoinToastUtils.showCoinRewardToast(this, rewardCounts, couponCount)
                        }
                        hide()
                    } else {
                        // The holder must be updated before show() below, because show() reads the
                        // next pack, step and time from it.
                        StackUpCoinsHolder.setInfo(nextStackUp)
                        getFragmentActivityFromView()?.let {
                            BookCoinStackUpDialog.showDialog(
                                it.supportFragmentManager,
                                nextStackUp,
                                rewardCounts,
                                "chapter_end",
                                bookId.toLong(),
                                chapterId,
                                couponCount
                            ) {
                                // The dialog reports a boolean; true hides this bar.
                                if (it) hide()
                            }
                        }
                        // Re-shows the bar with the next pack, restarting the countdown and
                        // replacing the click handler.
                        show(bookId.toLong(), chapterId)
                    }

                } else {
                    // On a failed grant only a toast is shown; visibility and shouldShow are not
                    // re-checked here.
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_017))
                }
            }
        }
    }
}
