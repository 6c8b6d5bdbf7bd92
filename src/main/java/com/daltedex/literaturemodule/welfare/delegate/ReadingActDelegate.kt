package com.daltedex.literaturemodule.welfare.delegate

import com.daltedex.literaturemodule.welfare.adapter.ReadingActV2SurpriseBean
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingActGiftEntity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingActEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity

object ReadingActDelegate {

    /** The queue's names for the reading-gift and expansion-card popups. */
    fun canShowExpansionCard(): Boolean = canShowExpansionEntrance()

    fun hasExpansionCard(): Boolean = isExpansion()

    fun canShowReadingGift(): Boolean = canShowEntrance()

    @Volatile
    private var fetching = false

    @Volatile
    private var submitting = false

    private var actType: String? = null

    private var userChanged = false

    private var cachedUserId: String? = null

    fun isExpansion(): Boolean = actType == "EXPANSION"

    fun isV4(): Boolean = actType == "V4"

    private var taskEntity: WelfareTaskEntity? = null

    fun loadTaskEntity(c: WelfareTaskEntity?) {
        // Stores today's date and clears the change flag, so later checks compare against this
        // load.
        cachedUserId = DateTimeUtils.getTodayDate()
        userChanged = false
        taskEntity = c
        // Order matters: the expansion task type wins over a "v4" act, and any other non-null
        // reading act is "V1".
        actType = when {
            c?.taskType == "expansion_card_reading_activity" -> "EXPANSION"
            c?.readingAct?.actVersion == "v4" -> "V4"
            c?.readingAct != null -> "V1"
            else -> null
        }
    }

    /**
     * Returns true once DateTimeUtils.getTodayDate() differs from the value stored at the last
     * load. The flag then stays set until loadTaskEntity runs again. Only the first detection
     * triggers a refresh: the reading act if one is in progress, otherwise the welfare center.
     */
    private fun checkUserChanged(): Boolean {
        val cached = cachedUserId
        // Before the first load there is nothing to compare against, so no change is reported.
        if (cached.isNullOrEmpty()) return false
        if (userChanged) return true
        val current = DateTimeUtils.getTodayDate()
        if (current != cachedUserId) {
            userChanged = true
            if (isInProgress()) {
                fetchReadingAct()
            } else {
                WelfareManager.fetchWelfareCenter()
            }
        }
        return userChanged
    }

    fun clear() {
        taskEntity = null
        actType = null
    }

    fun getReadingAct(): WelfareReadingActEntity? = taskEntity?.readingAct

    fun getTasks(): List<WelfareDetailEntity>? = taskEntity?.tasks

    /**
     * 100 is waiting and 101 is in progress, matching isWaiting and isInProgress.
     */
    fun WelfareReadingActEntity.isReady(): Boolean =
        status == 100 || status == 101

    fun isWaiting(): Boolean = getReadingAct()?.status == 100

    fun isInProgress(): Boolean = getReadingAct()?.status == 101

    fun isActive(): Boolean = isWaiting() || isInProgress()

    /**
     * Advances the V4 count locally so progress moves between fetches.
     */
    fun incrementUnlockedChaps() {
        if (isV4()) {
            val entity = getReadingAct()
            if (entity != null && entity.status == 101) {
                entity.unlockedChaps += 1
            }
        }
    }

    fun getCurrentTask(): WelfareDetailEntity? {
        if (checkUserChanged()) return null
        // V4 tasks measure progress in unlocked chapters; other kinds use today's read time.
        // extraBookInterval is compared against whichever applies.
        val rt = if (isV4()) getChapterProgress().toLong() else getReadTime()
        // Picks the first unacquired task whose threshold is not yet reached. Thresholds of zero
        // or less never count. Returns null once every threshold is met.
        return getTasks()?.firstOrNull {
            !it.isAcquired && it.extraBookInterval > 0 && rt < it.extraBookInterval
        }
    }

    /**
     * Returns null when no act is in progress or the date changed; returns an empty list when
     * there are no tasks.
     */
    fun getAvailableTasks(): List<WelfareDetailEntity>? {
        if (!isInProgress()) return null
        if (checkUserChanged()) return null
        val rt = if (isV4()) getChapterProgress().toLong() else getReadTime()
        return getTasks()?.filter {
            !it.isAcquired && it.extraBookInterval > 0 && rt >= it.extraBookInterval
        } ?: ArrayList()
    }

    fun getReadTime(): Long = ReadTimeTracker.getTodayReadTime()

    /**
     * Takes the larger of the locally tracked and server counts. For example, tracked 3 and server
     * 5 gives 5. The server count is used only for a V4 act in progress.
     */
    fun getChapterProgress(): Int {
        val tracked = ReadTimeTracker.getTodayUnlockTimes()
        val entity = if (isV4()) getReadingAct() else null
        val server = if (entity?.status == 101) entity.unlockedChaps else 0
        return tracked.coerceAtLeast(server)
    }

    fun getLeftTimeInfo(): Pair<Boolean, String>? {
        if (!isActive()) return null
        val task = getCurrentTask() ?: return null
        val rt = getReadTime()
        val cp = getChapterProgress()
        val leftTime = if (isV4()) {
            task.getLeftUnlock(cp)
        } else {
            task.getLeftTime(rt)
        }
        // The first value tells whether any reading time is logged today.
        return Pair(rt > 0, leftTime)
    }

    fun fetchReadingAct(continuation: Any? = null, onAction: ((Boolean) -> Unit)? = null) {
        // Overlapping calls are dropped. The flag is cleared in both callbacks so that a later
        // call can fetch again.
        if (fetching) return
        fetching = true
        WelfareManager.mService.getWelfareTask()
            .compose(LifecycleTransformers.bindUntilDestroy(continuation))
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 3000))
            .subscribeEx {
                onSuccess { data ->
                    loadTaskEntity(data)
                    WelfareManager.refreshHeyBeauty()
                    onAction?.invoke(getReadingAct() != null && !getTasks().isNullOrEmpty())
                    fetching = false
                }
                onError {
                    // On failure the previously loaded entity is kept, so the result reflects
                    // whether that act is still in progress with tasks.
                    onAction?.invoke(isInProgress()
                            && getReadingAct() != null && !getTasks().isNullOrEmpty())
                    fetching = false
                }
            }
    }

    fun doReadingAct(
        taskIds: List<String>, bookId: Long? = null, chapterId: Int? = null,
        onAction: (Boolean, Int) -> Unit
    ) {
        // Overlapping submissions are dropped until the current one finishes.
        if (submitting) return
        submitting = true
        WelfareManager.mService.doReadingTasks(taskIds)
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx {
                // Each submitted id found in the local task list is reported, then marked finished
                // with a Unix time in seconds. Ids not in the list are skipped. The fetch below
                // then replaces these local updates with server state.
                onSuccess { data ->
                    taskIds.forEach { taskId ->
                        getTasks()?.find { it.taskId == taskId }?.let { task ->
                            reportTaskSuccess(getTasks()?.indexOfFirst { it.taskId == taskId } ?: -1,
                                task.extraBookInterval, bookId, chapterId)
                            task.finishedNum++
                            task.lastFinishedTime = (System.currentTimeMillis() / 1000).toInt()
                        }
                    }
                    WelfareManager.addCoins(data.rewardNum)
                    onAction.invoke(true, data.rewardNum)
                    fetchReadingAct()
                    submitting = false
                }
                onError {
                    onAction.invoke(false, 0)
                    submitting = false
                }
            }
    }

    private fun reportTaskSuccess(task: Int, time: Int, bookId: Long?, chapterId: Int?) {
        val statisticTypeParams = LinkedHashMap<String, Any>()
        statisticTypeParams["task"] = task
        statisticTypeParams["time"] = time
        bookId?.let { statisticTypeParams["bookid"] = it }
        chapterId?.let { statisticTypeParams["chapterid"] = it }
        val act = getReadingAct()
        statisticTypeParams["period"] = act?.actIndex ?: 1
        // The start timestamp is in seconds. The daysFromNow result is shifted by one; the value
        // is 0 when there is no start time.
        statisticTypeParams["day"] = if ((act?.startTimestamp ?: 0L) > 0L) {
            DateTimeUtils.daysFromNow(act?.startTimestamp!! * 1000) + 1
        } else {
            0
        }
        if (isExpansion()) {
            statisticTypeParams["coins_total"] = act?.totalCoins ?: 0
            EventReporter.reportPath("expansion_reading_gift_task_success", statisticTypeParams)
        } else {
            statisticTypeParams["kind"] = actType ?: ""
            EventReporter.reportPath("reading_gift_task_success", statisticTypeParams)
        }
    }

    fun reportEntranceShow(type: String, bookId: Long? = null, chapterId: Int? = null) {
        val statisticTypeParams = LinkedHashMap<String, Any>()
        statisticTypeParams["type"] = type
        bookId?.let { statisticTypeParams["bookid"] = it }
        chapterId?.let { statisticTypeParams["chapterid"] = it }
        // Maps 100 to 0 and 101 to 1; a missing act also reports 0.
        statisticTypeParams["status"] = (getReadingAct()?.status ?: 100) - 100
        if (isExpansion()) {
            if (isInProgress()) {
                statisticTypeParams["coins_total"] = getReadingAct()?.totalCoins ?: 0
            }
            EventReporter.reportPath("expansion_reading_gift_entrance_show", statisticTypeParams)
        } else {
            statisticTypeParams["kind"] = actType ?: ""
            EventReporter.reportPath("reading_gift_entrance_show", statisticTypeParams)
        }
    }

    fun reportEntranceClick(
        type: String, action: String, bookId: Long? = null, chapterId: Int? = null
    ) {
        val statisticTypeParams = LinkedHashMap<String, Any>()
        statisticTypeParams["type"] = type
        statisticTypeParams["action"] = action
        bookId?.let { statisticTypeParams["bookid"] = it }
        chapterId?.let { statisticTypeParams["chapterid"] = it }
        statisticTypeParams["status"] = (getReadingAct()?.status ?: 100) - 100
        if (isExpansion()) {
            if (isInProgress()) {
                statisticTypeParams["coins_total"] = getReadingAct()?.totalCoins ?: 0
            }
            EventReporter.reportPath("expansion_reading_gift_entrance_click", statisticTypeParams)
        } else {
            statisticTypeParams["kind"] = actType ?: ""
            EventReporter.reportPath("reading_gift_entrance_click", statisticTypeParams)
        }
    }

    fun shouldShowRandomGift(): Boolean {
        // The counter cycles through 7 positions and returns false at 3 and 5, so 5 of every 7
        // calls return true. Every call advances the counter, including the ones that return
        // false.
        val index = AppStateCache.getExpansionPopupShowTimes() % 7
        AppStateCache.setExpansionPopupShowTimes(AppStateCache.getExpansionPopupShowTimes() + 1)
        return index != 3 && index != 5
    }

    fun canShowEntrance(): Boolean {
        if (!isWaiting()) return false
        if (isExpansion()) return false
        // Refreshes the daily state before the popup flag is read.
        AppStateCache.refreshDayIfNew()
        return !AppStateCache.isReadingActPopupShow()
    }

    fun canShowExpansionEntrance(): Boolean {
        if (!isWaiting()) return false
        if (!isExpansion()) return false
        AppStateCache.refreshDayIfNew()
        return !AppStateCache.isReadingActPopupShow()
    }

    // --- Parameter builders ---

    fun buildEntranceParams(): MutableMap<String, Any> {
        val params = LinkedHashMap<String, Any>()
        params["kind"] = actType ?: ""
        val act = getReadingAct()
        params["period"] = act?.actIndex ?: 1
        val ts = act?.startTimestamp ?: 0L
        params["day"] = if (ts > 0) DateTimeUtils.daysFromNow(ts * 1000) + 1 else 0
        return params
    }

    fun buildStatusParams(): MutableMap<String, Any> {
        val act = getReadingAct()
        val params = LinkedHashMap<String, Any>()
        params["period"] = act?.actIndex ?: 1
        // Only an act in progress reports status 1; a waiting act reports 0 with no days.
        if (act?.status == 101) {
            params["status"] = 1
            val ts = act.startTimestamp
            params["days"] = if (ts > 0) DateTimeUtils.daysFromNow(ts * 1000) + 1 else 0
            params["coins_total"] = act.totalCoins
        } else {
            params["status"] = 0
            params["days"] = 0
        }
        return params
    }

    // --- The v2 page and the reader's gift entrance ---

    /** A gift claimed on the v2 page that the reader has not announced yet: (scene, coins). */
    private var pendingWelfareGift: Pair<String, Int>? = null

    fun load(continuation: Any?, onAction: (Boolean) -> Unit) = fetchReadingAct(continuation, onAction)

    fun getClaimableTasks(): List<WelfareDetailEntity>? = getAvailableTasks()

    /** The tasks the reader checks for completion. */
    fun getTaskList(): List<WelfareDetailEntity>? = getAvailableTasks()

    fun getReadTasks(): MutableList<WelfareDetailEntity>? = getTasks()?.toMutableList()

    fun getNextGiftDetail(): WelfareDetailEntity? = getCurrentTask()

    fun getGiftInfo(): WelfareReadingActEntity? = getReadingAct()

    /** The time left to the next task: (reading started, time text); null without a task. */
    fun getActTip(): Pair<Boolean, String>? = getLeftTimeInfo()

    fun isReadingActDisplay(): Boolean = getReadingAct() != null && isActive()

    fun isExpansionReadingActDisplay(): Boolean = isReadingActDisplay() && isExpansion()

    fun isReadingActV2Display(): Boolean = isReadingActDisplay() && getReadingAct()?.readingActV2 != null

    fun canShowReadingGift(): Boolean = canShowEntrance()

    fun canShowExpansionCard(): Boolean = canShowExpansionEntrance()

    /** The expansion-card act is the one that holds a card. */
    fun hasExpansionCard(): Boolean = isExpansion()

    /** "this" is this term's surprise gift, "last" last term's participation gift. */
    fun getGift(scene: String): WelfareReadingActGiftEntity? {
        val v2 = getReadingAct()?.readingActV2 ?: return null
        return if (scene == "this") v2.surpriseGift else v2.participationGift
    }

    /** One point per day of the surprise gift; the last point carries the reward. */
    fun getSurpriseList(): MutableList<ReadingActV2SurpriseBean> {
        val gift = getGift("this") ?: return mutableListOf()
        val completed = gift.status == 102
        return (1..gift.limitDays).map { day ->
            ReadingActV2SurpriseBean(
                dayIndex = day,
                isToday = !completed && day == gift.finishedDays + 1,
                isAcquired = day <= gift.finishedDays,
                rewardNum = if (day == gift.limitDays) gift.rewardNum else null,
                isCompleted = completed
            )
        }.toMutableList()
    }

    fun claimTasks(taskIds: List<String>, onAction: (Boolean, Int) -> Unit) =
        doReadingAct(taskIds, onAction = onAction)

    /** The reader claims the finished tasks of the book it shows. */
    fun batchCheckTaskComplete(
        taskIds: List<String>, bookId: Long?, chapterId: Int?, onAction: (Boolean, Int) -> Unit
    ) = doReadingAct(taskIds, bookId, chapterId, onAction)

    /**
     * Claims a v2 gift (status 101 only); on success the act is fetched again and the reader is
     * told of the gift once.
     */
    fun claimGiftReward(scene: String, onAction: (Boolean, Int) -> Unit) {
        val gift = getGift(scene)
        if (gift == null || gift.status != 101) {
            onAction(false, 0)
            return
        }
        WelfareManager.mService.claimReadingGift(scene)
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx {
                onSuccess { data ->
                    gift.status = 102
                    WelfareManager.addCoins(data.rewardNum)
                    pendingWelfareGift = scene to data.rewardNum
                    onAction(true, data.rewardNum)
                    fetchReadingAct()
                    WelfareManager.notifyReadingActChanged()
                }
                onError { onAction(false, 0) }
            }
    }

    fun getAndClearWelfareGift(): Pair<String, Int>? {
        val gift = pendingWelfareGift
        pendingWelfareGift = null
        return gift
    }

    fun getPageParams(): MutableMap<String, Any> = LinkedHashMap(buildStatusParams())

    fun getGiftParams(): MutableMap<String, Any> = LinkedHashMap(buildEntranceParams())

    fun enterAppReadClick(type: String, action: String, bookId: Long?, chapterId: Int?) =
        reportEntranceClick(type, action, bookId, chapterId)

    fun enterAppReadStrategy(type: String, bookId: Long?, chapterId: Int?) =
        reportEntranceShow(type, bookId, chapterId)
}
