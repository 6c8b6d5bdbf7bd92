package com.daltedex.literaturemodule.welfare.delegate

import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.extensions.FlowScope
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.bean.WelfareReadingBountyReward
import com.daltedex.library.result.CallbackObserver
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.isActivityAlive
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingBountyEntity
import com.daltedex.literaturemodule.welfare.dialog.ReadingBountyRewardDialog
import io.reactivex.functions.Function
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.max

object ReadingBountyDelegate {

    /** The queue's check: a running bounty whose popup was not shown today. */
    fun canShow(): Boolean {
        if (!isActive()) return false
        AppStateCache.refreshDayIfNew()
        return !AppStateCache.isReadingBountyPopupShow()
    }

    private var currentEntity: WelfareReadingBountyEntity? = null
    private var lastUpdateTime: Long = 0L
    private var pendingReward: WelfareReadingBountyReward? = null

    // status 100: prepare, status 200: ongoing
    fun getCurrentRewardPair(): Pair<Int, Int?>? {
        val entity = getActiveEntity() ?: return null
        if (entity.status != 200) return null
        val currentMode = entity.getCurrentMode() ?: return null
        return entity.modeReward to currentMode.couponReward
    }

    /** The home's dialog queue shows the bounty while it waits to start (once a day). */
    fun canShow(): Boolean = shouldShowPrepareTip()

    /** The reward on offer before the bounty starts: (coins, coupons). */
    fun getFinishedBounty(): Pair<Int, Int?>? = getPrepareReward()

    /** The reward of the running bounty: (coins, coupons). */
    fun getProgressBounty(): Pair<Int, Int?>? = getCurrentRewardPair()

    /** The call form of the entity's usage map for the reader and the welfare views. */
    @JvmName("usageMapOf")
    fun buildUsageMap(entity: WelfareReadingBountyEntity): MutableMap<String, Any?> = entity.buildUsageMap()

    @JvmName("countDownDaysOf")
    fun formatCountDownDays(entity: WelfareReadingBountyEntity): String = entity.formatCountDownDays()

    fun isActive(): Boolean {
        val activeEntity = getActiveEntity() ?: return false
        return activeEntity.status == 100
                || activeEntity.status == 200
    }

    internal fun updateEntity(entity: WelfareReadingBountyEntity) {
        currentEntity?.let { current ->
            current.status = 200
            current.isUpgrade = entity.isUpgrade
            entity.modeItem?.let { modeItem ->
                current.modeId = modeItem.mode
                current.modeReward = if (entity.isUpgrade) {
                    // an upgrade only pays the difference to the closest lower mode
                    val previousReward = current.modeList?.lastOrNull { it.mode < modeItem.mode }?.coinReward ?: 0
                    modeItem.coinReward - previousReward
                } else {
                    modeItem.coinReward
                }
            }
            current.ongoingDuration = entity.ongoingDuration
            current.unlockedCount = entity.unlockedCount
        }
        lastUpdateTime = SystemClock.elapsedRealtime()
    }

    fun getCountDownSec(entity: WelfareReadingBountyEntity): Long {
        // There is one baseline for all entities, so only an entity whose durations came with the
        // last saveEntity/updateEntity counts down correctly.
        val lastUpdateTime = lastUpdateTime
        val elapsedRealtime = when (entity.status) {
            100 -> entity.prepareDuration
            200 -> entity.ongoingDuration
            else -> 0L
        }
        // Durations are server snapshots taken at lastUpdateTime, so the seconds elapsed since
        // then are subtracted, floored at 0. Example: ongoingDuration 3600 and 90 s since the
        // update gives 3510. A zero lastUpdateTime means no snapshot yet, so the raw duration is
        // used.
        return if (lastUpdateTime <= 0L) elapsedRealtime
        else max(
            0L,
            elapsedRealtime - (SystemClock.elapsedRealtime() - lastUpdateTime) / 1000
        )
    }

    fun needsTiming(entity: WelfareReadingBountyEntity): Boolean {
        return entity.status == 100
                || entity.status == 200
    }

    fun shouldShowPrepareTip(): Boolean {
        val activeEntity = getActiveEntity() ?: return false
        if (activeEntity.status != 100) return false
        // Runs before the popup flag is read.
        AppStateCache.refreshDayIfNew()
        return !AppStateCache.isReadingBountyPopupShow()
    }

    fun getPrepareReward(): Pair<Int, Int?>? {
        val entity = getActiveEntity() ?: return null
        if(entity.status != 100) return null
        val modeList = entity.modeList ?: return null
        // The last mode in the list is the one offered while preparing.
        val readingBountyMode = modeList.lastOrNull() ?: return null
        return readingBountyMode.coinReward to readingBountyMode.couponReward
    }

    fun getActiveEntity(): WelfareReadingBountyEntity? {
        val entity = currentEntity ?: return null
        // This getter has side effects: an expired entity is dropped and a refresh is requested.
        // Entities in other statuses are never expired here, because their countdown is always 0.
        if (needsTiming(entity) && entity.isExpired()) {
            currentEntity = null
            WelfareManager.refreshReadingAct()
            return null
        }
        return entity
    }

    fun saveEntity(entity: WelfareReadingBountyEntity?) {
        currentEntity  = entity
        lastUpdateTime = SystemClock.elapsedRealtime()
    }


    fun WelfareReadingBountyEntity.buildUsageMap(): MutableMap<String, Any?> {
        return mutableMapOf<String, Any?>().also {
            it["status"] = if (status == 100) 0 else 1 // 0是准备 1是进行中
            if (status == 200) {
                // Mode ids outside 1..3 are reported as "small".
                it["bounty"] = when (modeId) {
                    1 -> "small"
                    2 -> "middle"
                    3 -> "big"
                    else -> "small"
                }
            }
            // Missing list entries are reported as 0.
            it["small_num"] = modeList?.getOrNull(0)?.chapterNum ?: 0
            it["middle_num"] = modeList?.getOrNull(1)?.chapterNum ?: 0
            it["big_num"] = modeList?.getOrNull(2)?.chapterNum ?: 0
            it["period"] = actIndex
        }
    }

    fun WelfareReadingBountyEntity.isExpired(): Boolean {
        return getCountDownSec(this) <= 0L
    }

    fun WelfareReadingBountyEntity.formatCountDownDays(): String {
        // Rounds up, so any part of a day counts. Example: 90000 s is 1.04 days, shown as 2 with
        // the plural string. Both 86400 s and 0 s use the singular string.
        val days = ceil(getCountDownSec(this) / 86400.0).toInt()
        return if (days > 1) {
            ResUtils.formatString(R.string.joy_bounty_006, days)
        } else {
            ResUtils.formatString(R.string.joy_bounty_005, days)
        }
    }

    fun clear() {
        currentEntity = null
        pendingReward = null
    }

    fun fetchReadingBountyBooks(onAction: (title: String?, List<Book>?)->Unit) {
        val observable =
            WelfareManager.mService.getReadingBountyBooks()
                .map(BookResultMapper)
                .compose(RxUtils.schedulerIO2Main())
        subscribeEx(observable) {
            onSuccess { result ->
                val books = result.second.books?.take(6)
                onAction(result.first, books)
            }
            onError {
                onAction(null, null)
            }
        }
    }

    private fun unlockNextChapter() {
        val entity = getActiveEntity() ?: return
        if (entity.status != 200) return
        val currentMode = entity.getCurrentMode() ?: return
        val chapterNum = currentMode.chapterNum
        // unlockedCount never goes above the current mode's chapterNum.
        if (entity.unlockedCount >= chapterNum) return
        entity.apply {
            currentEntity?.unlockedCount = entity.unlockedCount.inc()
        }
        WelfareManager.refreshReadingAct()
    }

    fun showPendingReward(activity: FragmentActivity) {
        pendingReward?.let {
            val showResult = ReadingBountyRewardDialog.show(activity.supportFragmentManager, it)
            if(showResult) pendingReward = null
        }
    }

    fun showReward(reward: WelfareReadingBountyReward?, unlockNext: Boolean = true) {
        // The chapter is unlocked even when there is no reward to show.
        if (unlockNext) unlockNextChapter()
        reward ?: return
        // Stored before the dialog is tried, so a reward that cannot be shown now stays for
        // showPendingReward.
        pendingReward = reward
        ActivityStack.getInstance().topActivity?.takeIf { isActivityAlive(it) }
            ?.let { it as? FragmentActivity }?.let {
                val showResult = ReadingBountyRewardDialog.show(it.supportFragmentManager, reward)
                if (showResult) {
                    pendingReward = null
                }
            }
    }

    fun joinReadingBounty(type: Int, onAction: () -> Unit) {
        val observable = WelfareManager.mService.joinReadingBounty(type)
            .compose(RxUtils.schedulerIO2Main())
            .retryWhen(RetryWithDelay(1, 3000))
        subscribeEx(observable) {
            onSuccess { entity ->
                updateEntity(entity)
                WelfareManager.refreshReadingAct()
                onAction()
            }
            onError {
                onAction()
            }
        }
    }


    fun upgradeReadingBounty(type: Int, onAction: (Boolean) -> Unit) {
        val observable = WelfareManager.mService.upgradeReadingBounty(type)
            .compose(RxUtils.schedulerIO2Main())
            .retryWhen(RetryWithDelay(1, 3000))
        subscribeEx(observable) {
            onSuccess {entity ->
                updateEntity(entity)
                WelfareManager.refreshReadingAct()
                onAction(true)
            }
            onError {
                onAction(false)
            }
        }
    }

    fun startActTimer(owner: LifecycleOwner, totalSecond: Long, onTick: (String) -> Unit, onFinish: () -> Unit): Job {
        val flowScope = FlowScope(owner, Lifecycle.Event.ON_DESTROY)
        return with(flowScope) {
            flow {
                // Inclusive range, so totalSecond + 1 values are emitted: 3 gives 3, 2, 1, 0 over
                // about 4 s.
                for (i in totalSecond downTo 0) {
                    emit(i)
                    delay(1000L)
                }
            }.flowOn(Dispatchers.Default)
                .onCompletion {
                    // Normal completion ends the activity and clears the entity. A cancellation
                    // from ON_DESTROY skips this, so leaving the screen never clears state.
                    if (it !is CancellationException) {
                        currentEntity = null
                        WelfareManager.refreshReadingAct()
                        onFinish()
                    }
                }
                .onEach {
                    val timeStr = DateTimeUtils
                        .formatHoursMinutesSeconds(it.coerceAtLeast(0L))
                    onTick(timeStr)
                }.flowOn(Dispatchers.Main)
                .launchIn(this)
        }
    }

    object BookResultMapper : Function<WelfareBookResult, Pair<String?, WelfareBookResult>> {
        override fun apply(result: WelfareBookResult): Pair<String?, WelfareBookResult> {
            val modelBuilder = NtuModelBuilder.newRequest().apply {
                withQuery(result.ntu ?: "")
                addPageRange(1, (result.books?.size ?: 0) + 1)
            }.buildModels()
            result.books?.forEachIndexed { index, book ->
                val model = modelBuilder[index + 1] ?: NtuModelBuilder.createEmpty()
                book.ntuModel = model
                book.ntuModel.crs = book.crs
            }
            var currentBookName: String? = null
            BookRepository.getInstance().getCurrentBook()?.let {
                // A title is used only when the book's language group matches the app's. Otherwise
                // the last reading record is tried, and the result is null if neither matches.
                if (it.isWesternLanguage == LanguageManager.isEnglishOrSpanish()) {
                    currentBookName = it.bookTitle
                }
            }
            if (currentBookName == null) {
                ContinueReadingHelper.getLastRecordInfo()?.let {
                    if (it.first == LanguageManager.isEnglishOrSpanish()) {
                        currentBookName = it.second
                    }
                }
            }
            return currentBookName to result
        }
    }

    private val FetchReadingBountyObserver: CallbackObserver<WelfareReadingBountyEntity>.() -> Unit
        get() = {
            onSuccess(FetchReadingBountySuccess)
            onError(FetchReadingBountyError)
        }

    private val FetchReadingBountySuccess: (WelfareReadingBountyEntity) -> Unit
        get() = { entity ->
            saveEntity(entity)
            WelfareManager.refreshReadingAct()
        }

    private val FetchReadingBountyError: (Throwable) -> Unit
        get() = {
        }
}
