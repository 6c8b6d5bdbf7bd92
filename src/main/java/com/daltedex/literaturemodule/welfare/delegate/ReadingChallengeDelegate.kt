/*
 * Holds the single in-memory state of the 24-hour reading challenge and answers the reader's
 * questions about it: whether to show the unlock or upgrade page, what status to display and how
 * many seconds remain. Server calls (join, sync, claim) replace or update that state and then ask
 * WelfareManager for a fresh continue-reading task. Per-chapter progress from the reader or
 * listener is counted locally against the current entity. A countdown helper clears the state when
 * time runs out. Shared UI helpers build avatars, the gradient background and the rules dialog.
 */
package com.daltedex.literaturemodule.welfare.delegate

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.utils.HandlerUtils as ThreadUtils
import com.daltedex.extensions.FlowScope
import com.daltedex.imageloader.module.GlideApp
import com.daltedex.library.app.AppCompat
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzBean
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeUpgrade
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import app.util.dimen.DimenUtils
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.launchIn

/**
 * 24小时计时挑战 Delegate（单例）
 *
 * 维护当前 Entity 状态、计时器等。
 */
object ReadingChallengeDelegate {
    /** Callers reach the object as `instance` too. */
    val instance: ReadingChallengeDelegate get() = this

    // ===== 状态 =====

    private var currentEntity: WelfareReadingChallengeEntity? = null
    /**
     * Uptime in ms when currentEntity was last set; remaining time is measured from here, so it is
     * a monotonic clock and not wall time.
     */
    private var lastSyncTime = 0L
    /**
     * Kept for the whole process life, so the experiment trigger fires at most once even if
     * status-100 entities arrive repeatedly.
     */
    private var challengeTriggered = false

    /**
     * A single shared instance so removeCallbacks can cancel a pending refresh before a new one is
     * posted.
     */
    private val refreshRunnable = Runnable { WelfareManager.createContinueReadingTask() }

    // ===== 状态判断 =====

    fun getValidEntity(): WelfareReadingChallengeEntity? {
        // Every state query below goes through here, so even a read-only check can drop an expired
        // entity and start a refresh as a side effect.
        val entity = currentEntity ?: return null
        // Only statuses 200 and 300 are timed; a status-100 entity never expires here.
        if (needsTiming(entity) && isExpired(entity)) {
            currentEntity = null
            WelfareManager.createContinueReadingTask()
            return null
        }
        return entity
    }

    fun isUnlockAvailable(): Boolean {
        val entity = getValidEntity() ?: return false
        // Status 100 is the not-yet-joined state in which unlocking is offered.
        if (entity.status != 100) return false
        if (AppStateCache.isReadingChallengePopupShow()) return false
        // Requires the stored unlock-chapter count to reach the experiment threshold in
        // EzUtil.challengeUnlockGuide.
        return AppStateCache.getReaderUnlockChapterTimes() >= EzUtil.challengeUnlockGuide
    }

    fun isReadyToUnlock(): Boolean {
        val entity = getValidEntity() ?: return false
        if (entity.status != 100) return false
        // Needs at least 900 (15 * 60) of today's read time before the unlock offer counts as
        // ready.
        if (ReadTimeTracker.getTodayReadTime() < 15 * 60) return false
        AppStateCache.isReadingChallengePopupShow()
        return !AppStateCache.isReadingChallengePopupShow()
    }

    /** The reader opens the challenge page when it can be unlocked or upgraded. */
    fun shouldShow(): Boolean = isReadyToUnlock() || isUpgradeReady()

    fun isUpgradeReady(): Boolean {
        val entity = getValidEntity() ?: return false
        // The level-up flag is set by onReadingProgress when a level is completed from listening,
        // and cleared again when a status-100 entity is stored.
        return entity.status == 200 && AppStateCache.isReadingChallengeLevelUp()
    }

    /**
     * Returns null when there is no valid entity; otherwise a display code and the remaining
     * seconds.
     */
    fun getChallengeStatus(): Pair<Int, Long>? {
        val entity = getValidEntity() ?: return null
        // Maps 200 to 1, 300 to 2, and anything else, including 100, to 0.
        val status = when (entity.status) {
            200 -> 1
            300 -> 2
            else -> 0
        }
        return status to getRemainingSeconds(entity)
    }

    // ===== 数据同步 =====

    fun setCurrentEntity(entity: WelfareReadingChallengeEntity?) {
        currentEntity = entity
        // Stamped even when entity is null, so the timer restarts on every sync.
        lastSyncTime = SystemClock.elapsedRealtime()
        // A fresh status-100 entity resets any level-up flag left over from a previous round.
        if (entity?.status == 100) {
            AppStateCache.setReadingChallengeLevelUp(false)
            if (!challengeTriggered) {
                EzBean.DIV_24H_CHALLENGE_V2.trigger()
                challengeTriggered = true
            }
        }
    }

    fun clearEntity() {
        // Leaves lastSyncTime as it was; the next setCurrentEntity overwrites it.
        currentEntity = null
    }

    fun getRemainingSeconds(entity: WelfareReadingChallengeEntity): Long {
        // Before any sync the full duration is returned unchanged.
        if (lastSyncTime <= 0) return entity.duration.toLong()
        // Integer division drops partial seconds: with duration 3600 and a sync 125,500 ms ago,
        // elapsed is 125 and 3475 is returned; the result never goes below 0.
        val elapsed = (SystemClock.elapsedRealtime() - lastSyncTime) / 1000
        return (entity.duration - elapsed).coerceAtLeast(0L)
    }

    fun isExpired(entity: WelfareReadingChallengeEntity): Boolean = getRemainingSeconds(entity) <= 0

    fun needsTiming(entity: WelfareReadingChallengeEntity): Boolean = entity.status == 200 || entity.status == 300

    // ===== 网络操作 =====

    fun joinChallenge(modeId: Int, onResult: (Boolean) -> Unit) {
        // On success the returned entity becomes the current one, which also restamps the timer.
        subscribeEx(WelfareManager.mService.joinReadingChallenge(modeId)
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 3000))) {
            onSuccess {
                setCurrentEntity(it)
                onResult(true)
            }
            onError {
                onResult(false)
            }
        }
    }

    fun syncReadingChallenge(callback: (success: Boolean, showTip: Boolean) -> Unit) {
        subscribeEx(WelfareManager.mService.upReadingChallenge()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))) {
            onSuccess {
                // Error code 0 and the whole 20000..29999 range count as success; success reports
                // no tip and then requests a new task.
                when (it.errorCode) {
                    0, in 20000..29999 -> {
                        callback(true, false)
                        WelfareManager.createContinueReadingTask()
                    }
                    else -> {
                        // A server-side failure asks the caller to show a tip, while a transport
                        // error below does not.
                        callback(false, true)
                    }
                }
            }
            onError {
                callback(false, false)
            }
        }
    }

    fun doChallenge(callback: (success: Boolean, rewardNum: Int, finishedUser: Int, upgradeLevel: WelfareReadingChallengeUpgrade?) -> Unit) {
        subscribeEx(WelfareManager.mService.doReadingChallenge()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))) {
            onSuccess { data ->
                currentEntity?.levelList?.lastOrNull()?.let { currentLevel ->
                    currentLevel.isFinished = 1
                    currentLevel.finishedUser = data.finishedUser
                }
                WelfareManager.addCoins(data.rewardNum)
                // The callback runs before the refresh request, so the caller sees the local
                // update first.
                callback(true, data.rewardNum, data.finishedUser, data.upgradeLevel)
                WelfareManager.createContinueReadingTask()
            }
            onError {
                callback(false, 0, 0, null)
            }
        }
    }

    fun doUpChallenge(callback: (success: Boolean, rewardNum: Int) -> Unit) {
        // Uses the same endpoint as doChallenge but only credits coins; no level in the entity is
        // touched.
        subscribeEx(WelfareManager.mService.doReadingChallenge()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))) {
            onSuccess { data ->
                WelfareManager.addCoins(data.rewardNum)
                callback(true, data.rewardNum)
                WelfareManager.createContinueReadingTask()
            }
            onError { callback(false, 0) }
        }
    }

    // ===== 阅读进度上报 =====

    fun onReadingProgress(isListen: Boolean, callback: ((success: Boolean, completed: Boolean) -> Unit)? = null) {
        // Progress counts only while the entity is valid and in status 200; otherwise the callback
        // is never invoked.
        val entity = getValidEntity() ?: return
        if (entity.status != 200) {
            return
        }

        val upgradeLevel = entity.upgradeLevel
        // An upgrade level, when present, takes over from the normal level list.
        if (upgradeLevel != null) {
            // A level already at zero reports completed without success and changes nothing.
            if (upgradeLevel.remainChaps <= 0) {
                callback?.invoke(false, true)
                return
            }
            upgradeLevel.remainChaps = (upgradeLevel.remainChaps - 1).coerceAtLeast(0)
            // Unlocked count is derived from the upgrade target: afterChaps 10 with remainChaps
            // going from 3 to 2 gives unlockedCount 8.
            entity.unlockedCount = upgradeLevel.afterChaps - upgradeLevel.remainChaps

            if (upgradeLevel.remainChaps > 0) {
                callback?.invoke(true, false)
            } else {
                // Cancelling any pending refresh before posting a new one means completions close
                // together end in a single refresh 500 ms later.
                ThreadUtils.removeCallbacks(refreshRunnable)
                callback?.invoke(true, true)
                // Only the listen source raises the level-up flag that isUpgradeReady reads.
                if (isListen) AppStateCache.setReadingChallengeLevelUp(true)
                ThreadUtils.postDelayed(refreshRunnable, 500)
            }
            return
        }

        // With no current level nothing happens at all, and no event is reported.
        val currentLevel = entity.getCurrentLevel()
        if (currentLevel != null) {
            if (currentLevel.isFinished == 1) {
                callback?.invoke(false, true)
                return
            }
            // The normal path counts up instead: with chapterNum 5, going from 4 to 5 unlocked
            // completes the level.
            entity.unlockedCount = entity.unlockedCount + 1

            if (entity.unlockedCount < currentLevel.chapterNum) {
                callback?.invoke(true, false)
            } else {
                ThreadUtils.removeCallbacks(refreshRunnable)
                currentLevel.isFinished = 1
                callback?.invoke(true, true)
                if (isListen) AppStateCache.setReadingChallengeLevelUp(true)
                ThreadUtils.postDelayed(refreshRunnable, 500)
            }

            // Reported on every counted chapter of the normal path, not only on completion; level
            // is the last finished level, or 0 if none.
            EventReporter.reportPath("24hours_challenge_unlock_success", mapOf(
                "source" to if (isListen) "listen" else "reader",
                "mode" to entity.modeId,
                "level" to (entity.levelList?.lastOrNull { it.isFinished == 1 }?.level ?: 0),
                "total_chapters" to entity.unlockedCount
            ))
        }
    }

    // ===== 共享工具方法 =====

    fun loadUserAvatar(onAction: (Bitmap?) -> Unit) {
        val head = UserInfoManager.getHeadImg()
        // A null or blank head URL goes straight to the default avatar without a network load.
        if (head.isNullOrBlank()) {
            onAction(drawableToBitmap(R.drawable.ic_mine_avatar_default))
        } else {
            // Loads through the application context, so the request is not tied to any screen's
            // lifecycle.
            GlideApp.with(AppCompat.getInstance().mainAppContext)
                .asBitmap()
                .load(head)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        onAction(drawableToBitmap(R.drawable.ic_mine_avatar_default))
                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        onAction(resource)
                    }
                })
        }
    }

    private fun drawableToBitmap(resId: Int): Bitmap? {
        val drawable = ResUtils.getDrawable(resId)
        // Returns null for any resource that does not decode to a BitmapDrawable, so list entries
        // and callback values can be null.
        return (drawable as? BitmapDrawable)?.bitmap
    }

    fun getAvatarBitmaps(count: Int): List<Bitmap?> {
        // The 13 IDs are shuffled on each call, so every call gets a different random order.
        val resIds = avatarResIds.shuffled()
        val result = ArrayList<Bitmap?>()
        // The count is capped at the number of IDs: 20 yields 13 bitmaps, and zero or a negative
        // count yields an empty list.
        for (i in 0 until count.coerceAtMost(resIds.size)) {
            result.add(drawableToBitmap(resIds[i]))
        }
        return result
    }

    fun createBackground(roundTop: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            // A four-stop gradient, laid out top to bottom by the orientation set below.
            setColors(intArrayOf(
                Color.parseColor("#FEA15D"), Color.parseColor("#FFE794"),
                Color.parseColor("#FDE3A0"), Color.parseColor("#FEF7F4")
            ))
            if (roundTop) {
                val radius = DimenUtils.dpToPx(16).toFloat()
                // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the two top corners are rounded.
                cornerRadii = floatArrayOf(
                    radius, radius,
                    radius, radius,
                    0f, 0f, 0f, 0f
                )
            }
            orientation = GradientDrawable.Orientation.TOP_BOTTOM
            shape = GradientDrawable.RECTANGLE
        }
    }

    fun showTipsDialog(fm: androidx.fragment.app.FragmentActivity, onDismiss: (() -> Unit)? = null) {
        val title = ResUtils.getString2(R.string.joy_welfare_066)
        val list = ArrayList<String>().apply {
            add(ResUtils.getString2(R.string.joy_welfare_158))
            add(ResUtils.getString2(R.string.joy_welfare_159))
            add(ResUtils.getString2(R.string.joy_welfare_160))
            add(ResUtils.getString2(R.string.joy_welfare_161))
            add(ResUtils.getString2(R.string.joy_welfare_162))
            add(ResUtils.getString2(R.string.joy_welfare_219))
            add(ResUtils.getString2(R.string.joy_welfare_163))
            add(ResUtils.getString2(R.string.joy_welfare_164))
        }
        // If show returns null, no dismiss callback is attached and onDismiss is never called; the
        // dismiss result itself is ignored.
        WelfareTipsDialog.show(fm.supportFragmentManager, title, list)?.apply {
            setDismissCallback(object : BaseDialogFragment.DismissCallback {
                override fun onDismissResult(result: Boolean) {
                    onDismiss?.invoke()
                }
            })
        }
    }

    // ===== 倒计时辅助 =====

    fun startCountDown(owner: LifecycleOwner, totalSeconds: Long, onTick: (String) -> Unit, onFinished: () -> Unit): Job {
        // The returned Job runs in a FlowScope built from owner and ON_DESTROY, and can also be
        // cancelled by the caller.
        val scope = FlowScope(owner, Lifecycle.Event.ON_DESTROY)
        return flow {
            var i = totalSeconds
            // Emits totalSeconds down to 0 inclusive, each followed by a one-second delay: 3 gives
            // the ticks 3, 2, 1, 0 and completes about four seconds later.
            while (i >= 0) {
                emit(i)
                i--
                delay(1000)
            }
        }.flowOn(Dispatchers.Default).onCompletion { cause ->
            if (cause !is CancellationException) {
                currentEntity = null
                WelfareManager.createContinueReadingTask()
                onFinished()
            }
        }.onEach { v ->
            onTick.invoke(DateTimeUtils.formatClock(v.coerceAtLeast(0)))
        }.flowOn(Dispatchers.Main).launchIn(scope)
    }

    // 头像资源 ID 列表
    private val avatarResIds = listOf(
        R.drawable.joylit_avatar_0, R.drawable.joylit_avatar_1, R.drawable.joylit_avatar_2, R.drawable.joylit_avatar_3,
        R.drawable.joylit_avatar_4, R.drawable.joylit_avatar_5, R.drawable.joylit_avatar_6, R.drawable.joylit_avatar_7,
        R.drawable.joylit_avatar_8, R.drawable.joylit_avatar_9, R.drawable.joylit_avatar_10, R.drawable.joylit_avatar_11,
        R.drawable.joylit_avatar_12
    )
}
