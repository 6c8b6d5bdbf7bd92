package com.daltedex.literaturemodule.welfare.delegate

import com.daltedex.library.analytics.EventTracker
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.Throttle
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareLuckyDayResult
import com.daltedex.literaturemodule.welfare.bean.WelfarePurchaseActAnEntity
import com.daltedex.literaturemodule.welfare.bean.WelfarePurchaseStepEntity

/**
 * 满减资格管理中心
 * 职责：
 * 1. 缓存满减活动信息
 * 2. 管理状态判断逻辑（status=100/200/300）
 * 3. 提供资格校验和状态查询接口
 * 4. 管理触发请求和领奖请求
 */
object LuckyDayDelegate {

    // 满减活动信息缓存
    private var luckyDayActivity: WelfarePurchaseActAnEntity? = null

    // 倒计时结束时间戳（毫秒）
    private var countdownEndMillis: Long = 0

    /**
     * 更新满减活动信息
     */
    fun updateActivity(activity: WelfarePurchaseActAnEntity?) {
        luckyDayActivity = activity
        val duration = activity?.endCountdown ?: 0L
        // endCountdown is in seconds and is measured from the local clock at update time. For
        // example, 90 gives now + 90000 ms. A null activity gives now, so the timed status checks
        // turn false at once.
        countdownEndMillis = System.currentTimeMillis() + duration * 1000
    }

    /**
     * 获取当前活动信息
     */
    fun getCurrentActivity(): WelfarePurchaseActAnEntity? = luckyDayActivity

    /**
     * 判断满减是否已触发（status=200 且倒计时未结束）
     */
    fun isStatus200Active(): Boolean {
        return luckyDayActivity != null &&
                countdownEndMillis > System.currentTimeMillis() &&
                (luckyDayActivity?.status == 200)
    }

    /**
     * 判断满减是否可领奖（status=100）
     */
    private fun isRewardClaimable(): Boolean {
        // A claimable reward does not depend on the countdown, so it stays claimable after the
        // timer ends.
        return luckyDayActivity != null && luckyDayActivity?.status == 100
    }

    /**
     * 判断满减是否处于 status=300 且倒计时未结束
     */
    private fun isStatus300Active(): Boolean {
        return luckyDayActivity != null &&
                countdownEndMillis > System.currentTimeMillis() &&
                (luckyDayActivity?.status == 300)
    }

    /**
     * 判断满减是否生效
     */
    fun isActive(): Boolean = isStatus200Active() || isStatus300Active()

    /**
     * 获取当前奖励金额
     */
    fun getCurRewardAmount(): Int {
        return luckyDayActivity?.curRewardAmount ?: 0
    }

    /**
     * 获取最后一个可领奖的步骤
     */
    fun findLastClaimableStep(): WelfarePurchaseStepEntity? {
        return luckyDayActivity?.steps?.lastOrNull { it.status == 100 }
    }

    /**
     * 计算所有步骤的 rewardNum 总和
     */
    fun getTotalRewardNum(): Int {
        return luckyDayActivity?.steps?.sumOf { it.rewardNum } ?: 0
    }

    /**
     * 剩余倒计时秒数
     */
    fun getRemainingSeconds(): Long {
        // An inactive state or an expired countdown reports 0 rather than a negative count.
        if (!isActive()) return 0
        // Integer division truncates, so 1999 ms left reports 1 second.
        return (countdownEndMillis - System.currentTimeMillis()) / 1000
    }

    /**
     * 重置数据
     */
    fun reset() {
        // Zeroing the end time keeps isActive false until the next update.
        luckyDayActivity = null
        countdownEndMillis = 0L
    }

    /**
     * 找到第一步任务（status=0，未开始）
     */
    fun findFirstPendingStep(): WelfarePurchaseStepEntity? {
        return luckyDayActivity?.steps?.firstOrNull { it.status == 0 }
    }

    /**
     * 满减资格校验
     * @param onAction 触发资格的回调，true 表示有资格
     */
    fun triggerLuckyDay(
        any: Any? = null,
        onAction: ((Boolean) -> Unit)? = null,
    ) {
        // The request is retried once after 1000 ms. onError fires only after that retry also
        // fails.
        val observable = WelfareManager.mService.triggerLuckyDay()
            .compose(SchedulerUtils.withLifecycle<WelfareLuckyDayResult>(any))
            .compose(SchedulerUtils.withDefault<WelfareLuckyDayResult>())
            .retryWhen(RetryWithDelay(1, 1000))

        observable.subscribeEx {
            onSuccess {
                updateActivity(it.purchaseActEntity)
                WelfareManager.notifyDataChanged()
                // Only status 200 counts as eligible here, while queryLuckyDayInfo also accepts
                // status 300.
                if (isStatus200Active()) {
                    onAction?.invoke(true)
                } else {
                    onAction?.invoke(false)
                }
            }
            onError {
                onAction?.invoke(false)
            }
        }
    }

    /**
     * 查询满减详情接口
     * @param onAction 查询结果的回调，true 表示满减生效
     */
    fun queryLuckyDayInfo(
        any: Any? = null,
        onAction: ((Boolean) -> Unit)? = null,
    ) {
        val observable = WelfareManager.mService.queryLuckyDayInfo()
            .compose(SchedulerUtils.withLifecycle<WelfareLuckyDayResult>(any))
            .compose(SchedulerUtils.withDefault<WelfareLuckyDayResult>())
            .retryWhen(RetryWithDelay(1, 1000))

        observable.subscribeEx {
            onSuccess {
                updateActivity(it.purchaseActEntity)
                WelfareManager.notifyDataChanged()
                if (isActive()) {
                    onAction?.invoke(true)
                } else {
                    onAction?.invoke(false)
                }
            }
            onError {
                onAction?.invoke(false)
            }
        }
    }

    /**
     * 判断是否应该显示领奖弹窗（节流控制）
     */
    fun shouldShowClaimDialog(): Boolean {
        if (!isRewardClaimable()) return false

        val acquiredTimes = Throttle
        // The throttle state is refreshed before the limit is read.
        acquiredTimes.refresh()
        return !acquiredTimes.isLimited()
    }

    /**
     * 领取满减奖励
     */
    fun claimLuckyDayReward(
        any: Any? = null,
        onReward: ((Int) -> Unit)? = null,
    ) {
        val observable = WelfareManager.mService.claimLuckyDayReward()
            .compose(SchedulerUtils.withLifecycle<WelfareLuckyDayResult>(any))
            .compose(SchedulerUtils.withDefault<WelfareLuckyDayResult>())
            .retryWhen(RetryWithDelay(1, 1000))

        observable.subscribeEx {
            onSuccess {
                // 上报可领奖（status=100）的任务
                if (it.rewardNum > 0) {
                    // This must run before updateActivity below, so the event reports the steps
                    // that were claimable before this claim replaced them.
                    luckyDayActivity?.steps?.forEachIndexed { index, stepEntity ->
                        if (stepEntity.status == 100) {
                            EventTracker.track(
                                "purchase_event_task_success",
                                hashMapOf(
                                    "type" to (luckyDayActivity?.priceVersion ?: ""),
                                    "cash1" to (luckyDayActivity?.rechargeAmount ?: 0),
                                    "cash2" to stepEntity.rechargeNum,
                                    "task" to (index + 1),
                                )
                            )
                        }
                    }
                }
                // The response entity replaces the cache even when it is null, which ends every
                // timed status.
                updateActivity(it.purchaseActEntity)
                WelfareManager.notifyDataChanged()
                // The callback never receives a negative amount. Zero, negative and failed claims
                // all report 0.
                if (it.rewardNum > 0) {
                    onReward?.invoke(it.rewardNum)
                } else {
                    onReward?.invoke(0)
                }
            }
            onError {
                onReward?.invoke(0)
            }
        }
    }

    /**
     * 上报满减打点事件
     * 打点数据（cash2、task）基于当前步骤
     */
    fun reportPurchaseEvent(eventId: String, extraParams: Map<String, Any>?) {
        // 已有奖励时取最后一个可领奖的step，否则取第一个未开始的step
        val currentActiveStep = if (getCurRewardAmount() > 0) {
            findLastClaimableStep()
        } else {
            findFirstPendingStep()
        }
        val params = linkedMapOf<String, Any>(
            "type" to (luckyDayActivity?.priceVersion ?: ""),
            "cash1" to (luckyDayActivity?.rechargeAmount ?: 0),
            "cash2" to (currentActiveStep?.rechargeNum ?: 0),
            "task" to ((luckyDayActivity?.steps?.indexOf(currentActiveStep) ?: -1) + 1),
        )
        // These are added after the defaults, so caller keys with the same name override type,
        // cash1, cash2 or task.
        extraParams?.let { params.putAll(it) }
        EventTracker.track(eventId, params)
    }
}
