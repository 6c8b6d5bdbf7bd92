/*
 * Keeps the festival campaign state in one object: the fetched WelfareActThanksGiving, a
 * preferences copy of it used for the launch splash, and the big-coin reward progress.
 * fetchActFestival loads the campaign and assigns thanksGiving, whose setter writes the splash
 * cache and hands the SKU list to billing. Validity, the tab entrance check and the big-coin count
 * are all read from that field. drawActFestival and claimBigCoins call the service, credit coins
 * or update the balance, then pass the result to the caller. startPushTimer runs a lifecycle-bound
 * per-second countdown.
 */
package com.daltedex.literaturemodule.welfare.festival

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareActBigCoinsReward
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalRewardItem
import com.daltedex.literaturemodule.welfare.bean.WelfareActThanksGiving
import com.daltedex.literaturemodule.welfare.festival.bean.ActFestivalDrawResult
import com.daltedex.literaturemodule.welfare.festival.bean.ActFestivalSplashBean
import app.util.json.JsonUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

object ActFestivalDelegate {

    /** The queue's check for the festival guide popup on [homeTab] (same as [shouldShowEntrance]). */
    fun canShow(homeTab: Int): Boolean = shouldShowEntrance(homeTab)
    /** Callers reach the object as `instance` too. */
    val instance: ActFestivalDelegate get() = this
    @get:JvmName("thanksGivingValue")
    var thanksGiving: WelfareActThanksGiving? = null
        set(value) {
            field = value
            saveSplashCache(value)
            JLBillingDataHandler.instance.setExtraCoins(value?.skuList)
        }

    /**
     * Set before a fetch starts and cleared on terminate, success or error, so overlapping
     * fetchActFestival calls are dropped.
     */
    private var fetching: Boolean = false

    @get:JvmName("actValid")
    val isActValid: Boolean
        get() = thanksGiving?.isValid() == true

    @get:JvmName("tabIconResValue")
    val tabIconRes: Int
        get() = R.drawable.act_christmas_tab_icon

    // The call forms the home, the reader and the welfare views use.
    fun getThanksGiving(): WelfareActThanksGiving? = thanksGiving

    fun isActValid(): Boolean = isActValid

    fun getTabIconRes(): Int = tabIconRes

    fun getCachedSplashBean(): ActFestivalSplashBean? = cachedSplashBean

    fun getBigCoinsNum(): Int = bigCoinsNum



    /**
     * The index is zero-based and the ids are one-based, so index 0 gives "thanks_purchase_1".
     */
    fun getThanksPurchaseId(index: Int): String {
        return "thanks_purchase_${index + 1}"
    }

    private fun saveSplashCache(thanksGiving: WelfareActThanksGiving?) {
        val value = thanksGiving?.let {
            JsonUtils.toJson(ActFestivalSplashBean(it.maxPercent, it.startDate, it.endDate))
        }
        // orEmpty turns a null campaign into an empty string, which cachedSplashBean reads back as
        // no cache.
        PreferenceStore.instance.putString("LAUNCH_SPLASH_FESTIVAL_ACT_INFO_christmas_2024", value.orEmpty())
    }

    @get:JvmName("cachedSplashBeanValue")
    val cachedSplashBean: ActFestivalSplashBean?
        get() {
            val value = PreferenceStore.instance.getString("LAUNCH_SPLASH_FESTIVAL_ACT_INFO_christmas_2024")
            // A blank value, as written when thanksGiving is null, returns null without trying to
            // parse JSON.
            if (value.isBlank()) return null
            return JsonUtils.fromJson(value, ActFestivalSplashBean::class.java)
        }

    fun shouldShowEntrance(tabId: Int): Boolean {
        // Needs all three: a valid campaign, the guide popup not yet recorded as shown in
        // AppStateCache, and a tab id other than 8.
        return isActValid && !AppStateCache.isActFestivalGuidePopShowChristmas2024() && tabId != 8
    }

    @get:JvmName("bigCoinsNumValue")
    val bigCoinsNum: Int
        get() {
            return if (isActValid) {
                // Only the first reward with type big_coins and status 200 counts; a missing num
                // or an invalid campaign gives 0.
                thanksGiving?.rewardList?.find { it.type == "big_coins" && it.bigCoinsStatus == 200 }?.num
                    ?: 0
            } else {
                0
            }
        }

    /**
     * 推进领取大绿币的章节
     * @return 是否达到了可领取大绿币的条件, 如果达到会返回具体的item
     */
    fun advanceBigCoinsChapter(): WelfareActFestivalRewardItem? {
        // Each call adds one finished chapter to the first big_coins item with status 100. The
        // item is returned only when the count exactly equals the limit. With a limit of 3, calls
        // 1 and 2 return null, call 3 returns the item, and a fourth returns null because 4 ≠ 3.
        // The counter lives only in memory and is replaced by the next fetch.
        if (isActValid) {
            val item =
                thanksGiving?.rewardList?.find { it.type == "big_coins" && it.bigCoinsStatus == 100 }
            if (item != null) {
                item.bigCoinsChapterFinishNum += 1
                if (item.bigCoinsChapterFinishNum == item.bigCoinsChapterLimitNum) {
                    return item
                }
            }
        }
        return null
    }


    fun fetchActFestival(owner: Any?, onAction: ((Boolean) -> Unit)?) {
        // While a request is in flight, the call returns without ever invoking onAction.
        if (fetching) {
            return
        }
        fetching = true

        WelfareManager.mService.getActFestival()
            .compose(RxUtils.bindUntilDestroy(owner))
            .compose(RxUtils.schedulerIO2Main())
            .retryWhen(RetryWithDelay(1, 1500))
            .doOnTerminate { fetching = false }
            .subscribeEx {
                onNext {
                    fetching = false
                    // The assignment runs the setter's cache and billing updates before
                    // refreshThanksGiving. A successful response still reports false if the new
                    // campaign is not valid.
                    thanksGiving = it
                    WelfareManager.refreshThanksGiving()
                    if (isActValid) {
                        onAction?.invoke(true)
                    } else {
                        onAction?.invoke(false)
                    }
                }
                onError {
                    fetching = false
                    onAction?.invoke(false)
                }
            }
    }

    fun drawActFestival(onAction: (ActFestivalDrawResult?) -> Unit) {
        WelfareManager.mService.drawActFestival()
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext {
                    // Only "coins" rewards are credited here, and a null num adds 0; the caller
                    // gets the full result either way and null on error.
                    if (it.rewardItem?.type == "coins") {
                        val num = it.rewardItem?.num ?: 0
                        WelfareManager.addCoins(num)
                    }
                    onAction(it)
                }
                onError {
                    onAction(null)
                }
            }
    }

    fun claimBigCoins(
        owner: Any? = null,
        onAction: ((WelfareActBigCoinsReward?) -> Unit)? = null
    ) {
        WelfareManager.mService.claimBigCoins()
            .compose(RxUtils.bindUntilDestroy(owner))
            .compose(RxUtils.schedulerIO2Main())
            .retryWhen(RetryWithDelay(1, 1500))
            .subscribeEx {
                onNext {
                    // The balance from the response goes to BookCoinDelegate before the caller's
                    // callback runs.
                    BookCoinDelegate.updateBalance(
                        it.balance,
                        4
                    )
                    onAction?.invoke(it)
                }
                onError {
                    onAction?.invoke(null)
                }
            }
    }

    fun reportEntranceShow(type: String) {
        EventReporter.reportPath("newyear_entrance_show", mapOf("type" to type))
    }

    fun reportEntranceClick(type: String, action: String) {
        EventReporter.reportPath("newyear_entrance_click", mapOf("type" to type, "action" to action))
    }

    /**
     * 活动倒计时
     * @param second 秒
     * @param onTick 每秒回调
     * @param onFinish 结束回调
     */
    fun startPushTimer(owner: LifecycleOwner, second: Long, onTick: (Long) -> Unit, onFinish: () -> Unit): Job {
        // Emits second, second-1, … 0, one per second, so second=3 gives ticks 3, 2, 1, 0; a
        // negative value emits nothing and finishes at once.
        return flow {
            var countDown = second
            while (countDown >= 0) {
                // The post-decrement emits the current value and then lowers it.
                emit(countDown--)
                delay(1000)
            }
        }
                .flowOn(Dispatchers.Default)
                .onCompletion { throwable ->
                    if (throwable !is CancellationException) {
                        // The upstream flowOn(Dispatchers.Main) makes this and onTick run on the
                        // main thread, while counting runs on Default. onFinish is skipped when
                        // the returned Job is cancelled.
                        onFinish.invoke()
                    }
                }
                .onEach { onTick(it) }
                .flowOn(Dispatchers.Main)
                .launchIn(FlowScope(owner, Lifecycle.Event.ON_DESTROY))
    }
}
