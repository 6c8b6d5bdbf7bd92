package com.daltedex.literaturemodule.vip.delegate

import com.daltedex.dialer.base.account.Account2
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareModuleEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity

/**
 * Unified delegate for VIP-related data access and business logic.
 *
 * Backed by VIP data from the book coin repository and the welfare center.
 *
 * Usage across modules:
 *   VipDelegate.isVipActive             — whether user has active VIP
 *   VipDelegate.getCashBackRate()       — cashback percentage (e.g. 20)
 *   VipDelegate.getVipSkuId()           — SKU ID for stats; "" if non-VIP
 *   VipDelegate.getDiscountPercent()    — discount off original price (e.g. 75)
 *   VipDelegate.getVipBookCoinsCount()  — book coins of the current VIP SKU
 *
 * Getters that depend on VIP state return default values (0/"") when VIP is inactive,
 * so callers can use them directly without branching on VIP state.
 */
object VipDelegate {

    private const val VIP_EXPIRE_KEY = "key_vip_expire_time"

    private var querying = false

    /** Callers reach the object as `instance` too. */
    val instance: VipDelegate get() = this

    // ==================== Raw data from API ====================

    private var welfareModule: WelfareModuleEntity? = null

    // ==================== VIP status ====================

    /** VIP expire timestamp in milliseconds. */
    private var vipExpireTime: Long = PreferenceStore.getLong(VIP_EXPIRE_KEY, 0)

    /** The sku from inProducts (the SKU that user purchased/subscribed). Null if no data. */
    private var vipSku: JLPurchaseSkuBookCoins? = null

    /** The VIP welfare task. Null if no data. */
    private var welfareTask: WelfareTaskEntity? = null

    private fun saveVipExpireTime(value: Long) {
        // Persisted first, then mirrored in memory; isVipActive reads only the in-memory value.
        PreferenceStore.putLong(VIP_EXPIRE_KEY, value)
        vipExpireTime = value
    }

    /** Local calculation: is VIP currently active? */
    @get:JvmName("vipActive")
    val isVipActive: Boolean
        get() = vipExpireTime > System.currentTimeMillis()

    /** Remaining VIP days. Returns -1 when the day difference is negative. */
    @get:JvmName("remainingDaysValue")
    val remainingDays: Int
        get() {
            val now = System.currentTimeMillis()
            val expireTime = vipExpireTime
            val days = DateTimeUtils.daysBetween(now, expireTime)
            // Any negative difference is reported as -1. For example, -3 becomes -1.
            return if (days < 0) -1 else days
        }

    /** The call form of [isVipActive] that the Me tab uses. */
    fun isVipActive(): Boolean = isVipActive

    fun getRemainingDays(): Int = remainingDays

    /** Set VIP expire time to now plus the given remaining seconds; 0 when not positive. */
    fun extendVipBySeconds(seconds: Long) {
        // Converts seconds to milliseconds. For example, 86400 seconds gives now + 86,400,000 ms.
        // Zero or a negative value stores 0, which makes isVipActive false.
        val newExpireTime = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else 0L
        saveVipExpireTime(newExpireTime)
    }

    /** The current VIP welfare task, or null if not loaded. */
    fun getWelfareTask(): WelfareTaskEntity? {
        return welfareTask
    }

    // ==================== Data getters ====================

    /**
     * Get cashback rate percentage (e.g. 20 means 20%) of the first offered SKU.
     * Returns 0 when no SKU is available.
     */
    fun getCashBackRate(): Int {
        return JLBillingDataHandler.getInstance().getOfferCoins().firstOrNull()?.cashBackRate ?: 0
    }

    /**
     * Get the current VIP SKU ID for stats.
     * Returns "" when VIP inactive.
     */
    fun getVipSkuId(): String {
        // The VIP check comes first, so a vipSku left over after expiry is not reported.
        return if (isVipActive) vipSku?.skuId ?: "" else ""
    }

    /**
     * Get discount percentage (e.g. 75 means 75% off original price).
     * Returns 0 when no discount — use directly, no branching needed.
     */
    fun getDiscountPercent(): Int {
        val discountInfo = JLBillingDataHandler.getInstance().getOfferCoins().firstOrNull()?.discountInfo ?: return 0
        // Strips "+" and "%" before parsing. For example, "+75%" gives 75. Any other text that
        // does not parse gives 0.
        return discountInfo.replace("+", "").replace("%", "").toIntOrNull() ?: 0
    }

    /**
     * Get book coins count of the current VIP SKU.
     * Returns 0 when VIP inactive — use directly, no branching needed.
     */
    fun getVipBookCoinsCount(): Int {
        return if (isVipActive) vipSku?.bookCoinsCount ?: 0 else 0
    }

    /**
     * Get extra sign-in coins for VIP subscribers.
     * Returns 0 when VIP inactive — use directly, no branching needed.
     */
    fun getVipSignExtraCount(): Int {
        return if (isVipActive) WelfareManager.getSignModule()?.vipSignExtraNum ?: 0 else 0
    }

    /** The VIP extra coins a sign-in earns today (0 when VIP is off). */
    fun getVipSignInReward(): Int = getVipSignExtraCount()

    /**
     * Get pending VIP extra tasks from the VIP welfare task.
     * Returns null when no task is loaded, VIP is inactive or the account is not valid.
     */
    fun getPendingExtraTasks(): List<WelfareDetailEntity>? {
        val task = welfareTask ?: return null
        if (!isVipActive) return null
        if (!WelfareManager.isAccountValid()) return null
        val len24h = ReadTimeTracker.getTodayReadTime()
        // An empty list means the task is loaded and VIP is valid, but nothing is claimable yet;
        // null means one of the checks above failed.
        return ArrayList<WelfareDetailEntity>().apply {
            task.tasks?.firstOrNull()?.let { detail ->
                if (!detail.isAcquired && detail.extraBookInterval > 0 && len24h >= detail.extraBookInterval) {
                    add(detail)
                }
            }
        }
    }

    /**
     * Get VIP status flag.
     * Returns 1 when VIP active, 0 when inactive.
     */
    fun getVipStatus(): Int {
        return if (isVipActive) 1 else 0
    }

    /**
     * Build common stats params for VIP entry click events.
     * Format: { style, sku, days, login }
     *   style  — "effective" (VIP on) | "uneffective" (VIP off)
     *   sku    — SKU ID, or "" when VIP off
     *   days   — remaining days (see remainingDays)
     *   login  — 1 logged in | 0 logged out
     */
    fun buildStatsParams(): Map<String, Any> {
        return mapOf(
            "style" to if (isVipActive) "effective" else "uneffective",
            "sku" to getVipSkuId(),
            "days" to remainingDays,
            "login" to if (Account2.isLoggedIn()) 1 else 0,
        )
    }

    // ==================== AB Test Visibility ====================

    /**
     * Whether VIP entry should be shown in Me tab.
     * Shows when VIP data is loaded and the Me tab switch == 1.
     */
    fun shouldShowVipEntry(): Boolean {
        return hasVipData() && EzUtil.vipMeTabShow == 1
    }

    /**
     * Whether the VIP guide dialog should be shown.
     * VIP未生效 + 本天未展示过 + 当天累计展示次数 < 上限.
     */
    fun shouldShowCoinReward(): Boolean {
        // Called before the daily flag and count are read, so they are checked against the current
        // day.
        AppStateCache.refreshDayIfNew()
        return hasVipData() && !isVipActive
                && !AppStateCache.isPurchaseSuccessVipGuideShow()
                && AppStateCache.getPurchaseSuccessVipGuideTimes() < EzUtil.vipGuideDlgShowLimit
    }

    fun shouldShowSubscribeGuide(): Boolean {
        return hasVipData() && !isVipActive
                && EzUtil.vipRewardEntranceShow == 1
    }

    /**
     * Whether any VIP data has been loaded (welfare module, task, or VIP SKUs).
     */
    private fun hasVipData(): Boolean {
        // True if any one source has data, so visibility checks can pass before a VIP query has
        // completed.
        return welfareModule != null || welfareTask != null
                || JLBillingDataHandler.getInstance().getOfferCoins().isNotEmpty()
    }

    // ==================== Coin API Integration ====================

    /**
     * Update welfare module and task data.
     */
    fun setWelfareData(module: WelfareModuleEntity?, task: WelfareTaskEntity?) {
        welfareModule = module
        welfareTask = task
    }

    /** The welfare center's subscribe module and subscribe_read task, as parsed by WelfareManager. */
    fun updateSubscribe(module: WelfareModuleEntity?, task: WelfareTaskEntity?) = setWelfareData(module, task)

    /**
     * Find the active VIP SKU from JLBillingDataHandler using the inProducts SKU ID.
     */
    private fun selectVipSku(inProducts: List<String>?) {
        val inProductSkus = inProducts?.firstOrNull()
        vipSku = JLBillingDataHandler.getInstance()
            .getOfferCoins()
            .firstOrNull { it.skuId == inProductSkus }
    }

    // ==================== API calls ====================

    /**
     * Query VIP subscription info.
     * Updates local VIP state and data from the response.
     *
     * @param onSuccess called after VIP state is updated from the API response
     * @param onFailure called when the API request fails
     */
    fun queryVipSubscribeInfo(
        onSuccess: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null
    ) {
        if (querying) return
        // Guards against overlapping queries. A call made while one is in flight returns at once,
        // and its onSuccess and onFailure are never invoked.
        querying = true
        BookCoinRepository().queryVipInfo()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx {
                onNext {
                    // Cleared before the callbacks run, so a callback can start a new query.
                    querying = false
                    if (it != null) {
                        // Update VIP expire time from the remaining duration
                        extendVipBySeconds(it.remainDur)
                        // Update JLBillingDataHandler.offerCoins with all SKUs (for stats, cashback rate, discount, etc.)
                        JLBillingDataHandler.getInstance().setOfferCoins(it.vipSkuList?.toMutableList())
                        // Must follow setOfferCoins because selectVipSku searches the list just
                        // stored. Only the first inProducts entry is matched.
                        selectVipSku(it.inProducts)
                    }
                    // Runs even when the response is null; in that case expire time, offer coins
                    // and vipSku are left unchanged.
                    onSuccess?.invoke()
                }
                onError {
                    querying = false
                    onFailure?.invoke()
                }
            }
    }

    /**
     * Execute VIP reading task.
     * On success, updates local welfareTask state.
     */
    fun doReadingTask(
        taskIds: List<String>,
        onAction: (Boolean, Int) -> Unit
    ) {
        WelfareManager.mService
            .doReadingTasks(taskIds)
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx {
                onNext { result ->
                    welfareTask?.tasks?.firstOrNull()?.let {
                        // Updates the local copy at once. lastFinishedTime is stored in seconds,
                        // unlike the millisecond expire time.
                        it.finishedNum++
                        it.lastFinishedTime = (System.currentTimeMillis() / 1000).toInt()
                    }
                    WelfareManager.addCoins(result.rewardNum)
                    onAction(true, result.rewardNum)
                    // 调用WelfareManager获取福利中心，来同步福利中心任务相关的信息
                    WelfareManager.fetchWelfareCenter()
                }
                // Reports failure with a reward of 0; local task state is not changed.
                onError { onAction(false, 0) }
            }
    }
}
