/*
 * Keeps one cached unlock-challenge entity in a process-wide object and decides whether the reader
 * offers the challenge, its claim or a watch reward. updateEntity stores a server entity and
 * stamps an elapsed-realtime start, and getRemainingSeconds measures entity.duration against that
 * stamp. The claim checks and tryIncrementUnlock read through getValidEntity, so expiry is applied
 * before any status test. joinUnlockChallenge and doUnlockChallenge call the welfare service and
 * report through callbacks. The two timers count down on a scope tied to the owner's destroy event
 * and clear the entity when they finish.
 */
package com.daltedex.literaturemodule.welfare.delegate

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.model.WelfareUnlockChallengeEntity
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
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
 * Handler for unlock challenge act
 */
object UnlockChallengeDelegate {
    /** Callers reach the object as `instance` too. */
    val instance: UnlockChallengeDelegate get() = this

    /**
     * Shared by every method here; it is cleared on expiry, by clearEntity, and when a timer
     * completes without cancellation.
     */
    private var cachedEntity: WelfareUnlockChallengeEntity? = null
    /**
     * Holds the elapsedRealtime milliseconds of the last updateEntity; 0 means it was never set,
     * and getRemainingSeconds then returns the full duration.
     */
    private var startTime: Long = 0

    /**
     * Returns the cached entity unless it has a timed status and no seconds remain; in that case
     * it clears the cache and refreshes the welfare count, so even a plain read can change state.
     */
    fun getValidEntity(): WelfareUnlockChallengeEntity? {
        return cachedEntity?.also { entity ->
            if (isNeedTiming(entity) && isExpired(entity)) {
                cachedEntity = null
                WelfareManager.setWelfareCount()
                return null
            }
        }
    }

    /**
     * Only statuses 200 and 300 are timed, so entities with other statuses never expire through
     * getValidEntity.
     */
    fun isNeedTiming(entity: WelfareUnlockChallengeEntity): Boolean {
        return entity.status == 200
                || entity.status == 300
    }

    fun updateEntity(entity: WelfareUnlockChallengeEntity?) {
        cachedEntity = entity
        startTime = SystemClock.elapsedRealtime()
        // For a status-100 entity, the level-up flag is reset and the product is moved out of the
        // entity into the billing handler as its single SKU.
        if (entity != null && entity.status == 100) {
            AppStateCache.setReadingChallengeLevelUp(false)
            val product = entity.product
            entity.product = null

            JLBillingDataHandler.getInstance().setSingleSku(product)
        }
    }

    /**
     * Needs status 100, the popup flag unset, and the unlock-chapter count at or above
     * EzUtil.challengeUnlockGuide; with no valid entity the result is false.
     */
    fun canClaimReward(): Boolean {
        return getValidEntity()?.let { entity ->
            if (entity.status != 100) {
                return false
            }
            if (AppStateCache.isReadingChallengePopupShow()) {
                return false
            }
            return AppStateCache.getReaderUnlockChapterTimes() >= EzUtil.challengeUnlockGuide
        } ?: false
    }

    fun canClaimChallenge(): Boolean {
        return getValidEntity()?.let { entity ->
            if (entity.status != 200) {
                return false
            }
            // Both conditions must hold; the level-up flag is set by tryIncrementUnlock or cleared
            // by updateEntity.
            return entity.isWaitClaim && AppStateCache.isReadingChallengeLevelUp()
        } ?: false
    }

    /** The reader offers the challenge (status 100) or its claim after a level-up. */
    fun shouldShow(): Boolean = canClaimReward() || canClaimChallenge()

    /** An unlock the user paid for counts and may raise the level-up flag. */
    fun tryIncrementUnlock(userPay: Boolean, fromAudio: Boolean = true): Boolean? = tryIncrementUnlock(levelUp = userPay)

    fun clearEntity() {
        cachedEntity = null
    }

    /**
     * Example: with a duration of 600 and a startTime 90 s ago, 510 is returned; after 700 s the
     * result is clamped to 0.
     */
    fun getRemainingSeconds(entity: WelfareUnlockChallengeEntity): Long {
        if (startTime <= 0) {
            return entity.duration
        }
        // Integer division truncates, so 1999 ms counts as 1 second.
        val elapsedSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000
        return (entity.duration - elapsedSeconds).coerceAtLeast(0)
    }

    fun isExpired(entity: WelfareUnlockChallengeEntity): Boolean {
        return getRemainingSeconds(entity) <= 0
    }

    /**
     * Returns null when there is no valid entity or its status is not 200. Returns true if the
     * entity is already waiting for a claim, or if it is waiting after the increment, and false
     * otherwise.
     */
    fun tryIncrementUnlock(levelUp: Boolean): Boolean? {
        return getValidEntity()?.let { entity ->
            if (entity.status == 200) {
                if (entity.isWaitClaim) {
                    return true
                }
                entity.unlockedCount += 1
                if (entity.isWaitClaim) {
                    // The flag is set only on the increment that turns isWaitClaim true; later
                    // calls return early at the first check.
                    if (levelUp) {
                        AppStateCache.setReadingChallengeLevelUp(true)
                    }
                    return true
                }
                return false
            }
            return null
        }
    }

    fun canClaimWatchReward(): Boolean {
        return getValidEntity()?.let { entity ->
            if (entity.status != 100) {
                return false
            }
            // Today's read time must reach 15 * 60, i.e. 900, before the popup flag is consulted.
            if (ReadTimeTracker.getTodayReadTime() < 15 * 60) {
                return false
            }
            AppStateCache.refreshDayIfNew()
            return !AppStateCache.isReadingChallengePopupShow()
        } ?: false
    }

    fun joinUnlockChallenge(onAction: (Boolean) -> Unit) {
        val observable = WelfareManager.mService.joinUnlockChallenge()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 3000))
        observable.subscribeEx {
            onSuccess {
                // The entity is stored before the callback runs, so the callback can already read
                // it through getValidEntity.
                updateEntity(it)
                onAction(true)
            }
            onError {
                onAction(false)
            }
        }
    }

    fun doUnlockChallenge(onAction: (Boolean, Int, Boolean, Int) -> Unit) {
        // Both values are captured before the request, so the callback reports the entity as it
        // was before the claim.
        val hasJoinedPermanent = getValidEntity()?.let {
            it.isPurchased == 1
        } ?: false
        val unlockTarget = getValidEntity()?.unlockedTarget ?: 0

        val observable = WelfareManager.mService.doUnlockChallenge()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
        observable.subscribeEx {
            onSuccess {
                cachedEntity?.isClaimed = true
                // Coins are added before the callback, and the welfare count is refreshed after
                // it.
                WelfareManager.addCoins(it.rewardNum)
                onAction(true, it.rewardNum, hasJoinedPermanent, unlockTarget)
                WelfareManager.setWelfareCount()
            }
            onError {
                onAction(false, 0, false, 0)
            }
        }
    }

    /**
     * Emits totalSecond down to 0 once per second, giving totalSecond + 1 ticks; for example, 3
     * emits 3, 2, 1, 0.
     */
    fun startActTimer(
        owner: LifecycleOwner,
        totalSecond: Long,
        onTick: (String) -> Unit,
        onFinish: () -> Unit
    ): Job {
        val scope = FlowScope(owner, Lifecycle.Event.ON_DESTROY)
        return flow {
            var currentSecond = totalSecond
            // A negative totalSecond emits nothing, so the flow completes at once and onFinish
            // runs immediately.
            while (currentSecond >= 0) {
                emit(currentSecond--)
                delay(1000)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {
                // Normal completion clears the entity and calls onFinish; cancellation, whether
                // from the owner's destroy event or from the returned Job, skips both.
                if (it !is CancellationException) {
                    cachedEntity = null
                    WelfareManager.setWelfareCount()
                    onFinish()
                }
            }.onEach {
                val formatTime: String = DateTimeUtils.formatClock(it.coerceAtLeast(0))
                onTick(formatTime)
            }.flowOn(Dispatchers.Main).launchIn(scope)
    }

    /**
     * Uses the same countdown and completion rules as startActTimer, but passes hours, minutes and
     * seconds separately to onTick.
     */
    fun startActTimerHms(
        owner: LifecycleOwner,
        totalSecond: Long,
        onTick: (String, String, String) -> Unit,
        onFinish: () -> Unit
    ): Job {
        val scope = FlowScope(owner, Lifecycle.Event.ON_DESTROY)
        return flow {
            var currentSecond = totalSecond
            while (currentSecond >= 0) {
                emit(currentSecond--)
                delay(1000)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {
                if (it !is CancellationException) {
                    cachedEntity = null
                    WelfareManager.setWelfareCount()
                    onFinish()
                }
            }.onEach {
                // Example: 3725 gives hours 3725 / 3600 = 1, minutes 125 / 60 = 2 and seconds 125
                // % 60 = 5, producing "01", "02", "05". Hours above 99 take more than two digits.
                val formatTime: List<String> = it.coerceAtLeast(0).run {
                    val h = String.format("%02d", this / 3600)
                    val mm = String.format("%02d", this % 3600 / 60)
                    val ss = String.format("%02d", this % 3600 % 60)
                    return@run listOf(h, mm, ss)
                }
                onTick(formatTime[0], formatTime[1], formatTime[2])
            }.flowOn(Dispatchers.Main).launchIn(scope)
    }
}
