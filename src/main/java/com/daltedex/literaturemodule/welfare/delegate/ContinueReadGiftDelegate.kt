package com.daltedex.literaturemodule.welfare.delegate

import android.content.Context
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.ContinueReadGiftReadInfo
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTask
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTaskReward
import com.daltedex.literaturemodule.welfare.bean.WelfareSeriesBookAct
import app.util.json.JsonUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ContinueReadGiftDelegate {

    /** The queue's check: the series-book gift popup may show (same as [shouldShowGiftEntry]). */
    fun canShow(): Boolean = shouldShowGiftEntry()
    
    /**
     * Day key compared with readInfo.todayDate. Locale.ROOT keeps the digits ASCII whatever the
     * device locale is.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    
    var currentAct: WelfareSeriesBookAct? = null
        set(value) {
            field = value
            // The callback reads currentAct when it runs, not the value just assigned, so if the
            // act is replaced first, the newer act gets the name. A missing book title becomes an
            // empty string.
            BookRepository.getInstance().getCampBookAsync {
                currentAct?.steps?.forEach { step ->
                    step.taskList?.forEach { task ->
                        task.campBookName = it?.bookTitle ?: ""
                    }
                }
            }
        }
    
    fun hasAct() = currentAct != null
    
    fun getRewardNum(): Int {
        // Gives -1 when there is no act or today's task is already finished. Otherwise it gives
        // the act's total reward.
        currentAct?.let { act ->
            act.getTodayTask()?.let { task ->
                if (task.isFinished == 1) return -1
            }
            return act.totalRewardNum
        }
        return -1
    }
    
    private var readInfo: ContinueReadGiftReadInfo
    
    fun shouldShowGiftEntry(): Boolean {
        // The day is refreshed before the dialog-shown flag is read, so yesterday's flag does not
        // hide the entry today.
        AppStateCache.refreshDayIfNew()
        return hasAct() && (currentAct?.day ?: 0) > 0 && !AppStateCache.isSeriesBookContinueReadGiftDlgShow()
    }
    
    /** The dialog queue shows the gift once a day while the act runs. */
    fun canShow(): Boolean = shouldShowGiftEntry()

    /** The reader's hint for the book: (task hint, reward). */
    fun getGift(bookId: Long): Pair<String, Int>? = getCurrentTaskHint(bookId)

    init {
        val jsonReadInfo = PreferenceStore.getString("KEY_CONTINUE_READ_GIFT_READ_INFO")
        // A blank or unparsable stored value, or a null parse result, falls back to empty read
        // info.
        readInfo = try {
            if (jsonReadInfo.isBlank()) ContinueReadGiftReadInfo() else (JsonUtils.fromJson(
                jsonReadInfo,
                ContinueReadGiftReadInfo::class.java
            ) ?: ContinueReadGiftReadInfo())
        } catch (e: Exception) {
            ContinueReadGiftReadInfo()
        }
    }
    
    fun loadSeriesBookAct(onAction: ((Boolean) -> Unit)?) {
        WelfareManager.mService
            .seriesBookActStart()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1_000))
            .subscribeEx {
                onSuccess {
                    currentAct = it
                    WelfareManager.refreshSubscribe()
                    WelfareManager.fetchWelfareCenter()
                    onAction?.invoke(true)
                }
                onError {
                    onAction?.invoke(false)
                }
            }
    }
    
    fun finishTask(task: ContinueReadTask, context: Context, onAction: ((ContinueReadTaskReward?) -> Unit)?) {
        WelfareManager.mService
            .seriesBookActFinish(task.type)
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1_000))
            .subscribeEx {
                onSuccess {
                    task.isFinished = 1
                    // The task is marked finished locally first, so a step whose tasks are now all
                    // finished is marked too. A step with no task list counts as finished.
                    currentAct?.steps?.forEach { step ->
                        val finished = step.taskList?.all { it.isFinished == 1 } ?: true
                        if (step.isFinished == 0 && finished) {
                            step.isFinished = 1
                        }
                    }
                    WelfareManager.refreshSubscribe()
                    EventReporter.reportPath(
                        "virtual_continue_reading_gift_success",
                        mutableMapOf(
                            "day" to (currentAct?.dayUsage ?: ""),
                            "day_num" to (currentAct?.finishStepCount ?: 0),
                            "task" to if (task.type == "bid") 1 else 2,
                            "extra" to if (it.totalFinishedReward > 0) 1 else 0
                        )
                    )
                    ToastUtils.showContinueReadRewardToast(context, task, it)
                    WelfareManager.fetchWelfareCenter()
                    onAction?.invoke(it)
                }
                onError {
                    onAction?.invoke(null)
                }
            }
    }
    
    fun reportEntranceShow(position: String, bookId: Long = 0, chapterId: Int = 0) {
        reportEntrance(position, false, bookId, chapterId)
    }
    
    fun reportEntranceClick(position: String, bookId: Long = 0, chapterId: Int = 0) {
        reportEntrance(position, true, bookId, chapterId)
    }
    
    private fun reportEntrance(position: String, isClick: Boolean, bookId: Long, chapterId: Int) {
        val act = currentAct ?: return
        val finish = act.getTodayTask()?.isFinished == 1
        val params = mutableMapOf<String, Any>().also {
            it["position"] = position
            it["bookid"] = bookId
            it["chapterid"] = chapterId
            it["day"] = act.dayUsage
            it["day_num"] = act.finishStepCount
            it["status"] = if (finish) 1 else 0
            // The ad-book flag is only sent from the reader. With no campaign book id it is 0.
            if (position == "read") {
                val adBookId = CampaignConfig.getBookIdOutsideSpecialRange()
                val isAd = adBookId != null && bookId == adBookId
                it["is_advertisebook"] = if (isAd) 1 else 0
            }
        }
        EventReporter.reportPath(if (isClick) "virtual_continue_reading_gift_entrance_click" else "virtual_continue_reading_gift_entrance_show", params)
    }
    
    /**
     * 添加累计阅读时长和今日书籍阅读时长
     */
    fun addReadTime(bookId: Long, time: Int) {
        // Without an act nothing is counted or stored.
        if (!hasAct()) {
            return
        }
        resetIfNewDay()
        readInfo.todayReadTime += time
        // A book with no entry yet starts from 0.
        val totalTodayBookReadTime = (readInfo.todayBookReadTime[bookId] ?: 0L) + time
        readInfo.todayBookReadTime[bookId] = totalTodayBookReadTime
        Logger.logDebug("zzz", "continue read time $bookId: $totalTodayBookReadTime")
        saveReadInfo()
    }
    
    fun addUnlockTimes(bookId: Long) {
        if (!hasAct()) {
            return
        }
        resetIfNewDay()
        ++readInfo.todayUnlockTimes
        val totalUnlockTimes = (readInfo.todayBookUnlockTimes[bookId] ?: 0) + 1
        readInfo.todayBookUnlockTimes[bookId] = totalUnlockTimes
        Logger.logDebug("zzz", "continue read unlock times $bookId: $totalUnlockTimes")
        saveReadInfo()
    }
    
    /**
     * 当前正在执行的任务
     * Pair.first 任务要求文案
     * Pair.second 任务货币奖励
     */
    fun getCurrentTaskHint(bookId: Long): Pair<String, Int>? {
        // A missing or empty task list gives null. The campaign book only gets its "bid" task.
        // Other books get "not_bid", or "reading" when that one is finished or absent. A finished
        // choice also gives null.
        currentAct?.getTodayTask()?.taskList?.takeIf { it.isNotEmpty() }?.let { tasks ->
            val task = if (bookId == CampaignConfig.getBookIdOutsideSpecialRange()) {
                tasks.firstOrNull { it.type == "bid" }?.takeIf { it.isFinished == 0 }
            } else {
                var outsideTask = tasks.firstOrNull { it.type == "not_bid" }?.takeIf { it.isFinished == 0 }
                if (outsideTask == null) {
                    outsideTask = tasks.firstOrNull { it.type == "reading" }?.takeIf { it.isFinished == 0 }
                }
                outsideTask
            } ?: return null
            
            return Pair(if (task.type ==  "reading") {
                // Seconds become whole minutes by integer division, e.g. 600 gives 10 and 90 gives
                // 1.
                ResUtils.formatString(R.string.joy_welfare_257, task.readTimeLimit / 60)
            } else {
                ResUtils.formatString(R.string.joy_welfare_256, task.chapterLimit)
            }, task.rewardNum)
        }
        return null
    }
    
    fun findReadyTask(bookId: Long): ContinueReadTask? {
        resetIfNewDay()
        
        // Tasks are checked in list order and the first unfinished task whose threshold is met is
        // returned, so at most one task is reported per call.
        currentAct?.getTodayTask()?.taskList?.forEach { task ->
            if (task.isFinished == 0) {
                when (task.type) {
                    "bid" -> {
                        // Only the campaign book can satisfy a "bid" task. It is judged by
                        // chapters read (second), while "reading" tasks are judged by time
                        // (first).
                        if (bookId == CampaignConfig.getBookIdOutsideSpecialRange() && readInfo.getTodayCampBookReadInfo().second >= task.chapterLimit) {
                            return task
                        }
                    }
                    "not_bid" -> {
                        if (bookId != CampaignConfig.getBookIdOutsideSpecialRange() && readInfo.getTodayNotCampBookReadInfo().second >= task.chapterLimit) {
                            return task
                        }
                    }
                    "reading" -> {
                        if (bookId != CampaignConfig.getBookIdOutsideSpecialRange() && readInfo.getTodayNotCampBookReadInfo().first >= task.readTimeLimit) {
                            return task
                        }
                    }
                    else -> { }
                }
            }
        }
        return null
    }
    
    private fun resetIfNewDay() {
        val today = dateFormat.format(Date())
        // Runs when the calendar day differs from the stored one. Only the fields below are
        // cleared, and the new date is saved at once.
        if (today != readInfo.todayDate) {
            readInfo.todayReadTime = 0L
            readInfo.todayUnlockTimes = 0
            readInfo.todayBookReadTime.clear()
            readInfo.todayDate = today
            saveReadInfo()
        }
    }
    
    private fun saveReadInfo() {
        val jsonReadInfo = JsonUtils.toJson(readInfo)
        // When serialization gives null, the previously stored value is kept.
        if (jsonReadInfo != null) {
            PreferenceStore.putString("KEY_CONTINUE_READ_GIFT_READ_INFO", jsonReadInfo)
        }
    }
    
    fun resetReadInfo() {
        readInfo = ContinueReadGiftReadInfo()
        saveReadInfo()
    }
    
}
