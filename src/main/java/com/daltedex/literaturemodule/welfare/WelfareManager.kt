/*
 * Keeps the reader module's welfare-center state in one process-wide object: the fetched module
 * list, the cached continue-reading books, two listener maps and the reward badge LiveData. A
 * fetched list enters through setModuleList. There, each parse step takes one task type out of its
 * module and hands its payload to the delegate that owns it, so the module getters later see only
 * the tasks that remain. Sign-in, task completion, the new-book refresh and third-party clicks go
 * through mService, composed with RxUtils.schedulerIO2Main and answered by observer objects such
 * as DoTaskObserver. Two volatile flags turn away a second center fetch or reading task while one
 * is running. View updates are posted to the main thread as dispatcher tasks, and the badge is
 * published with postValue, so it can be recomputed from any thread.
 */
package com.daltedex.literaturemodule.welfare

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.annotation.WorkerThread
import androidx.lifecycle.MutableLiveData
import com.cloud.sdk.identity.DeviceIdentifier
import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.Logger
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.api.WelfareService
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareOnlyCodeResult
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode
import com.daltedex.literaturemodule.welfare.bean.WelfareModuleEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInResult
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity
import com.daltedex.literaturemodule.welfare.delegate.BrowseYMLDelegate
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.literaturemodule.welfare.delegate.FacebookFollowDelegate
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadAppDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate
import com.daltedex.literaturemodule.welfare.listener.IWelfareCenterListener
import com.daltedex.literaturemodule.welfare.listener.ReadingActListener
import com.daltedex.literaturemodule.welfare.delegate.LuckyDayDelegate
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import io.reactivex.Observable
import java.net.URLEncoder

/**
 * A single shared instance, so every screen and delegate reads and writes the same caches. Apart
 * from the two volatile flags, no field is guarded against concurrent access.
 */
object WelfareManager {
    /** Callers reach the object as `instance` too. */
    val instance: WelfareManager get() = this

    /**
     * Built on first access by WelfareServiceFactory. Kotlin's default lazy mode is synchronized,
     * so concurrent first callers get the same service.
     */
    val mService: WelfareService by lazy(WelfareServiceFactory)

    /**
     * refreshNewBook runs only while this is true and clears it before sending the request. The
     * failure path of RefreshNewBookCallback sets it again, so a failed refresh is retried on the
     * next call.
     */
    var needRefreshNewBook = false

    /**
     * Cached continue-reading books. A null value makes createContinueReadingTask load them from
     * the stored ids. A loaded list, even an empty one, is kept until reset clears it or an empty
     * id list nulls it.
     */
    var books: List<Book>? = null
        internal set

    var currentBook: Book? = null
        private set
    var hasLoaded = false

    /**
     * Set by fetchWelfareCenter before the record query starts. While it is true, each further
     * fetch request gets callback(false) at once. It is volatile so that a write made on a
     * background thread is seen by the main thread.
     */
    @Volatile
    internal var isFetchingWelfareCenter = false
    /**
     * While true, doReadingTask returns without sending a request and without calling either
     * callback.
     */
    @Volatile
    internal var isReadingTaskRunning = false
    /**
     * Keyed by a caller-chosen key, so adding again under the same key replaces the earlier
     * listener. The map is a plain HashMap, and the notify paths iterate over copies so that a
     * listener can remove itself during its callback.
     */
    internal val listeners = HashMap<Any, IWelfareCenterListener>()
    /**
     * setWelfareCount resets this to null.
     */
    var welfareCount: Int? = null

    /**
     * Drops the stored count after a task changed state (claimed, expired): the next fetch sets it
     * again, and the reward badge is recomputed now.
     */
    fun setWelfareCount() {
        welfareCount = null
        updateRewardStatus(false)
    }
    /**
     * isAccountValid compares this with the stored refresh-day date, and reset clears it.
     */
    internal var lastAccountId: String = ""

    /** The game packages of the config; set from the app's startup config as a copy. */
    @set:JvmName("assignPackageNames")
    var packageNames: List<String>? = null
        set(value) { field = value?.toMutableList() }
    /**
     * A copy of the fetched list, so that parseSubscribeTask can remove a whole module without
     * touching the caller's list. The copy is shallow: the other parse steps remove tasks from the
     * same module entities the caller holds.
     */
    private var moduleEntities: MutableList<WelfareModuleEntity>? =
        null

    /**
     * The explicit JvmName keeps this property's generated getter from clashing on the JVM with
     * the function getRewardStatusLiveData below. The pair is (status, number): 0 means no reward,
     * 1 means today's sign-in is open, 2 means a rebuy coupon and 3 means an unlock ticket, all as
     * set by updateRewardStatus.
     */
    @get:JvmName("rewardStatusLiveDataValue")
    val rewardStatusLiveData = MutableLiveData<Pair<Int, Int>>()

    /** The home tab observes the reward badge (status, number) through this. */
    fun getRewardStatusLiveData(): MutableLiveData<Pair<Int, Int>> = rewardStatusLiveData

    /** The sign module of the last fetched center, as the reader's end page and the rating prompt read it. */
    @get:JvmName("signModuleValue")
    val signModule: WelfareModuleEntity?
        get() = getSignModule()

    /** The sign-in dialogs read today's list from the sign module. */
    fun getModuleEntity(): WelfareModuleEntity? = getSignModule()

    /**
     * Kept apart from listeners, although notifyReadingActChanged also reaches welfare listeners
     * that implement ReadingActListener.
     */
    internal val readingListeners = HashMap<Any, ReadingActListener>()

    /** The reader's gift view hears of reading-activity changes (see [notifyReadingActChanged]). */
    fun addReadingListener(key: Any, listener: ReadingActListener) {
        readingListeners[key] = listener
    }

    fun removeReadingListener(key: Any) {
        readingListeners.remove(key)
    }

    /** Tells the reading-activity listeners (and the welfare listeners that are one) that the act changed. */
    fun notifyReadingActChanged() {
        // The LinkedHashSet makes sure that an object registered in both maps is called only once.
        // Copying before the loop also lets listeners unregister while they are being notified.
        val copied = LinkedHashSet<ReadingActListener>(readingListeners.values)
        listeners.values.forEach { if (it is ReadingActListener) copied.add(it) }
        copied.forEach { it.onReadingActChanged() }
    }

    /** Tells the reading-activity listeners whether the welfare data was updated. */
    fun notifyWelfareUpdated(isSuccess: Boolean) {
        // The loop runs over a copy of the map, so a listener can remove itself in
        // onWelfareUpdated without disturbing the iteration.
        HashMap(readingListeners).values.forEach { it.onWelfareUpdated(isSuccess) }
    }

    /** A delegate changed its cached data: the views refresh and the reward badge is recomputed. */
    fun notifyDataChanged() {
        // The views are refreshed on the main thread whatever thread the delegate calls from. The
        // badge needs no thread switch because updateRewardStatus uses postValue.
        Utils.runOnMainThread(ListenersRefreshDispatcher)
        updateRewardStatus(false)
    }

    /** The lucky-day countdown ran out: its timed state is over, so the center is fetched again. */
    fun onLuckyDayCountdownFinished() {
        // The fetch is asynchronous, so notifyDataChanged first redraws with the current data, and
        // the fetch path later supplies the new data.
        fetchWelfareCenter()
        notifyDataChanged()
    }

    /** Drops the claimed lucky-day activity and refreshes the views. */
    fun clearLuckyDayState() {
        LuckyDayDelegate.reset()
        notifyDataChanged()
    }

    /** Refetches the center; the callback tells whether fresh data arrived (false when the fetch failed). */
    fun refreshWelfareInfo(callback: (refreshed: Boolean) -> Unit) {
        // The callback also gets false when another fetch is already running, since
        // fetchWelfareCenter then answers at once without fetching.
        fetchWelfareCenter { valid -> callback(valid) }
    }

    /**
     * Same as doSignIn. When the day has changed, the failure callback gets DAY_CHANGE and no
     * request is sent.
     */
    fun signIn(
        successCallback: ((WelfareSignInResult) -> Unit)?,
        failureCallback: ((errorCode: WelfareErrorCode, errorMsg: String) -> Unit)?
    ) = doSignIn(successCallback, failureCallback)

    fun launchApp(context: Context?, pkgName: String) = launchPackage(context, pkgName)

    /**
     * Notifications were turned on from the reader's bonus prompt: the notification task is done
     * with the bonus number. onFinish always runs, also when there is no such task.
     */
    fun claimNotiBonus(context: Context, bonusCoin: Int, onFinish: () -> Unit) {
        if (getNotificationDetail()?.taskId == null) {
            onFinish()
            return
        }
        finishNotificationTask(context, bonusCoin, onFinish)
    }

    fun fetchWelfareUtils() {
        // Only posts ResetListenersTask to the main thread. Nothing is fetched here.
        Utils.runOnMainThread(ResetListenersTask)
    }

    /**
     * Takes a fetched module list: every parse step hands its task to the delegate that owns it
     * (and takes it out of the list), then the reward badge is recomputed.
     */
    fun setModuleList(acts: List<WelfareModuleEntity>?) {
        moduleEntities = acts?.toMutableList()
        // The parse steps read through the module getters, so moduleEntities must be assigned
        // first. Each step removes the task it takes. For example, a special_benefits module with
        // the tasks [login, reading_bounty] is left with [login], and ReadingBountyDelegate
        // receives the bounty. A step that finds no task passes null to its delegate.
        parseThanksGivingTask()
        parseFollowFbTask()
        parseHeyBeautyTask()
        parsePurchaseActTask()
        parseReadAppTask()
        parseReadingActTask()
        parseReadingBountyTask()
        parseReadingChallengeTask()
        parseSeriesBookActTask()
        parseSubscribeTask()
        parseUnlockChallengeTask()
        // Runs last so that the badge sees the sign module of the new list.
        updateRewardStatus(false)
    }

    fun getReadingBenefitsModule(): WelfareModuleEntity? {
        // Like the other module getters, this returns the first module with a matching type. It
        // returns null before the first fetch, after reset, or when no module has that type.
        return moduleEntities?.firstOrNull { it.moduleType == "reading_benefits" }
    }

    fun getSpecialBenefitsModule(): WelfareModuleEntity? {
        return moduleEntities?.firstOrNull { it.moduleType == "special_benefits" }
    }

    fun getLoginTask(): WelfareTaskEntity? {
        // The task getters return null when the module is missing or has no task of that type, and
        // a duplicate type after the first is ignored.
        return getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "login" }
    }

    fun getRebuyCouponTask(): WelfareTaskEntity? {
        return getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "rebuy_coupon" }
    }

    fun getGamesVideoTask(): WelfareTaskEntity? {
        return getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "games_video" }
    }

    fun getGroup1Module(): WelfareModuleEntity? {
        return moduleEntities?.firstOrNull { it.moduleType == "group1" }
    }

    fun getSignModule(): WelfareModuleEntity? {
        return moduleEntities?.firstOrNull { it.moduleType == "sign" }
    }

    fun getUnlockCouponTask(): WelfareTaskEntity? {
        return getGroup1Module()?.tasks?.firstOrNull { it.taskType == "unlock_coupon_an_act" }
    }

    /**
     * The "detail" getters take only the first entry of a task's inner list. An empty or null
     * inner list gives null.
     */
    fun getNewUserDetail(): WelfareDetailEntity? {
        return getReadingBenefitsModule()?.tasks?.firstOrNull { it.taskType == "new_user" }?.tasks?.getOrNull(
            0
        )
    }

    fun findReadingDetailByTaskId(taskId: String): WelfareDetailEntity? {
        // Only the first detail of each task is compared with taskId, so a matching detail at
        // index 1 or later is never found.
        return getReadingBenefitsModule()?.tasks?.firstOrNull { it.tasks?.getOrNull(0)?.taskId == taskId }?.tasks?.getOrNull(
            0
        )
    }

    fun getNewBookTask(): WelfareTaskEntity? {
        return getReadingBenefitsModule()?.tasks?.firstOrNull { it.taskType == "new_book" }
    }

    /**
     * Same first-detail rule as findReadingDetailByTaskId, searched in the special-benefits module
     * instead.
     */
    fun findTaskDetailByTaskId(taskId: String): WelfareDetailEntity? {
        return getSpecialBenefitsModule()?.tasks?.firstOrNull { it.tasks?.getOrNull(0)?.taskId == taskId }?.tasks?.getOrNull(
            0
        )
    }

    fun isModuleListEmpty(): Boolean {
        // True both when no list has been set (or reset cleared it) and when the fetched list was
        // empty.
        return moduleEntities.isNullOrEmpty()
    }

    fun getNotificationDetail(): WelfareDetailEntity? {
        return getNotificationTask()?.tasks?.getOrNull(0)
    }

    fun getNotificationTask(): WelfareTaskEntity? {
        return getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "notification" }
    }

    fun getTtsAudioDetail(): WelfareDetailEntity? {
        return getReadingBenefitsModule()?.tasks?.firstOrNull { it.taskType == "tts_audio_listen" }?.tasks?.getOrNull(
            0
        )
    }

    fun getBrowseYmlDetail(): WelfareDetailEntity? {
        return getReadingBenefitsModule()?.tasks?.firstOrNull { it.taskType == "browse_yml" }?.tasks?.getOrNull(
            0
        )
    }

    fun getContinueReadingTask(): WelfareTaskEntity? {
        return getReadingBenefitsModule()?.tasks?.firstOrNull { it.taskType == "continue_reading" }
    }

    fun getContinueReadingDetail(): WelfareDetailEntity? {
        return getContinueReadingTask()?.tasks?.getOrNull(0)
    }

    /**
     * Recomputes the badge only while its current status is 2. If nothing has been posted yet, the
     * value is null and nothing happens. A value passed to postValue is not visible through value
     * until the main thread delivers it.
     */
    fun clearRewardStatusTwo() {
        rewardStatusLiveData.value?.let {
            if (it.first == 2) {
                updateRewardStatus(false)
            }
        }
    }

    /**
     * Same as clearRewardStatusTwo, for status 3.
     */
    fun clearRewardStatusThree() {
        rewardStatusLiveData.value?.let {
            if (it.first == 3) {
                updateRewardStatus(false)
            }
        }
    }

    /**
     * Each welfare listener receives onToggleState(lock) from a copy of the map. Only a lock
     * triggers a badge recomputation. Clearing the copy does not touch listeners.
     */
    internal fun notifyListeners(lock: Boolean) {
        val copied = HashMap(listeners)
        copied.values.forEach { it.onToggleState(lock) }
        copied.clear()
        if (lock) {
            updateRewardStatus(false)
        }
    }

    fun refreshNewBook() {
        if (!needRefreshNewBook) {
            return
        }
        // Cleared before the request goes out, so a second call made during the request returns at
        // the guard above.
        needRefreshNewBook = false

        // WelfareBookResultConsumer sees the result in doOnNext, before the scheduler compose step
        // and before RefreshNewBookObserver.
        var subscription =
            mService.fetchDiscoverNew().doOnNext(WelfareBookResultConsumer)
                .compose(RxUtils.schedulerIO2Main<WelfareBookResult?>())
        subscription.subscribeEx(RefreshNewBookObserver)
    }

    /**
     * Each of these refresh methods posts its own listener task to the main thread.
     * parseThanksGivingTask and parsePurchaseActTask call two of them while a list is being
     * parsed.
     */
    fun refreshThanksGiving() {
        Utils.runOnMainThread(NotifyListenersTask)
    }

    fun refreshFollowFb() {
        Utils.runOnMainThread(ListenersRefreshDispatcher)
    }

    fun refreshPurchaseAct() {
        Utils.runOnMainThread(ListenersShowLoadingDispatcher)
    }

    fun refreshHeyBeauty() {
        Utils.runOnMainThread(ListenersResetDispatcher)
    }

    fun refreshReadingAct() {
        Utils.runOnMainThread(ListenersDismissDialogDispatcher)
    }

    fun refreshSubscribe() {
        Utils.runOnMainThread(ListenersHideLoadingDispatcher)
    }

    fun getTodaySignIn(): WelfareSignInEntity? {
        // A day counts as today only when isToday equals 1. The result is null when there is no
        // sign module or no entry for today.
        return getSignModule()?.signIns?.firstOrNull { it.isToday == 1 }
    }

    fun isAccountValid(): Boolean {
        // Returns false only when refreshDayIfNew reports true and lastAccountId differs from the
        // stored day date. In that case a center fetch is started, and callers such as
        // recordReadingStart, doSignIn and checkContinueReadingTask stop there.
        if (AppStateCache.refreshDayIfNew()) {
            if (lastAccountId != AppStateCache.getRefreshDayDate()) {
                fetchWelfareCenter()
                return false
            }
        }
        return true
    }

    /**
     * Clears this object's caches and every delegate that the parse steps fill, plus
     * UnlockTicketDelegate and BrowseYMLDelegate. Listeners, welfareCount, needRefreshNewBook,
     * hasLoaded, the two running flags and the badge LiveData are left as they are.
     */
    fun reset() {
        lastAccountId = ""
        moduleEntities = null
        packageNames = null
        books = null
        currentBook = null
        ReadingChallengeDelegate.instance.clearEntity()
        UnlockChallengeDelegate.instance.clearEntity()
        ReadingBountyDelegate.clear()
        ReadingActDelegate.clear()
        PurchaseActDelegate.instance.clearEntity()
        UnlockTicketDelegate.reset()
        HeyBeautyDelegate.clearEntities()
        FacebookFollowDelegate.instance.clearTaskEntity()
        BrowseYMLDelegate.reset()
        VipDelegate.updateSubscribe(null, null)
        ReadAppDelegate.setTask(null)
        ContinueReadGiftDelegate.currentAct = null
        ActFestivalDelegate.thanksGiving = null
    }

    fun finishNotificationTask(context: Context, num: Int?, onSuccess: () -> Unit) {
        // With no notification detail or no task id, nothing is sent and onSuccess is not called.
        // claimNotiBonus checks this before calling. The bonus number travels in the chapterId
        // argument, with 0 used for null.
        getNotificationDetail()?.let { detail ->
            detail.taskId?.let { taskId ->
                doTask(
                    taskId,
                    successCallback = FinishNotiTaskToast(
                        onSuccess,
                        context
                    ),
                    failureCallback = FinishNotiTaskError(
                        onSuccess,
                        context
                    ),
                    chapterId = num ?: 0
                )
            }
        }
    }

    fun addListener(
        aName: Any,
        listener: IWelfareCenterListener
    ) {
        listeners[aName] = listener
    }

    fun removeListener(aName: Any) {
        listeners.remove(aName)
    }

    /**
     * This goes through the property setter, whose JvmName assignPackageNames avoids a JVM clash
     * with this function, so the list is copied there again.
     */
    fun setPackageNames(packageNames: List<String>?) {
        this.packageNames = packageNames?.toMutableList()
    }

    fun isAppInstalled(packageName: String): Boolean {
        val context = AppMaster.getInstance().mainAppContext
        // An app counts as installed only when it has a launch intent. An installed app with no
        // launcher activity reads as not installed.
        return context.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    fun recordReadingStart(bookId: Long) {
        if (!isAccountValid()) return
        // The map returned by AppStateCache is changed in place, and saveWelfareContinueTask then
        // stores it.
        var map = AppStateCache.getWelfareContinueTask().reading
        // Only the first open of a book is recorded. For example, a book already read for 600
        // today stores 600, and later opens keep that start, so the later deltas measure reading
        // since the first open.
        if (!map.containsKey(bookId)) {
            val todayReadingTime = ReadTimeTracker.getTodayBookReadTime(bookId)
            map[bookId] = todayReadingTime
            AppStateCache.saveWelfareContinueTask()
        }
    }

    fun checkReadingToast(bookId: Long, toastCallback: (LeftTime: String?, normal: Int, trackMsg: Boolean)->Unit) {
        if (!isAccountValid()) return

        // A book without a recorded start gets no toast, and neither does an acquired task or a
        // stored start of -1.
        val startReadingTime = AppStateCache.getWelfareContinueTask().reading[bookId] ?: return

        val taskDetail = getContinueReadingDetail() ?: return
        if (taskDetail.isAcquired) return

        if (startReadingTime == -1L) return
        val currentReadingTime =
            ReadTimeTracker.getTodayBookReadTime(bookId)
        // A negative difference is clamped to 0. For example, a start of 900 with a current time
        // of 300 gives delta 0, and trackMsg then becomes false.
        val delta = (currentReadingTime - startReadingTime).coerceAtLeast(0)

        Logger.d("WelfareManager", "Enter Reading Time: $delta")
        toastCallback.let {
            it(taskDetail.getLeftTime(delta), taskDetail.rewardNum, delta > 0)
        }
    }

    /**
     * Returns false when any guard stops the check. Returns true when the check went ahead,
     * whether the task was submitted or continueCallback(true) ran. It also returns true when
     * doReadingTask turns the request away because another reading task is running.
     */
    fun checkContinueReadingTask(
        bookId: Long,
        toastCallback: (LeftTime: Int, Normal: Int, RewardType: Int) -> Unit,
        continueCallback: (isReset: Boolean) -> Unit
    ): Boolean {
        if (!isAccountValid()) return false
        val startReadingTime = AppStateCache.getWelfareContinueTask().reading[bookId] ?: return false

        val taskDetail = getContinueReadingDetail() ?: return false
        val taskId = taskDetail.taskId ?: return false
        if (taskDetail.isAcquired) return false
        if (startReadingTime == -1L) return false
        val currentReadingTime =
            ReadTimeTracker.getTodayBookReadTime(bookId)
        // Unlike in checkReadingToast, the difference is not clamped here.
        val delta = currentReadingTime - startReadingTime
        Logger.d("WelfareManager", "Check Reading Time: $delta")
        // For example, with an interval of 1800, a start of 600 and a current time of 2500, delta
        // is 1900. That reaches 1800, so the task is submitted and the handler receives 1800 / 60
        // = 30.
        if (delta >= taskDetail.extraBookInterval) {
            doReadingTask(
                taskId,
                bookId.toInt(),
                successCallback = CheckContinueReadingSuccessHandler(
                    bookId,
                    toastCallback,
                    taskDetail.extraBookInterval / 60,
                    continueCallback
                ),
                failureCallback = CheckContinueReadingErrorHandler(continueCallback),
                isReward = WelfareRewardDelegate.instance.signTaskType == 2
            )
        } else {
            continueCallback(true)
        }
        return true
    }

    /**
     * Without a context, the application context is used. An app with no launch intent counts as
     * not installed: the click is reported and the store page opens. Any exception from the
     * launch, including one from openPlayStore, is caught and dropped.
     */
    fun launchPackage(context: Context?, pkgName: String) {
        val realContext = context ?: AppMaster.getInstance().mainAppContext
        val appContext = AppMaster.getInstance().mainAppContext

        val packageManager: PackageManager = appContext.packageManager
        try {

            val intent: Intent? = packageManager?.getLaunchIntentForPackage(pkgName)
            if (intent == null) {
                requestThirdPartyClickGame(pkgName)
                openPlayStore(realContext, pkgName)
            } else {
                realContext.startActivity(intent)
            }
        } catch (e: Exception) {
            // launch failures are ignored
        }
    }

    /**
     * For an installed app, this opens openJoyLanding instead of the app's own launch intent. For
     * a missing app, it reports the click with the book and opens the store page.
     */
    fun launchPackageWithBook(
        context: Context?,
        pkgName: String,
        bookId: Long? = null
    ) {
        val realContext = context ?: AppMaster.getInstance().mainAppContext
        val appContext = AppMaster.getInstance().mainAppContext

        val packageManager: PackageManager = appContext.packageManager
        try {

            val intent: Intent? = packageManager?.getLaunchIntentForPackage(pkgName)
            if (intent == null) {
                requestThirdPartyClickReader(pkgName, bookId)
                openPlayStore(realContext, pkgName)
            } else {
                ActivityLauncher.openJoyLanding(realContext)
            }
        } catch (e: Exception) {
            // launch failures are ignored
        }
    }

    fun createContinueReadingTask(callback: () -> Unit = {}) {

        // The early exits call callback directly. The loading paths below hand it to their
        // observer or handler instead.
        if (getContinueReadingTask() == null) return callback()

        // The result is ignored. The call is made for its side effect: on a new day it starts a
        // center fetch.
        isAccountValid()

        val books = AppStateCache.getWelfareContinueTask().getBooks()
        // When getWelding() is true, the stored book ids are the source. Otherwise, the books come
        // from local reading records.
        if (AppStateCache.getWelfareContinueTask().getWelding()) {
            if (books.isEmpty()) {
                WelfareManager.books = null
                return callback()
            }

            // Books are loaded only while the cache is null, so a loaded list stays until reset
            // clears it or the id list becomes empty.
            if (WelfareManager.books == null) {
                // The ids are turned into books inside the composed chain, and
                // CreateContinueReadingObserver receives the result.
                Observable.just(books)
                    .map(
                        BookIdsToBooks<Any, Any>(
                            books
                        )
                    )
                    .compose(RxUtils.schedulerIO2Main())
                    .subscribeEx(CreateContinueReadingObserver(callback))
            } else {
                return callback()
            }
        } else {
            ContinueReadingHelper.queryLocalRecords(
                2,
                CreateContinueReadingPairHandler(callback)
            )
        }
    }

    fun addCoins(count: Int) {
        // The new balance is the current one plus count. For example, 120 + 30 = 150 is written
        // back with the code 4. The read and the write are two separate calls.
        val sum = BookCoinDelegate.getBalance() + count
        BookCoinDelegate.updateBalance(sum, 4)
    }

    fun fetchWelfareCenter(callback: ((isValid: Boolean) -> Unit)? = null) {
        // if fetch is running just return
        if (isFetchingWelfareCenter) {
            callback?.let { it(false) }
            return
        }
        // Set before the record query starts, so a call arriving during the query is turned away.
        isFetchingWelfareCenter = true
        ContinueReadingHelper.queryLastRecords(3, FetchWelfareCenterHandler(callback))
    }

    fun doSignIn(
        successCallback: ((WelfareSignInResult) -> Unit)?,
        failureCallback: ((errorCode: WelfareErrorCode, errorMsg: String) -> Unit)?
    ) {
        if (!isAccountValid()) {
            // The let returns Unit, which is never null, so the run branch is reached only when
            // failureCallback itself is null.
            return failureCallback?.let { it(WelfareErrorCode.DAY_CHANGE, "") }
                ?: run { return }
        }
        mService.doSignIn().compose(RxUtils.schedulerIO2Main())
            .subscribeEx(DoSignInObserver(successCallback, failureCallback))
    }

    fun doTask(
        taskId: String,
        bookId: Int = 0,
        chapterId: Int = 0,
        successCallback: ((WelfareDoTaskResult) -> Unit)?,
        failureCallback: ((errorCode: WelfareErrorCode) -> Unit)?
    ) {
        // A failed request goes through RetryWithDelay(1, 1000) before DoTaskObserver sees the
        // error. Here retryWhen follows the scheduler compose step.
        mService.doTask(taskId, bookId = bookId, chapterId = chapterId)
            .compose(RxUtils.schedulerIO2Main<WelfareDoTaskResult>())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx(DoTaskObserver(taskId, successCallback, failureCallback))
    }

    fun doReadingTask(
        taskId: String,
        progress: Int,
        successCallback: ((WelfareDoTaskResult) -> Unit)?,
        failureCallback: ((errorCode: WelfareErrorCode) -> Unit)?,
        isReward: Boolean = false
    ) {
        // The check and the set are two steps on a volatile field. The flag blocks every later
        // reading task until something clears it.
        if (isReadingTaskRunning) return
        isReadingTaskRunning = true
        mService.doTask(taskId, progress, reward = isReward)
            .compose(RxUtils.schedulerIO2Main<WelfareDoTaskResult>())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx(DoReadingTaskObserver(taskId, successCallback, failureCallback))
    }

    /**
     * Updates the read chapter of a cached book on a background thread.
     */
    @WorkerThread
    fun updateReadChapterId(bookId: Long, readChapterId: Long) {
        // Changes the cached book in place. Views are told through CancelListenersTask on the main
        // thread only when the chapter actually changed. A book that is not in the cache is left
        // alone.
        books?.firstOrNull { it.bookId == bookId }?.let {
            val different = it.readChapterId != readChapterId
            it.readChapterId = readChapterId
            if (different) {
                Utils.runOnMainThread(CancelListenersTask)
            }
        }
    }

    /**
     * Returns null when the config list is null or empty. Otherwise it returns the configured
     * packages that have a launch intent, in config order, which may be an empty list.
     */
    private fun findInstalledPackages(): List<String>? {
        if (packageNames == null) {
            return null
        }
        if (packageNames!!.isEmpty()) {
            return null
        }
        return ArrayList<String>().apply {
            val context = AppMaster.getInstance().mainAppContext
            val packageHelper: PackageManager = context.packageManager
            packageNames!!.forEach { pkg ->
                if (packageHelper.getLaunchIntentForPackage(pkg) != null) {
                    add(pkg)
                }
            }
        }
    }

    private fun parseThanksGivingTask() {
        // The parse steps share one pattern. They find the first task of the type, remove it so
        // that it no longer shows among the module's tasks, then give its payload, or null when no
        // task was found, to the owning delegate.
        val task = getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "thanksgivings_2024" }
        if (task != null) {
            getSpecialBenefitsModule()?.tasks?.remove(task)
        }
        ActFestivalDelegate.thanksGiving = task?.actThanksGiving
        refreshThanksGiving()
    }

    private fun parseFollowFbTask() {
        // The special-benefits module is searched first. Only one follow task is taken, so a
        // second one in the reading-benefits module stays in place.
        var task = getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "follow_fb" }
        if (task != null) {
            getSpecialBenefitsModule()?.tasks?.remove(task)
        } else {
            // fall back to the reading benefits module
            task = getReadingBenefitsModule()?.tasks?.firstOrNull { it.taskType == "follow_fb" }
            if (task != null) {
                getReadingBenefitsModule()?.tasks?.remove(task)
            }
        }
        FacebookFollowDelegate.instance.setTaskEntity(task)
    }

    private fun parseHeyBeautyTask() {
        val task = getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "hb_game_play" }
        if (task != null) {
            getSpecialBenefitsModule()?.tasks?.remove(task)
        }
        HeyBeautyDelegate.updateEntities(task?.heyBeautyGame)
    }

    private fun parsePurchaseActTask() {
        val task = getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "purchase_act" }
        if (task != null) {
            getSpecialBenefitsModule()?.tasks?.remove(task)
        }
        PurchaseActDelegate.instance.setEntity(task?.purchaseAct)
        refreshPurchaseAct()
    }

    private fun parseReadAppTask() {
        val task = getReadingBenefitsModule()?.tasks?.firstOrNull { it.taskType == "readict_landing" }
        if (task != null) {
            getReadingBenefitsModule()?.tasks?.remove(task)
        }
        ReadAppDelegate.setTask(task?.readAppTask)
    }

    private fun parseReadingActTask() {
        // Either type matches, and the first in list order wins. A task of the other type stays in
        // the module.
        val task = getSpecialBenefitsModule()?.tasks?.firstOrNull {
            it.taskType == "reading_activity" || it.taskType == "expansion_card_reading_activity"
        }
        if (task != null) {
            getSpecialBenefitsModule()?.tasks?.remove(task)
        }
        ReadingActDelegate.loadTaskEntity(task)
    }

    private fun parseReadingBountyTask() {
        val task = getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "reading_bounty" }
        if (task != null) {
            getSpecialBenefitsModule()?.tasks?.remove(task)
        }
        val bounty = task?.readingBounty
        // When no bounty arrives, the delegate stores null through saveEntity instead of
        // updateEntity.
        if (bounty != null) ReadingBountyDelegate.updateEntity(bounty) else ReadingBountyDelegate.saveEntity(null)
    }

    private fun parseReadingChallengeTask() {
        val task = getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "reading_challenge" }
        if (task != null) {
            getSpecialBenefitsModule()?.tasks?.remove(task)
        }
        ReadingChallengeDelegate.instance.setCurrentEntity(task?.readingChallenge)
    }

    private fun parseSeriesBookActTask() {
        val task = getGroup1Module()?.tasks?.firstOrNull { it.taskType == "series_book_act" }
        if (task != null) {
            getGroup1Module()?.tasks?.remove(task)
        }
        ContinueReadGiftDelegate.currentAct = task?.seriesBookAct
    }

    private fun parseSubscribeTask() {
        // The whole subscribe_task module is removed from the module list. Together with the
        // subscribe_read task from group1, it goes to VipDelegate as one call, and either of the
        // two may be null.
        val module = moduleEntities?.firstOrNull { it.moduleType == "subscribe_task" }
        if (module != null) {
            moduleEntities?.remove(module)
        }
        val task = getGroup1Module()?.tasks?.firstOrNull { it.taskType == "subscribe_read" }
        if (task != null) {
            getGroup1Module()?.tasks?.remove(task)
        }
        VipDelegate.updateSubscribe(module, task)
    }

    private fun parseUnlockChallengeTask() {
        val task = getSpecialBenefitsModule()?.tasks?.firstOrNull { it.taskType == "unlock_challenge" }
        if (task != null) {
            getSpecialBenefitsModule()?.tasks?.remove(task)
        }
        UnlockChallengeDelegate.instance.updateEntity(task?.unlockChallenge)
    }

    private fun requestThirdPartyClickGame(pkgName: String) {
        // mapOf keeps insertion order, so the query lists the parameters in this order. The
        // campaign book id falls back to 0 when CampaignConfig has none.
        val map = mapOf(
            "_token" to AccountUtil.getToken(),
            "app_name" to pkgName,
            "media_source" to "Joylit_source",
            "idf" to Utils.getIdentifier(wwkk.getContext()),
            "order_num" to BookCoinDelegate.getOrderNum().toString(),
            "book_id" to (CampaignConfig.getBookIdOutsideSpecialRange() ?: 0L).toString(),
            "appstore_media_source" to CampaignConfig.mediaSource,
            "click_id" to DeviceIdentifier.getId(wwkk.getContext()),
            "screen_width" to ScreenUtil.getScreenWidth().toString(),
            "screen_height" to ScreenUtil.getScreenHeight().toString(),
            "resolution" to "${ScreenUtil.getScreenHeight()}*${ScreenUtil.getScreenWidth()}",
            "redirect" to "https://play.google.com/store/apps/details?id=$pkgName"
        )
        val url = buildRequestUrl(
            "https://ad.sample-reader.example/i/thirdparty_clicks",
            map
        )
        mService.thirdPartyClick(url)
            .retryWhen(RetryWithDelay(1, 1000))
            .compose(RxUtils.schedulerIO2Main<Unit>())
            .subscribeEx(ThirdPartyClickGameObserver)
    }

    private fun requestThirdPartyClickReader(pkgName: String, bookId: Long?) {
        // A mutable map so that book_id can be appended last. It is added only for a positive id,
        // so a null or 0 bookId leaves it out, while the campaign id always goes in as
        // advertise_book_id.
        val map = mutableMapOf(
            "_token" to AccountUtil.getToken(),
            "app_name" to pkgName,
            "media_source" to "Joylit_source",
            "idf" to Utils.getIdentifier(wwkk.getContext()),
            "order_num" to BookCoinDelegate.getOrderNum().toString(),
            "advertise_book_id" to (CampaignConfig.getBookIdOutsideSpecialRange() ?: 0L).toString(),
            "appstore_media_source" to CampaignConfig.mediaSource,
            "click_id" to DeviceIdentifier.getId(wwkk.getContext()),
            "screen_width" to ScreenUtil.getScreenWidth().toString(),
            "screen_height" to ScreenUtil.getScreenHeight().toString(),
            "resolution" to "${ScreenUtil.getScreenHeight()}*${ScreenUtil.getScreenWidth()}",
            "redirect" to "https://play.google.com/store/apps/details?id=$pkgName"
        )
        if (bookId != null && bookId > 0) {
            map["book_id"] = bookId.toString()
        }

        val url = buildRequestUrl(
            "https://ad.sample-reader.example/i/thirdparty_clicks",
            map
        )

        mService.thirdPartyClick(url)
            .retryWhen(RetryWithDelay(1, 1000))
            .compose(RxUtils.schedulerIO2Main<Unit>())
            .subscribeEx(ThirdPartyClickReaderObserver)
    }
    private fun buildRequestUrl(baseUrl: String, params: Map<String, String>): String {
        // Only values are form-encoded; keys are used as written. For example, a value "a b"
        // becomes "a+b", while '*' in the resolution value stays unchanged.
        val query = params.entries.joinToString("&") { (k, v) -> "$k=${v.urlEncode()}" }
        // When the base URL already holds a query, the parameters are appended with '&' instead of
        // '?'.
        return if (baseUrl.contains("?")) "$baseUrl&$query" else "$baseUrl?$query"
    }

    private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

    private fun openPlayStore(context: Context, pkgName: String) {
        // A blank package name opens nothing.
        if (pkgName.isBlank()) {
            return
        }
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=$pkgName")
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            intent.`package` = "com.android.vending"
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
            // Android.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If the store app cannot be found, any app that handles the store URL is tried. When
            // none can, a toast is shown. Exceptions other than ActivityNotFoundException reach
            // the caller.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ToastUtils.show(R.string.joy_toast_011)
            }
        }
    }

    /**
     * Picks one badge in order of priority: an open sign-in (skipped when isOpen is true), then a
     * rebuy coupon with status 100, then a claimable ticket. For example, an unsigned day with
     * rewardNum 10 and vipSignExtraNum 5 posts (1, 15). Each call shown here passes false.
     */
    internal fun updateRewardStatus(isOpen: Boolean) {
        var rewardStatus = 0
        var rewardNum = 0
        if (!isOpen) {
            val signInTask = getTodaySignIn()
            if (signInTask != null && signInTask.hasSignIn == 0) {
                rewardStatus = 1
                rewardNum = signInTask.rewardNum + (getSignModule()?.vipSignExtraNum ?: 0)
            }
        }
        if (rewardStatus == 0) {
            val reBuyCoupon = CouponDelegate.getReBuyCoupon()
            if (reBuyCoupon != null && reBuyCoupon.status == 100) {
                rewardStatus = 2
                rewardNum = reBuyCoupon.maxDiscount
            }
        }
        if (rewardStatus == 0) {
            val welfareTicketEntity = UnlockTicketDelegate.getWelfareTicketEntity()
            if (welfareTicketEntity != null) {
                if (welfareTicketEntity.canGet()) {
                    rewardStatus = 3
                    rewardNum = welfareTicketEntity.ticketNum
                }
            }
        }
        // postValue can be called from any thread. Several posts made before the main thread runs
        // deliver only the last one.
        rewardStatusLiveData.postValue(Pair(rewardStatus, rewardNum))
    }

}

// The subscriptions use RefreshNewBookObserver and ThirdPartyClick*Observer (files of this package), which
// take the same roles; these objects stay as plain holders of the same callbacks.
private object RefreshNewBookCallback {
    fun onSuccess(t: WelfareCenterResult?) {
        // do nothing.
    }

    /**
     * Setting the flag again lets the next refreshNewBook call repeat the request.
     */
    fun onFailed(code: Int, message: String?) {
        WelfareManager.needRefreshNewBook = true
    }

}

/**
 * Both third-party click callbacks ignore the result and the error alike.
 */
private object ThirdPartyClickGameCallback {
    fun onSuccess(t: WelfareOnlyCodeResult?) {

    }

    fun onFailed(code: Int, message: String?) {

    }

}

private object ThirdPartyClickReaderCallback {
    fun onSuccess(t: WelfareOnlyCodeResult?) {

    }

    fun onFailed(code: Int, message: String?) {

    }

}
