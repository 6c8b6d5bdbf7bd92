/*
 * Derives the welfare page's sign-in guidance, pending task types and reward amounts from data
 * that WelfareManager holds, and decides the in-reader sign unlocks. Nothing is cached here: each
 * getter reads WelfareManager afresh, so results follow its sign module, tasks and book list at
 * call time. signTaskType and getPendingTaskType each return the first match in a fixed priority.
 * getRewardByType turns getPendingTaskType's numbers into amounts. checkBookUnlock counts chapters
 * unlocked before sign-in in AppStateCache, and refreshDayIfNew is called before each unlock
 * check.
 */
package com.daltedex.literaturemodule.welfare.delegate

import android.content.Context
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareReaderSign
import com.daltedex.literaturemodule.welfare.bean.WelfareSignV2Info

/**
 * 福利奖励相关的派生计算与辅助逻辑。
 */
object WelfareRewardDelegate {
    /** Callers reach the object as `instance` too. */
    val instance: WelfareRewardDelegate get() = this

    // ── 签到任务统计 ──────────────────────────────────────────────────────

    /**
     * 签到引导对应的任务类型：0 = 无，1 = 新书任务，2 = 继续阅读任务，3 = 组 3 半额签到任务。
     */
    val signTaskType: Int
        get() = when {
            // Group 3 pending is checked before the task checks, so it wins even when tasks are
            // unfinished.
            !shouldShowSignGuide() -> 0
            isGroup3SignPending -> 3
            hasUnfinishedTask() -> 1
            hasUnfinishedBookTask() -> 2
            else -> 0
        }

    /**
     * 新书任务是否有未完成项
     */
    fun hasUnfinishedTask(): Boolean {
        val detail = WelfareManager.getNewBookTask()?.tasks?.firstOrNull() ?: return false
        val available = WelfareManager.books?.size ?: 0
        // The target is 1 when at least one book exists and 2 otherwise, capped by limitNum. For
        // example, limitNum 3 with no books gives needed 2, and finishedNum 1 returns true.
        val minBooks = if (available > 0) 1 else 2
        val needed = detail.limitNum.coerceAtMost(minBooks)
        return detail.finishedNum < needed
    }

    /**
     * 继续阅读任务是否有未完成项
     */
    fun hasUnfinishedBookTask(): Boolean {
        val detail = WelfareManager.getContinueReadingTask()?.tasks?.firstOrNull() ?: return false
        val bookCount = WelfareManager.books?.size ?: 0
        // With no books the continue-reading task can't be done, so it never counts as unfinished.
        if (bookCount == 0) return false
        // For example, limitNum 5 with 2 books gives needed 2.
        val needed = detail.limitNum.coerceAtMost(bookCount)
        return detail.finishedNum < needed
    }

    // ── 阅读内签到 V2 ─────────────────────────────────────────────────────

    /**
     * 获取阅读内签到 V2 数据
     */
    private fun getReaderSignV2(): WelfareReaderSign? {
        return WelfareManager.getSignModule()?.signExtra?.readerSignV2
    }

    /**
     * 判断阅读内签到 V2 是否已解锁
     */
    private fun isReaderSignV2Unlocked(): Boolean {
        AppStateCache.refreshDayIfNew()
        val readerSignV2 = getReaderSignV2() ?: return false
        // Status 1 compares the stored counter with chapterUnlockNumsN, and status 2 compares it
        // with chapterUnlockNumsM. Any other status never unlocks.
        return when (readerSignV2.status) {
            1 -> AppStateCache.getReaderUnlockChapterNumBeforeSign() >= readerSignV2.chapterUnlockNumsN
            2 -> AppStateCache.getReaderUnlockChapterNumBeforeSign() >= readerSignV2.chapterUnlockNumsM
            else -> false
        }
    }

    // ── 签到 V2 ──────────────────────────────────────────────────────────

    /**
     * 获取签到 V2 数据（从当前 signModule 中）
     */
    fun getSignV2Info(): WelfareSignV2Info? = WelfareManager.getSignModule()?.signV2Info

    /**
     * 是否应显示签到引导：
     * 1. 今日已签到
     * 2. 组 2 今日半额未完成，或组 3 今日半额奖励状态为 0
     * 3. 存在至少一个未完成的任务
     */
    fun shouldShowSignGuide(): Boolean {
        if (!hasSignedInToday()) return false
        val needsGroup2HalfSign = needsGroup2HalfSign()
        // The guide needs either an unfinished group 2 half sign or a pending group 3 reward.
        if (!needsGroup2HalfSign && !isGroup3SignPending) return false
        return hasAnyPendingTask()
    }

    /** 签到实验组，缺省为 "0" */
    fun getExpGroup(): String = getSignV2Info()?.expGroup ?: "0"

    private fun needsGroup2HalfSign(): Boolean {
        val info = getSignV2Info() ?: return false
        // A missing sign info gives false, even though getExpGroup would fall back to "0".
        return getExpGroup() == "2" && !info.group2TodayHalfFinished
    }

    /** 组 3 今日半额奖励状态是否为 0 */
    val isGroup3SignPending: Boolean
        get() {
            val expGroup = getExpGroup()
            // Non-group-3 users return false without the status being read.
            if (expGroup != "3") return false
            val info = getSignV2Info() ?: return false
            return info.group3TodayHalfRewardStatus == 0
        }

    /** 组 3 今日半额奖励是否已领取（状态为 1） */
    fun isGroup3HalfRewardClaimed(): Boolean =
        getExpGroup() == "3" && getSignV2Info()?.group3TodayHalfRewardStatus == 1

    /** 是否存在待完成的任务 */
    private fun hasAnyPendingTask(): Boolean =
        hasUnfinishedTask() || hasUnfinishedBookTask() || isGroup3SignPending

    /**
     * Without sign info the group is "0", so this is false.
     */
    val isInSignExpGroup: Boolean
        get() = getExpGroup() == "2" || getExpGroup() == "3"

    /**
     * 按优先级返回第一个待完成的任务类型，无则返回 0。
     */
    fun getPendingTaskType(): Int = when {
        // Here 3 and 4 mean the audio and browse rewards, the same numbers getRewardByType uses.
        // This differs from signTaskType, where 3 means the group 3 sign.
        hasUnfinishedTask() -> 1
        hasUnfinishedBookTask() -> 2
        isBookRewardAvailable -> 3
        isTimeRewardAvailable -> 4
        else -> 0
    }

    // ── 书籍 / 详情奖励 ──────────────────────────────────────────────────

    val taskRewardNum: Int
        get() {
            val detail = WelfareManager.getNewBookTask()?.tasks?.firstOrNull() ?: return 0
            val available = WelfareManager.books?.size ?: 0
            val minBooks = if (available > 0) 1 else 2
            // This mirrors hasUnfinishedTask's target. For example, rewardNum 50, limitNum 3 and
            // no books give 50 × 2 = 100.
            return detail.rewardNum * detail.limitNum.coerceAtMost(minBooks)
        }

    val readTaskRewardNum: Int
        get() {
            val detail = WelfareManager.getContinueReadingTask()?.tasks?.firstOrNull() ?: return 0
            val bookCount = WelfareManager.books?.size ?: 0
            if (bookCount == 0) return 0
            val needed = detail.limitNum.coerceAtMost(bookCount)
            // For example, rewardNum 20, limitNum 5 and 2 books give 40.
            return detail.rewardNum * needed
        }

    /**
     * The amount is 0 whenever audio is disabled, even if the detail exists.
     */
    val bookRewardNum: Int
        get() = WelfareManager.getTtsAudioDetail()
            ?.takeIf { EzUtil.isAudioEnabled() }
            ?.rewardNum ?: 0

    val detailRewardNum: Int
        get() = WelfareManager.getBrowseYmlDetail()?.rewardNum ?: 0

    /**
     * Available only while audio is enabled and the reward is not yet acquired; a missing detail
     * gives false.
     */
    val isBookRewardAvailable: Boolean
        get() = WelfareManager.getTtsAudioDetail()
            ?.takeIf { EzUtil.isAudioEnabled() }
            ?.let { !it.isAcquired } ?: false

    val isTimeRewardAvailable: Boolean
        get() = WelfareManager.getBrowseYmlDetail()?.let { !it.isAcquired } ?: false

    /**
     * 根据奖励类型返回奖励数额
     */
    fun getRewardByType(type: Int): Int = when (type) {
        1 -> taskRewardNum
        2 -> readTaskRewardNum
        3 -> bookRewardNum
        4 -> detailRewardNum
        else -> 0
    }

    // ── 阅读内签到 ────────────────────────────────────────────────────────

    private val readerSign: WelfareReaderSign?
        get() = WelfareManager.getSignModule()?.readerSign

    fun checkBookUnlock(bookId: Long, unlockedNum: Int): Boolean {
        // There are no unlocks after today's sign-in or while the reader check-in is shown.
        if (hasSignedInToday()) return false
        if (AppStateCache.isReaderCheckInShow()) return false
        val readerSign = this.readerSign
        val readerSignV2 = this.getReaderSignV2()
        // V1 takes precedence when the book is in its list. Otherwise V2, when present, applies to
        // any book.
        if (readerSign != null && readerSign.bookIds?.contains(bookId) == true) {
            // V1：书籍在阅读内签到书单中
            if (!EzUtil.readerSignEnable) return false
            // The counter grows only while still locked, then the check runs again, so the call
            // that reaches the threshold returns true. For example, status 2 with M 3 and counter
            // 2 becomes 3 and returns true.
            if (!isReaderSignUnlocked(unlockedNum)) {
                AppStateCache.setReaderUnlockChapterNumBeforeSign(AppStateCache.getReaderUnlockChapterNumBeforeSign() + 1)
            }
            return isReaderSignUnlocked(unlockedNum)
        }
        if (readerSignV2 != null) {
            // Same step as V1: count one more chapter while locked, then check again.
            if (!isReaderSignV2Unlocked()) {
                AppStateCache.setReaderUnlockChapterNumBeforeSign(AppStateCache.getReaderUnlockChapterNumBeforeSign() + 1)
            }
            return isReaderSignV2Unlocked()
        }
        return false
    }

    fun isBookInReaderSign(bookId: Long): Boolean {
        if (hasSignedInToday()) return false
        if (!EzUtil.readerEndSignEnable) return false
        val readerSign = this.readerSign
        // Needs a positive status and the book listed in bookIds; a null list gives false.
        return readerSign != null && readerSign.status > 0 && readerSign.bookIds?.contains(bookId) == true
    }

    fun isPositionInSignExp(position: String): Boolean {
        // Only the "read" and "end" positions qualify. They also need V1 in the experiment or V2
        // data present.
        return (position == "read" ||
            position == "end") &&
            (readerSign?.inExp == 1 || getReaderSignV2() != null)
    }

    private fun isReaderSignUnlocked(unlockedNum: Int): Boolean {
        AppStateCache.refreshDayIfNew()
        val readerSign = readerSign ?: return false
        return when (readerSign.status) {
            // Status 1 uses the caller's unlockedNum, not the stored counter that status 2 uses.
            1 -> unlockedNum >= readerSign.chapterUnlockNumsN
            2 -> AppStateCache.getReaderUnlockChapterNumBeforeSign() >= readerSign.chapterUnlockNumsM
            else -> false
        }
    }

    // ── 签到状态 ──────────────────────────────────────────────────────────

    fun hasSignedInToday(): Boolean {
        // True only when hasSignIn is exactly 1. A missing today record gives false.
        return WelfareManager.getTodaySignIn()?.hasSignIn == 1
    }

    // ── 继续阅读 ─────────────────────────────────────────────────────────

    /**
     * 继续最近阅读的书，同时在埋点中携带书籍 ID 和上次阅读章节 ID。
     */
    fun continueReading(context: Context) {
        // With no books nothing happens and no event is reported.
        val book = WelfareManager.books?.firstOrNull() ?: return

        EventReporter.reportPath("rewards_continue_read_click", mapOf(
            "bookid" to book.bookId,
            "read_chapter" to book.readChapterId
        ))
        WelfareManager.recordReadingStart(book.bookId)
        // The route is set on the book's ntuModel before recording, so both the reading record and
        // the reader launch carry the reader route.
        book.ntuModel.route = NtuRoute.READER.value
        ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
        ActivityLauncher.startReader(context, BookReadEntrance(bookId = book.bookId, ntuModel = book.ntuModel))
    }
}
