/*
 * Keeps app-wide coupon state for coin purchases: the selected purchase coupon id (persisted in
 * PreferenceStore), the last reported count of unexpired coupons, and two start times used to
 * measure coupon countdowns. Purchase coupons come from JLBillingDataHandler and the rebuy coupon
 * comes from WelfareManager. A coupon is expired once the seconds since resetPurchaseTimer or
 * resetReBuyTimer reach its countDownSec. refreshSelectedCoupon and checkCouponState bring the
 * cached count and selection up to date and post changes to registered CoinChangeListeners on the
 * main handler. BookCoinRepository is called to receive a rebuy coupon or to page through coupon
 * records.
 */
package com.daltedex.literaturemodule.coin.delegate

import android.content.Context
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.model.JLPurchaseCouponInfo
import com.daltedex.library.utils.HandlerUtils
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.bean.CouponQueryResult
import com.daltedex.literaturemodule.coin.bean.CouponRecord
import com.daltedex.literaturemodule.coin.bean.CouponRecvResult
import com.daltedex.literaturemodule.coin.listener.CoinChangeListener
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareCouponEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import java.util.concurrent.CancellationException

/**
 * 优惠卷管理器，一个单例负责所有优惠卷缓存
 */
object CouponDelegate {

    /**
     * Keyed by the caller's object, so registering again with the same key replaces the earlier
     * listener.
     */
    private val listeners = HashMap<Any, CoinChangeListener>()

    /**
     * 上次通知监听者时的有效购买券数量
     */
    private var lastCouponCount = 0

    private val mService by lazy { BookCoinRepository() }

    /**
     * Read once when the object is first used. -1 turns off automatic replacement, 0 means nothing
     * is selected, and a positive value is a coupon id.
     */
    private var selectedCouponId = PreferenceStore.getInt("key_select_coupon_id")

    /**
     * 剩余购买券数量
     */
    fun getValidCouponCount(): Int {
        return getUnexpiredCoupons().size
    }

    /**
     * Builds a new list on each call, keeping only the billing cache's coupons that have time
     * left, so callers may sort it in place.
     */
    fun getUnexpiredCoupons(): MutableList<JLPurchaseCouponInfo> = mutableListOf<JLPurchaseCouponInfo>().apply {
        val coupons = JLBillingDataHandler.getInstance().getCoupons()
        coupons.forEach { if (!isPurchaseCouponExpired(it)) this.add(it) }
    }

    /**
     * 未过期的复购券，没有则返回 null
     */
    fun getReBuyCoupon(): WelfareCouponEntity? {
        // Returns null if there is no rebuy task, the task has no coupon, or the coupon's
        // countdown has run out.
        return WelfareManager.getRebuyCouponTask()?.reBuyCoupon
                .takeIf { it != null && !isReBuyCouponExpired(it) }
    }

    fun getSelectedCoupon(): JLPurchaseCouponInfo? {
        // Ids of 0 or -1 never match a coupon. A positive id that has expired or left the cache
        // also gives null.
        return if (selectedCouponId > 0) {
            getUnexpiredCoupons().find { it.couponId == selectedCouponId }
        } else {
            null
        }
    }

    fun getSelectedCouponId() = selectedCouponId

    fun hasPurchaseCoupon(): Boolean {
        return JLBillingDataHandler.getInstance().getStateCode() > 0
    }

    /**
     * A value of 0 means the timer was never reset, and countDownSec is then used unchanged.
     */
    private var purchaseStartTime = 0L
    private var welfareStartTime = 0L
    fun resetPurchaseTimer() {
        purchaseStartTime = SystemClock.elapsedRealtime()
    }

    fun resetReBuyTimer() {
        welfareStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * Orders by maxDiscount, highest first. Ties go to the coupon with the smaller countDownSec.
     * For example, (20, 500s), (10, 50s) and (20, 100s) sort as (20, 100s), (20, 500s), (10, 50s).
     */
    private object CouponDiscountComparator: Comparator<JLPurchaseCouponInfo> {
        override fun compare(o1: JLPurchaseCouponInfo, o2: JLPurchaseCouponInfo): Int {
            return if (o1.maxDiscount == o2.maxDiscount) {
                (o1.countDownSec - o2.countDownSec).toInt()
            } else o2.maxDiscount - o1.maxDiscount
        }
    }

    fun refreshSelectedCoupon() {
        // 获取未过期优惠券列表
        val coupons = getUnexpiredCoupons()
        // Notifies count listeners only when the number of unexpired coupons differs from the last
        // count they were sent.
        if (coupons.size != lastCouponCount) {
            updateCachedCouponCount()
        }

        // 选择为 -1 时不替换
        if (selectedCouponId == -1) return

        // 选择的有效券
        val selectedCoupon = getSelectedCoupon()
        // 有效就不替换
        if (selectedCoupon != null && !isPurchaseCouponExpired(selectedCoupon)) return

        // 需要替换券
        var dropCoupon: JLPurchaseCouponInfo? = null
        if (coupons.isNotEmpty()) {
            if (coupons.size > 1) {
                coupons.sortWith(CouponDiscountComparator)
            }
            // After sorting, index 0 is the best coupon. If the list is empty the selection
            // becomes 0.
            dropCoupon = coupons[0]
        }
        selectCoupon(dropCoupon?.couponId ?: 0)
    }

    fun refreshStaleData() {
        // Does nothing until resetReBuyTimer has run. This method does not reset the timer, so
        // after 60s every call fetches again.
        if (welfareStartTime == 0L) return
        val elapsed = SystemClock.elapsedRealtime() - welfareStartTime
        // 60s interval
        if (elapsed < 60000) return
        WelfareManager.fetchWelfareCenter()
        BookCoinDelegate.queryBalance()
    }

    /**
     * 剩余时间
     */
    fun getPurchaseCouponLeftSec(coupon: JLPurchaseCouponInfo): Long {
        if (purchaseStartTime <= 0) {
            return coupon.countDownSec
        } else {
            // Integer division drops partial seconds. With countDownSec 300 and a reset 125.9s
            // ago, 125 is subtracted and 175 remains. The result is clamped so it never goes below
            // 0.
            val startSec = (SystemClock.elapsedRealtime() - purchaseStartTime) / 1000
            return maxOf(0, coupon.countDownSec - startSec)
        }
    }

    /**
     * 剩余时间
     */
    fun getReBuyCouponLeftSec(coupon: WelfareCouponEntity): Long {
        if (welfareStartTime <= 0) {
            return coupon.countDownSec
        } else {
            // Same arithmetic as the purchase countdown, but measured from welfareStartTime.
            val startSec = (SystemClock.elapsedRealtime() - welfareStartTime) / 1000
            return maxOf(0, coupon.countDownSec - startSec)
        }
    }

    fun isReBuyCouponExpired(coupon: WelfareCouponEntity): Boolean {
        val leftSec = getReBuyCouponLeftSec(coupon)
        return leftSec <= 0
    }

    fun isPurchaseCouponExpired(coupon: JLPurchaseCouponInfo): Boolean {
        val leftSec = getPurchaseCouponLeftSec(coupon)
        return leftSec <= 0
    }

    /**
     * 通知监听者已选券变化
     */
    private fun notifySelectionListeners(i: Int) {
        // Iterates over a copy, so a listener that adds or removes listeners during the callback
        // does not change the map being looped over. Each listener receives the new selected
        // coupon id through onCoinAdded.
        val tempListeners = HashMap(listeners)
        tempListeners.values.forEach { it.onCoinAdded(i) }
        tempListeners.clear()
    }

    private fun notifyCountListeners(i: Int) {
        // Each listener receives the unexpired coupon count through onCoinSpent.
        val tempListeners = HashMap(listeners)
        tempListeners.values.forEach { it.onCoinSpent(i) }
        tempListeners.clear()
    }

    private fun saveSelectedCouponId(i: Int) {
        // Persisted before the in-memory field is updated, so the selection survives a process
        // restart.
        PreferenceStore.putInt("key_select_coupon_id", i)
        selectedCouponId = i
    }

    /**
     * 购买优惠券已被使用时，刷新福利数据，若复购券是同一张则刷新福利中心
     */
    fun onPurchaseCouponUsed(info: JLPurchaseCouponInfo?) {
        info ?: return
        val couponId = info.couponId
        // Welfare data is always refetched. The welfare center is fetched only when the used
        // coupon has the rebuy coupon's id.
        WelfareManager.fetchWelfareUtils()
        val reBuyCoupon = getReBuyCoupon()
        if (reBuyCoupon != null && reBuyCoupon.couponId == couponId) {
            WelfareManager.fetchWelfareCenter()
        }
    }

    fun updateCachedCouponCount() {
        lastCouponCount = getValidCouponCount()
        // Copied into a local so the posted callback reports the count from this call, even if
        // lastCouponCount changes before it runs.
        val count = lastCouponCount
        HandlerUtils.getMainHandler().post { notifyCountListeners(count) }
    }

    /**
     * 检查缓存的有效券数量和已选券
     */
    /** The reader re-checks the coupons on open. */
    fun checkCoupon() = checkCouponState()

    /** A coin purchase used this coupon. */
    fun consumeCoupon(info: JLPurchaseCouponInfo?) = onPurchaseCouponUsed(info)

    /**
     * Same as addListener. Callers should pair it with removeListener using the same key,
     * otherwise the listener stays in the map.
     */
    fun registerListener(any: Any, listener: CoinChangeListener) = addListener(any, listener)

    fun checkCouponState() {
        val size = getUnexpiredCoupons().size
        if (size != lastCouponCount) {
            updateCachedCouponCount()
        }
        // Clears a positive selection that is no longer among the unexpired coupons. A value of -1
        // is left as it is.
        if (selectedCouponId > 0 && (getSelectedCoupon() == null)) {
            selectCoupon(0)
        }
        WelfareManager.clearRewardStatusTwo()
    }

    fun addListener(any: Any, listener: CoinChangeListener) {
        listeners[any] = listener
    }

    fun removeListener(any: Any) {
        listeners.remove(any)
    }

    fun selectCoupon(i: Int) {
        // Repeating the current id does not write to preferences and does not notify listeners.
        if (selectedCouponId == i) return
        saveSelectedCouponId(i)
        HandlerUtils.getMainHandler().post {
            notifySelectionListeners(i)
        }
    }

    fun clickReBuyCoupon(context: Context) {
        val coupon = getReBuyCoupon()
        coupon ?: return
        // Status 100 means the coupon must be received from the server before it can be selected.
        // Other statuses select it and open the pay dialog right away.
        if (coupon.status == 100) {
            receiveReBuyCoupon(coupon) {
                // Runs whether or not receiving succeeded. On success the cached SKUs are cleared
                // before the pay dialog opens.
                WelfareManager.fetchWelfareCenter()
                if (it) {
                    JLBillingDataHandler.getInstance().clearCachedSkus()
                    selectCoupon(coupon.couponId)
                    // The dialog opens only when the context is a FragmentActivity. Otherwise only
                    // the selection changes.
                    val activity = context as? FragmentActivity?
                    activity?.supportFragmentManager?.let { fm ->
                        BookCoinPayDialog.show(fm, "coupon")
                    }
                }
            }
        } else {
            selectCoupon(coupon.couponId)
            val activity = context as? FragmentActivity?
            activity?.supportFragmentManager?.let { fm ->
                BookCoinPayDialog.show(fm, "coupon")
            }
        }
    }

    /**
     * 领取复购券
     */
    private fun receiveReBuyCoupon(coupon: WelfareCouponEntity, onAction: (Boolean) -> Unit) {
        // Requests go through ioMainTransformer, so onAction is invoked on the main thread, and
        // are retried through RetryWithDelay(1, 3000).
        mService.receiveCoupon(coupon.couponId)
                .compose(LifecycleTransformers.ioMainTransformer<CouponRecvResult>())
                .retryWhen(RetryWithDelay(1, 3000))
                .subscribeEx {
                    onSuccess {
                        onAction.invoke(true)
                    }
                    onFailure {
                        onAction.invoke(false)
                    }
                }
    }

    /**
     * 查询优惠券
     */
    fun queryCoupons(tag: String, offset: Int, limit: Int, successCallback: ((List<CouponRecord>?)->Unit)?, failCallback: (()->Unit)?) {
        mService.queryCoupon(tag, offset, limit).compose(LifecycleTransformers.ioMainTransformer<CouponQueryResult>())
                .retryWhen(RetryWithDelay(1, 3000))
                .subscribeEx {
                    onSuccess {
                        // Passes null when the result itself is null. A failure calls failCallback
                        // instead, and either callback may be null.
                        successCallback?.invoke(it?.recordList)
                    }
                    onFailure {
                        failCallback?.invoke()
                    }
                }
    }

    fun startCouponTimer(owner: LifecycleOwner, totalSecond: Long, onTick: (String)->Unit, onFinish: ()->Unit): Job {
        // Emits totalSecond down to 0 inclusive, one second apart. A value of 3 gives the ticks 3,
        // 2, 1, 0 and finishes about 4s after the start.
        return flow<Long> {
            var timeLeft = totalSecond
            while (timeLeft >= 0) {
                emit(timeLeft)
                delay(1000)
                --timeLeft
            }
        }.flowOn(Dispatchers.Default).onCompletion {
            // A timer that is cancelled through the returned Job or on ON_DESTROY skips onFinish.
            // Normal completion first rechecks the coupon state.
            if (it !is CancellationException) {
                checkCouponState()
                onFinish()
            }
        }.onEach {
            // Because of the flowOn(Main) below it, onTick and onFinish run on the main thread,
            // while the delays run on Dispatchers.Default.
            val timeStr = DateTimeUtils.formatClock(it.coerceAtLeast(0))
            onTick(timeStr)
        }.flowOn(Dispatchers.Main).launchIn(FlowScope(owner, Lifecycle.Event.ON_DESTROY))
    }
}
