package com.daltedex.literaturemodule.welfare.delegate

import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity

object HeyBeautyDelegate {

    /** The queue's check for the guide popup (same as [shouldShowGuide]). */
    fun canShow(): Boolean = shouldShowGuide()
    private var puzzleGameInstalled = false
    private var mergeGameInstalled = false

    private var heyBeautyEntity: WelfareHeyBeautyEntity? = null
    private var mergeGameEntity: WelfareHeyBeautyEntity? = null

    @Volatile
    private var fetching = false

    @Volatile
    private var doing = false

    private var cardDay = PreferenceStore.instance.getInt("KEY_HEY_BEAUTY_CARD_DAY", 0)
    private var guideShown = PreferenceStore.instance.getBoolean("KEY_HEY_BEAUTY_CARD_GUIDE_SHOW", false)

    private var puzzleGameUnchecked = true
    private var mergeGameUnchecked = true

    private fun refreshCardDay() {
        // A new card length resets the guide flag so the guide can show again for that length. A
        // zero-day card leaves both stored values alone.
        val day = heyBeautyEntity?.playRewardCard.toCardDays()
        if (day <= 0) return
        if (cardDay == day) return
        saveCardDay(day)
        saveGuideShown(false)
    }

    fun countRewardedDailyTasks(): Int = getHeyBeautyEntity()
            ?.dailyTask
            ?.dailyBean
            ?.filter { it.hasReward }
            ?.size
            ?: 0

    /**
     * Hidden when installStatus is 100 and the puzzle game is already installed; callers built on
     * this then see null, 0 or false.
     */
    fun getHeyBeautyEntity(): WelfareHeyBeautyEntity? = heyBeautyEntity?.takeIf { entity ->
        !(entity.installStatus == 100 && isPuzzleGameInstalled())
    }

    fun getMergeGameEntity(): WelfareHeyBeautyEntity? = mergeGameEntity?.takeIf { entity ->
        !(entity.installStatus == 100 && isMergeGameInstalled())
    }

    fun hasDailyTasks(): Boolean = getHeyBeautyEntity()?.hasDailyTask() == true

    fun isPuzzleGameInstalled(): Boolean {
        // The install lookup runs once and is cached until resetInstallChecks clears the flags.
        if (puzzleGameUnchecked) {
            puzzleGameInstalled = WelfareManager.instance.isAppInstalled("com.hey.beauty.puzzle.game")
            puzzleGameUnchecked = false
        }
        return puzzleGameInstalled
    }

    fun isMergeGameInstalled(): Boolean {
        if (mergeGameUnchecked) {
            mergeGameInstalled = WelfareManager.instance.isAppInstalled("com.serenasecret.mergegame")
            mergeGameUnchecked = false
        }
        return mergeGameInstalled
    }

    fun resetInstallChecks() {
        puzzleGameUnchecked = true
        mergeGameUnchecked = true
    }

    fun clearEntities() {
        heyBeautyEntity = null
        mergeGameEntity = null
    }

    /** The game entities of the centre's hb_game_play task, each kept under its game. */
    fun updateEntities(entities: List<WelfareHeyBeautyEntity>?) {
        entities?.forEach { routeEntity(it) }
    }

    private fun routeEntity(entity: WelfareHeyBeautyEntity?) {
        // Entities with any other gameName are ignored.
        when (entity?.gameName) {
            "hb" -> {
                heyBeautyEntity = entity
                refreshCardDay()
            }

            "mg" -> mergeGameEntity = entity
        }
    }

    private fun saveCardDay(day: Int) {
        PreferenceStore.instance.putInt("KEY_HEY_BEAUTY_CARD_DAY", day)
        cardDay = day
    }

    fun saveGuideShown(show: Boolean) {
        PreferenceStore.instance.putBoolean("KEY_HEY_BEAUTY_CARD_GUIDE_SHOW", show)
        guideShown = show
    }

    // Converts a duration in seconds to whole days
    fun Long?.toCardDays(): Int = if (this == null || this <= 0) {
        0
    } else {
        (this / 24 / 3600).toInt()
    }

    /** The call form of [toCardDays] for callers outside this object. */
    @JvmName("secondsToCardDays")
    fun toCardDays(seconds: Long?): Int = seconds.toCardDays()

    /** The ad-free card days a play reward gives. */
    fun getNoAdCardDays(seconds: Long?): Int = seconds.toCardDays()

    /** The conversion as the shared toasts reach it. */
    object HeyBeautyCardCalculator {
        fun toCardDays(seconds: Long?): Int = HeyBeautyDelegate.toCardDays(seconds)
    }

    /** The home's queue shows the card guide once per new card length. */
    fun canShow(): Boolean = shouldShowGuide()

    fun shouldShowGuide(): Boolean {
        val entity = getHeyBeautyEntity() ?: return false
        return entity.playRewardDays <= 0 && entity.playRewardCard > 0 && !guideShown
    }

    /**
     * A null list or a missing name clears that entity. refreshCardDay must run after
     * heyBeautyEntity is set because it reads it.
     */
    fun storeEntities(list: List<WelfareHeyBeautyEntity>?) {
        heyBeautyEntity = list?.find { it.gameName == "hb" }
        refreshCardDay()
        mergeGameEntity = list?.find { it.gameName == "mg" }
    }

    fun fetchHeyBeauty(gameName: String, lifecycleOwner: Any?, onAction: ((Boolean) -> Unit)?) {
        // Only one request runs at a time. A call made while one is in flight is dropped and its
        // onAction is never invoked.
        if (fetching) return
        fetching = true
        val loading = WelfareManager.mService.getGameEntity(gameName)
                .compose(LifecycleTransformers.bindUntilDestroy(lifecycleOwner))
                .compose(LifecycleTransformers.ioMainTransformer())
                .retryWhen(RetryWithDelay(1, 3000))
        loading.subscribeEx {
            onSuccess {
                HeyBeautyDelegate.routeEntity(it)
                WelfareManager.instance.refreshFollowFb()
                onAction?.invoke(true)
                // The flag is cleared on both success and error, or every later fetch would be
                // ignored.
                HeyBeautyDelegate.fetching = false
            }
            onError {
                onAction?.invoke(false)
                HeyBeautyDelegate.fetching = false
            }
        }
    }

    fun doHeyBeauty(gameName: String, onAction: (Boolean, Int, Long, Int) -> Unit) {
        // Same single-flight guard as fetchHeyBeauty; both outcomes clear it.
        if (doing) return
        doing = true
        WelfareManager.mService.doHeyBeautyTask(gameName)
                .compose(LifecycleTransformers.ioMainTransformer())
                .retryWhen(RetryWithDelay(1, 1000))
                .subscribeEx {
                    onSuccess {
                        WelfareManager.instance.welfareCount = it.rewardNum
                        // The grant is task3Cards plus task4Cards, so 3 and 4 give 7. A total of 0
                        // skips the grant.
                        var totalCardsTask = 0L
                        totalCardsTask += it.task3Cards
                        totalCardsTask += it.task4Cards
                        if (totalCardsTask > 0) {
                            grantFreeCard(totalCardsTask)
                        }
                        onAction(true, it.rewardNum, totalCardsTask, it.rewardStatus)
                        doing = false
                    }
                    onError {
                        onAction(false, 0, 0, 0)
                        doing = false
                    }
                }
    }

    private fun grantFreeCard(delta: Long) {
        // A negative remainder is clamped to 0, so -5 with a delta of 100 gives 100 rather than
        // 95.
        val existing = JLBillingDataHandler.getInstance().getNoAdCardsRemainSeconds().coerceAtLeast(0L)
        JLBillingDataHandler.getInstance().setNoAdCardsExpireIn(existing + delta)
        JLBillingDataHandler.getInstance().setNoAdCardsRemainExpireAt(System.currentTimeMillis() + delta)
        RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "FreeCard")
    }
}
