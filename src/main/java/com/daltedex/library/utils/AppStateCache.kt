/*
 * Keeps per-user app state in PreferenceStore and mirrors each value in memory: mostly show-once
 * flags and counters for dialogs, pushes and floating icons, plus three records stored as Gson
 * JSON. Each field is read from the store when the object is first touched. Each setter writes the
 * store first and then the field, so getters answer from memory without touching the store.
 * refreshDayIfNew compares the saved day with ActiveDayTracker's today; on a change it calls
 * resetState, which clears the daily flags and counters, and only then saves the new day. Callers
 * that change a returned record must call its save method, or the change is lost on restart.
 */
package com.daltedex.library.utils

import com.daltedex.library.bean.SplashBookRecord
import com.daltedex.library.bean.WelfareBookTask
import com.daltedex.library.bean.WelfareContinueTask
import com.google.gson.Gson

/**
 * App 状态缓存对象，按天刷新。
 *
 * 互动弹窗的展示频率控制：
 *  1.每天最多弹一次：使用 XXXShow 系列字段存储是否弹窗。刷新时判断是否为新的一天，若为新的一天则重置状态。
 *  2.弹窗次数：使用 XXXShowTimes 字段存储已弹窗次数。
 */
object AppStateCache {

    /**
     * Store key for the day of the last daily reset; it is written only by setRefreshDayDate.
     */
    private const val KEY_REFRESH_DAY_DATE = "key_refresh_day_date"
    /**
     * Read once when the object is initialised; after that only setRefreshDayDate changes it, so
     * it holds the last day written through this object.
     */
    private var refreshDayDate: String = PreferenceStore.getString(KEY_REFRESH_DAY_DATE, "")

    /**
     * Persists before updating the cached field, so the stored day and the cached day agree once
     * this returns.
     */
    private fun setRefreshDayDate(date: String) {
        PreferenceStore.putString(KEY_REFRESH_DAY_DATE, date)
        refreshDayDate = date
    }

    /**
     * Returns the cached day string; it does not read the store again.
     */
    fun getRefreshDayDate(): String {
        return refreshDayDate
    }

    /**
     * 如果是新的一天，则复位缓存状态
     */
    fun refreshDayIfNew(): Boolean {
        // Today's value comes from ActiveDayTracker and is compared by plain string equality, so
        // any difference in the returned string counts as a new day.
        val newDate = ActiveDayTracker.getTodayDate()
        // Worked case: stored day A and today B differ, so state is reset, B is saved and true is
        // returned; a second call later with today still B finds them equal and returns false
        // without touching anything.
        if (refreshDayDate != newDate) {
            // The reset runs before the new day is saved, so if resetState throws, the old day
            // stays stored and the next call tries the reset again. Uses the default non-forced
            // reset, which keeps accumulated book records and the level-up flag.
            resetState()
            setRefreshDayDate(newDate)
            // True tells the caller that this very call did the daily reset, so per-day work can
            // follow it once.
            return true
        }
        return false
    }

    //region #AppStateCache# user rate dialog show
    private const val KEY_USER_RATE_DIALOG_SHOW = "key_user_rate_dialog_show"
    /**
     * Cleared by resetState, so it only blocks the rating dialog until the next day change.
     */
    private var userRateDialogShow: Boolean = PreferenceStore.getBoolean(KEY_USER_RATE_DIALOG_SHOW, false)

    fun setUserRateDialogShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_USER_RATE_DIALOG_SHOW, show)
        userRateDialogShow = show
    }

    fun isUserRateDialogShow(): Boolean {
        return userRateDialogShow
    }

//endregion user rate dialog show

    //region #AppStateCache# book coin first show v2
    private const val KEY_BOOK_COIN_FIRST_V2_SHOW = "key_book_coin_first_v2_show"
    /**
     * Cleared on each daily reset.
     */
    private var bookCoinFirstV2Show: Boolean = PreferenceStore.getBoolean(KEY_BOOK_COIN_FIRST_V2_SHOW, false)

    fun setBookCoinFirstV2Show(show: Boolean) {
        PreferenceStore.putBoolean(KEY_BOOK_COIN_FIRST_V2_SHOW, show)
        bookCoinFirstV2Show = show
    }

    fun isBookCoinFirstV2Show(): Boolean {
        return bookCoinFirstV2Show
    }

//endregion book coin first show v2

    //region #AppStateCache# noti bonus push show
    private const val KEY_NOTI_BONUS_PUSH_SHOW = "key_noti_bonus_push_show"
    /**
     * Cleared on each daily reset, unlike the dialog flag that follows it.
     */
    private var notiBonusPushShow: Boolean = PreferenceStore.getBoolean(KEY_NOTI_BONUS_PUSH_SHOW, false)

    fun setNotiBonusPushShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_NOTI_BONUS_PUSH_SHOW, show)
        notiBonusPushShow = show
    }

    fun isNotiBonusPushShow(): Boolean {
        return notiBonusPushShow
    }

//endregion noti bonus push show

    //region #AppStateCache# noti bonus dialog show
    private const val KEY_NOTI_BONUS_DIALOG_SHOW = "key_noti_bonus_dialog_show"
    /**
     * resetState never touches this flag, so once set it stays set across days until a caller sets
     * it back to false.
     */
    private var notiBonusDialogShow: Boolean = PreferenceStore.getBoolean(
        KEY_NOTI_BONUS_DIALOG_SHOW, false
    )

    fun setNotiBonusDialogShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_NOTI_BONUS_DIALOG_SHOW, show)
        notiBonusDialogShow = show
    }

    fun isNotiBonusDialogShow(): Boolean {
        return notiBonusDialogShow
    }

//endregion noti bonus dialog show

    //region #AppStateCache# login guide show
    private const val KEY_LOGIN_GUIDE_SHOW = "key_login_guide_show"
    /**
     * Cleared on each daily reset.
     */
    private var loginGuideShow: Boolean = PreferenceStore.getBoolean(KEY_LOGIN_GUIDE_SHOW, false)

    fun setLoginGuideShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_LOGIN_GUIDE_SHOW, show)
        loginGuideShow = show
    }

    fun isLoginGuideShow(): Boolean {
        return loginGuideShow
    }

//endregion login guide show

    //region #AppStateCache# 书币无广告卡展示标记
    private const val KEY_BOOK_COIN_NO_AD_CARDS_SHOW = "KEY_BOOK_COIN_NO_AD_CARDS_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var bookCoinNoAdCardsShow: Boolean =
        PreferenceStore.getBoolean(KEY_BOOK_COIN_NO_AD_CARDS_SHOW, false)

    fun setBookCoinNoAdCardsShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_BOOK_COIN_NO_AD_CARDS_SHOW, show)
        bookCoinNoAdCardsShow = show
    }

    fun isBookCoinNoAdCardsShow(): Boolean {
        return bookCoinNoAdCardsShow
    }

//endregion 书币无广告卡展示标记

    // region #AppStateCache# 福利新书任务缓存
    private const val KEY_WELFARE_NEW_BOOK_TASK_RECORD = "KEY_WELFARE_NEW_BOOK_TASK_RECORD"
    /**
     * Built once from stored JSON. A blank string, or JSON that Gson cannot parse, yields a fresh
     * default record instead of failing the object's initialisation.
     */
    private var welfareBookTask: WelfareBookTask = run {
        val json = PreferenceStore.getString(KEY_WELFARE_NEW_BOOK_TASK_RECORD)
        if (json.isBlank())
            WelfareBookTask()
        else try {
            // Gson fills the fields by reflection from the stored JSON, so renaming a field of
            // WelfareBookTask makes older saved values no longer map onto it.
            Gson().fromJson(
                json,
                WelfareBookTask::class.java
            )
        } catch (e: Exception) {
            WelfareBookTask()
        }
    }

    /**
     * Serialises the current in-memory record. Changes made through the object returned by
     * getWelfareBookTask are not stored until this is called.
     */
    fun saveWelfareBookTask() {
        val str = Gson().toJson(welfareBookTask)
        PreferenceStore.putString(KEY_WELFARE_NEW_BOOK_TASK_RECORD, str)
    }

    /**
     * Returns the live instance rather than a copy. resetState clears its lists in place, so a
     * reference a caller holds stays the one that gets saved.
     */
    fun getWelfareBookTask(): WelfareBookTask {
        return welfareBookTask
    }

    //endregion 福利新书任务缓存

    // region #AppStateCache# 福利连续任务缓存
    private const val KEY_WELFARE_CONTINUE_TASK_CACHE = "KEY_WELFARE_CONTINUE_TASK_CACHE"
    /**
     * Same fallback as the book task: blank or unparseable JSON gives a default
     * WelfareContinueTask.
     */
    private var welfareContinueTask: WelfareContinueTask = run {
        val json = PreferenceStore.getString(KEY_WELFARE_CONTINUE_TASK_CACHE)
        if (json.isBlank()) {
            WelfareContinueTask()
        } else try {
            Gson().fromJson(
                json,
                WelfareContinueTask::class.java
            )
        } catch (e: Exception) {
            WelfareContinueTask()
        }
    }

    /**
     * Writes whatever instance the field holds at call time, including the fresh one resetState
     * installs.
     */
    fun saveWelfareContinueTask() {
        val str = Gson().toJson(welfareContinueTask)
        PreferenceStore.putString(KEY_WELFARE_CONTINUE_TASK_CACHE, str)
    }

    /**
     * Returns the live instance, but resetState replaces it with a new object. A reference kept
     * from before a reset is therefore no longer the one saveWelfareContinueTask writes.
     */
    fun getWelfareContinueTask(): WelfareContinueTask {
        return welfareContinueTask
    }


//endregion 福利连续任务缓存

    //region #AppStateCache# 复购优惠券 push 展示
    private const val KEY_RE_BUY_COUPON_PUSH_SHOW = "KEY_RE_BUY_COUPON_PUSH_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var reBuyCouponPushShow: Boolean =
        PreferenceStore.getBoolean(KEY_RE_BUY_COUPON_PUSH_SHOW, false)

    fun setReBuyCouponPushShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_RE_BUY_COUPON_PUSH_SHOW, show)
        reBuyCouponPushShow = show
    }

    fun isReBuyCouponPushShow(): Boolean {
        return reBuyCouponPushShow
    }

    //endregion 复购优惠券 push 展示

    //region #AppStateCache# 复购优惠券解锁 push 展示
    private const val KEY_RE_BUY_COUPON_UNLOCK_PUSH_SHOW = "KEY_RE_BUY_COUPON_UNLOCK_PUSH_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var reBuyCouponUnlockPushShow: Boolean =
        PreferenceStore.getBoolean(KEY_RE_BUY_COUPON_UNLOCK_PUSH_SHOW, false)

    fun setReBuyCouponUnlockPushShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_RE_BUY_COUPON_UNLOCK_PUSH_SHOW, show)
        reBuyCouponUnlockPushShow = show
    }

    fun isReBuyCouponUnlockPushShow(): Boolean {
        return reBuyCouponUnlockPushShow
    }

//endregion 复购优惠券解锁 push 展示

    //region #AppStateCache# 阅读器解锁章节次数
    private const val KEY_READER_UNLOCK_CHAPTER_TIMES = "KEY_READER_UNLOCK_CHAPTER_TIMES"
    /**
     * Daily counter that resetState puts back to 0. Only get and set exist, so counting up means
     * reading the value and setting it plus one.
     */
    private var readerUnlockChapterTimes: Int =
        PreferenceStore.getInt(KEY_READER_UNLOCK_CHAPTER_TIMES, 0)

    fun setReaderUnlockChapterTimes(times: Int) {
        PreferenceStore.putInt(KEY_READER_UNLOCK_CHAPTER_TIMES, times)
        readerUnlockChapterTimes = times
    }

    fun getReaderUnlockChapterTimes(): Int {
        return readerUnlockChapterTimes
    }

//endregion 阅读器解锁章节次数

    //region #AppStateCache# 阅读挑战赛弹窗展示
    private const val KEY_READING_CHALLENGE_POPUP_SHOW = "KEY_READING_CHALLENGE_POPUP_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var readingChallengePopupShow: Boolean =
        PreferenceStore.getBoolean(KEY_READING_CHALLENGE_POPUP_SHOW, false)

    fun setReadingChallengePopupShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_READING_CHALLENGE_POPUP_SHOW, show)
        readingChallengePopupShow = show
    }

    fun isReadingChallengePopupShow(): Boolean {
        return readingChallengePopupShow
    }

//endregion 阅读挑战赛弹窗展示

    //region #AppStateCache# 阅读挑战赛等级提升
    private const val KEY_READING_CHALLENGE_LEVEL_UP = "KEY_READING_CHALLENGE_LEVEL_UP"
    /**
     * Only a forced reset clears this. The daily reset from refreshDayIfNew keeps it, so a
     * level-up mark survives day changes.
     */
    private var readingChallengeLevelUp: Boolean =
        PreferenceStore.getBoolean(KEY_READING_CHALLENGE_LEVEL_UP, false)

    fun setReadingChallengeLevelUp(levelUp: Boolean) {
        PreferenceStore.putBoolean(KEY_READING_CHALLENGE_LEVEL_UP, levelUp)
        readingChallengeLevelUp = levelUp
    }

    fun isReadingChallengeLevelUp(): Boolean {
        return readingChallengeLevelUp
    }

//endregion 阅读挑战赛等级提升

    //region #AppStateCache# 阅读悬赏弹窗展示
    private const val KEY_READING_BOUNTY_POPUP_SHOW = "KEY_READING_BOUNTY_POPUP_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var readingBountyPopupShow: Boolean =
        PreferenceStore.getBoolean(KEY_READING_BOUNTY_POPUP_SHOW, false)

    fun setReadingBountyPopupShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_READING_BOUNTY_POPUP_SHOW, show)
        readingBountyPopupShow = show
    }

    fun isReadingBountyPopupShow(): Boolean {
        return readingBountyPopupShow
    }

//endregion 阅读悬赏弹窗展示

    //region #AppStateCache# 阅读活动弹窗展示
    private const val KEY_READING_ACT_POPUP_SHOW = "KEY_READING_ACT_POPUP_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var readingActPopupShow: Boolean =
        PreferenceStore.getBoolean(KEY_READING_ACT_POPUP_SHOW, false)

    fun setReadingActPopupShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_READING_ACT_POPUP_SHOW, show)
        readingActPopupShow = show
    }

    fun isReadingActPopupShow(): Boolean {
        return readingActPopupShow
    }

//endregion 阅读活动弹窗展示

    //region #AppStateCache# expansion 弹窗展示次数累计
    private const val KEY_EXPANSION_POPUP_SHOW_TIMES = "KEY_EXPANSION_POPUP_SHOW_TIMES"
    /**
     * resetState does not touch this count, so it accumulates across days from 0 until a caller
     * sets it.
     */
    private var expansionPopupShowTimes: Int =
        PreferenceStore.getInt(KEY_EXPANSION_POPUP_SHOW_TIMES, 0)

    fun setExpansionPopupShowTimes(times: Int) {
        PreferenceStore.putInt(KEY_EXPANSION_POPUP_SHOW_TIMES, times)
        expansionPopupShowTimes = times
    }

    fun getExpansionPopupShowTimes(): Int {
        return expansionPopupShowTimes
    }

//endregion expansion 弹窗展示次数累计

    //region #AppStateCache# 每日一次充值活动弹窗展示
    private const val KEY_PURCHASE_ACT_POPUP_SHOW = "KEY_PURCHASE_ACT_POPUP_SHOW"
    /**
     * Cleared on each daily reset, which gives the once-a-day limit for this popup.
     */
    private var purchaseActPopupShow: Boolean =
        PreferenceStore.getBoolean(KEY_PURCHASE_ACT_POPUP_SHOW, false)

    fun setPurchaseActPopupShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_PURCHASE_ACT_POPUP_SHOW, show)
        purchaseActPopupShow = show
    }

    fun isPurchaseActPopupShow(): Boolean {
        return purchaseActPopupShow
    }

//endregion 每日一次充值活动弹窗展示

    //region #AppStateCache# 充值活动优惠券弹窗展示
    private const val KEY_PURCHASE_ACT_COUPON_POP_SHOW = "KEY_PURCHASE_ACT_COUPON_POP_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var purchaseActCouponPopShow: Boolean =
        PreferenceStore.getBoolean(KEY_PURCHASE_ACT_COUPON_POP_SHOW, false)

    fun setPurchaseActCouponPopShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_PURCHASE_ACT_COUPON_POP_SHOW, show)
        purchaseActCouponPopShow = show
    }

    fun isPurchaseActCouponPopShow(): Boolean {
        return purchaseActCouponPopShow
    }

//endregion 充值活动优惠券弹窗展示

    //region #AppStateCache# 充值活动充值数累计
    private const val KEY_PURCHASE_ACT_PURCHASE_NUM = "KEY_PURCHASE_ACT_PURCHASE_NUM"
    /**
     * Running purchase count for the activity, put back to 0 by each daily reset; callers read it
     * and set the new total.
     */
    private var purchaseActPurchaseNum: Int =
        PreferenceStore.getInt(KEY_PURCHASE_ACT_PURCHASE_NUM, 0)

    fun setPurchaseActPurchaseNum(num: Int) {
        PreferenceStore.putInt(KEY_PURCHASE_ACT_PURCHASE_NUM, num)
        purchaseActPurchaseNum = num
    }

    fun getPurchaseActPurchaseNum(): Int {
        return purchaseActPurchaseNum
    }

//endregion 充值活动充值数累计

    //region #AppStateCache# 充值活动图标是否主动关闭
    private const val KEY_PURCHASE_ACT_ICON_CLOSE = "KEY_PURCHASE_ACT_ICON_CLOSE"
    /**
     * Cleared on each daily reset, so a closed icon comes back the next day.
     */
    private var purchaseActIconClose: Boolean =
        PreferenceStore.getBoolean(KEY_PURCHASE_ACT_ICON_CLOSE, false)

    fun setPurchaseActIconClose(close: Boolean) {
        PreferenceStore.putBoolean(KEY_PURCHASE_ACT_ICON_CLOSE, close)
        purchaseActIconClose = close
    }

    fun isPurchaseActIconClose(): Boolean {
        return purchaseActIconClose
    }

//endregion 充值活动图标是否主动关闭

    //region #AppStateCache# 解锁券退出弹窗展示
    private const val KEY_UNLOCK_TICKET_EXIT_DLG_SHOW = "KEY_UNLOCK_TICKET_EXIT_DLG_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var unlockTicketExitDlgShow: Boolean =
        PreferenceStore.getBoolean(KEY_UNLOCK_TICKET_EXIT_DLG_SHOW, false)

    fun setUnlockTicketExitDlgShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_UNLOCK_TICKET_EXIT_DLG_SHOW, show)
        unlockTicketExitDlgShow = show
    }

    fun isUnlockTicketExitDlgShow(): Boolean {
        return unlockTicketExitDlgShow
    }
//endregion 解锁券退出弹窗展示

// region #AppStateCache# 主动关闭听书预览浮标
    private const val KEY_AUDIO_TRAILER_ICON_CLOSE = "KEY_AUDIO_TRAILER_ICON_CLOSE"
    /**
     * Cleared on each daily reset, so the floating icon can reappear the next day.
     */
    private var audioTrailerIconClose: Boolean =
        PreferenceStore.getBoolean(KEY_AUDIO_TRAILER_ICON_CLOSE, false)

    fun setAudioTrailerIconClose(close: Boolean) {
        PreferenceStore.putBoolean(KEY_AUDIO_TRAILER_ICON_CLOSE, close)
        audioTrailerIconClose = close
    }

    fun isAudioTrailerIconClose(): Boolean {
        return audioTrailerIconClose
    }
//endregion 主动关闭听书预览浮标

    //region #AppStateCache# 主动关闭 short trailer 预览浮标
    private const val KEY_SHORT_TRAILER_ICON_CLOSE = "KEY_SHORT_TRAILER_ICON_CLOSE"
    /**
     * Cleared on each daily reset.
     */
    private var shortTrailerIconClose: Boolean =
        PreferenceStore.getBoolean(KEY_SHORT_TRAILER_ICON_CLOSE, false)

    fun setShortTrailerIconClose(close: Boolean) {
        PreferenceStore.putBoolean(KEY_SHORT_TRAILER_ICON_CLOSE, close)
        shortTrailerIconClose = close
    }

    fun isShortTrailerIconClose(): Boolean {
        return shortTrailerIconClose
    }
//endregion 主动关闭 short trailer 预览浮标

    //region #AppStateCache# 活动书籍启动页展示
    private const val KEY_CAMP_BOOK_SPLASH_SHOW = "KEY_CAMP_BOOK_SPLASH_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var campBookSplashShow: Boolean =
        PreferenceStore.getBoolean(KEY_CAMP_BOOK_SPLASH_SHOW, false)

    fun setCampBookSplashShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_CAMP_BOOK_SPLASH_SHOW, show)
        campBookSplashShow = show
    }

    fun isCampBookSplashShow(): Boolean {
        return campBookSplashShow
    }
//endregion 活动书籍启动页展示

//region #AppStateCache# 今日高价 dlg 已展示
    private const val KEY_HIGH_PRICE_DLG_SHOW = "KEY_HIGH_PRICE_DLG_SHOW"
    /**
     * Cleared on each daily reset, while the pay time below is kept.
     */
    private var highPriceDlgShow: Boolean =
        PreferenceStore.getBoolean(KEY_HIGH_PRICE_DLG_SHOW, false)

    fun setHighPriceDlgShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_HIGH_PRICE_DLG_SHOW, show)
        highPriceDlgShow = show
    }

    fun isHighPriceDlgShow(): Boolean {
        return highPriceDlgShow
    }

//endregion 今日高价 dlg 已展示

    //region #AppStateCache# 高价 dlg 支付时间
    private const val KEY_HIGH_PRICE_DLG_PAY_TIME = "KEY_HIGH_PRICE_DLG_PAY_TIME"
    /**
     * resetState does not clear this, and it reads 0 when nothing was stored. It uses a different
     * key from getHighPayTime, so the two times are independent values.
     */
    private var highPricePayTime: Long =
        PreferenceStore.getLong(KEY_HIGH_PRICE_DLG_PAY_TIME, 0L)

    fun setHighPricePayTime(payTime: Long) {
        PreferenceStore.putLong(KEY_HIGH_PRICE_DLG_PAY_TIME, payTime)
        highPricePayTime = payTime
    }

    fun getHighPricePayTime(): Long {
        return highPricePayTime
    }

//endregion 高价 dlg 支付时间

    //region #AppStateCache# 冷启动 app 的次数累计，每日重置
    private const val KEY_COLD_START_APP_TIMES = "KEY_COLD_START_APP_TIMES"
    /**
     * Put back to 0 by each daily reset. It is a separate key from the coldStartTime property at
     * the end of this object, which resetState leaves alone.
     */
    private var coldStartAppTimes: Int =
        PreferenceStore.getInt(KEY_COLD_START_APP_TIMES, 0)

    fun setColdStartAppTimes(times: Int) {
        PreferenceStore.putInt(KEY_COLD_START_APP_TIMES, times)
        coldStartAppTimes = times
    }

    fun getColdStartAppTimes(): Int {
        return coldStartAppTimes
    }

//endregion 冷启动 app 的次数累计

    //region # 启动页书籍记录# S 开头字段：SplashBook
    private const val KEY_SPLASH_BOOK_RECORD = "KEY_SPLASH_BOOK_RECORD"
    /**
     * An explicit getSplashBookRecord() function is declared below, so the property getter is
     * renamed on the JVM; without this the two would clash with the same signature.
     */
    @get:JvmName("readSplashBookRecord")
    var splashBookRecord: SplashBookRecord
        /**
         * Only the init block assigns it; resetState changes the record's contents in place
         * instead of replacing it.
         */
        private set

    /**
     * The property has no initialiser, so this block must assign it. It uses the same fallback as
     * the welfare records for blank or unparseable JSON.
     */
    init {
        val json: String = PreferenceStore.getString(KEY_SPLASH_BOOK_RECORD)
        splashBookRecord = if (json.isBlank()) {
            SplashBookRecord()
        } else try {
            Gson().fromJson(
                json,
                SplashBookRecord::class.java
            )
        } catch (e: Exception) {
            SplashBookRecord()
        }
    }

    /**
     * Needed after any change to the record's contents, including the in-place clearing done by
     * resetState.
     */
    fun saveSplashBookRecord() {
        val json = Gson().toJson(splashBookRecord)
        PreferenceStore
            .putString(KEY_SPLASH_BOOK_RECORD, json)
    }

    /**
     * Returns the same live object as the property; changes made to it persist only through
     * saveSplashBookRecord.
     */
    fun getSplashBookRecord(): SplashBookRecord {
        return splashBookRecord
    }
//endregion 启动页书籍记录

    //region #AppStateCache# 支付成功 VIP 引导已展示
    private const val KEY_PURCHASE_SUCCESS_VIP_GUIDE_SHOW = "KEY_PURCHASE_SUCCESS_VIP_GUIDE_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var purchaseSuccessVipGuideShow: Boolean =
        PreferenceStore.getBoolean(KEY_PURCHASE_SUCCESS_VIP_GUIDE_SHOW, false)

    fun setPurchaseSuccessVipGuideShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_PURCHASE_SUCCESS_VIP_GUIDE_SHOW, show)
        purchaseSuccessVipGuideShow = show
    }

    fun isPurchaseSuccessVipGuideShow(): Boolean {
        return purchaseSuccessVipGuideShow
    }
//endregion 支付成功 VIP 引导已展示

    //region #AppStateCache# 支付成功 VIP 引导次数累计
    private const val KEY_PURCHASE_SUCCESS_VIP_GUIDE_TIMES = "KEY_PURCHASE_SUCCESS_VIP_GUIDE_TIMES"
    /**
     * Not cleared by resetState, so this count keeps growing across days while the flag above it
     * resets daily.
     */
    private var purchaseSuccessVipGuideTimes: Int =
        PreferenceStore.getInt(KEY_PURCHASE_SUCCESS_VIP_GUIDE_TIMES, 0)

    fun setPurchaseSuccessVipGuideTimes(times: Int) {
        PreferenceStore.putInt(KEY_PURCHASE_SUCCESS_VIP_GUIDE_TIMES, times)
        purchaseSuccessVipGuideTimes = times
    }

    fun getPurchaseSuccessVipGuideTimes(): Int {
        return purchaseSuccessVipGuideTimes
    }

//endregion 支付成功 VIP 引导次数累计

    //region #AppStateCache# 用户当前是否关闭节日活动浮标
    private const val KEY_ACT_FESTIVAL_FLOAT_CLOSE = "KEY_ACT_FESTIVAL_FLOAT_CLOSE"
    /**
     * Cleared on each daily reset, so a closed festival float returns the next day.
     */
    private var actFestivalFloatClose = PreferenceStore.getBoolean(KEY_ACT_FESTIVAL_FLOAT_CLOSE, false)

    fun setActFestivalFloatClose(close: Boolean ) {
        PreferenceStore.putBoolean(KEY_ACT_FESTIVAL_FLOAT_CLOSE, close)
        actFestivalFloatClose = close
    }

    fun isActFestivalFloatClose(): Boolean {
        return actFestivalFloatClose
    }
//endregion 用户当前是否关闭节日活动浮标

    //region #AppStateCache# 节日活动（2024 圣诞活动）指引弹窗是否已展示
    private const val KEY_ACT_FESTIVAL_GUIDE_POP_SHOW_christmas_2024 = "KEY_ACT_FESTIVAL_GUIDE_POP_SHOW_christmas_2024"
    /**
     * Cleared on each daily reset, so the guide popup may show once per day.
     */
    private var actFestivalGuidePopShowChristmas2024 = PreferenceStore
            .getBoolean(KEY_ACT_FESTIVAL_GUIDE_POP_SHOW_christmas_2024, false)

    fun setActFestivalGuidePopShowChristmas2024(show: Boolean) {
        PreferenceStore
            .putBoolean(KEY_ACT_FESTIVAL_GUIDE_POP_SHOW_christmas_2024, show)
        actFestivalGuidePopShowChristmas2024 = show
    }

    fun isActFestivalGuidePopShowChristmas2024(): Boolean {
        return actFestivalGuidePopShowChristmas2024
    }
//endregion 节日活动（2024 圣诞活动）指引弹窗是否已展示

    //region #AppStateCache# 签到前阅读器解锁章节数
    private const val KEY_READER_UNLOCK_CHAPTER_NUM_BEFORE_SIGN = "KEY_READER_UNLOCK_CHAPTER_NUM_BEFORE_SIGN"
    /**
     * Put back to 0 by each daily reset.
     */
    private var readerUnlockChapterNumBeforeSign: Int =
        PreferenceStore.getInt(KEY_READER_UNLOCK_CHAPTER_NUM_BEFORE_SIGN, 0)

    fun setReaderUnlockChapterNumBeforeSign(num: Int) {
        PreferenceStore.putInt(KEY_READER_UNLOCK_CHAPTER_NUM_BEFORE_SIGN, num)
        readerUnlockChapterNumBeforeSign = num
    }

    fun getReaderUnlockChapterNumBeforeSign(): Int {
        return readerUnlockChapterNumBeforeSign
    }

//endregion 签到前阅读器解锁章节数

    //region #AppStateCache# 阅读器签到是否已展示
    private const val KEY_READER_CHECK_IN_SHOW = "KEY_READER_CHECK_IN_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var readerCheckInShow: Boolean =
        PreferenceStore.getBoolean(KEY_READER_CHECK_IN_SHOW, false)

    fun setReaderCheckInShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_READER_CHECK_IN_SHOW, show)
        readerCheckInShow = show
    }

    fun isReaderCheckInShow(): Boolean {
        return readerCheckInShow
    }

//endregion 阅读器签到是否已展示

    //region #AppStateCache# 用户今日是否已经完成支付
    private const val KEY_USER_HAS_PURCHASE_TODAY = "KEY_USER_HAS_PURCHASE_TODAY"
    /**
     * Cleared on each daily reset, which limits it to the current day.
     */
    private var userHasPurchaseToday: Boolean =
        PreferenceStore.getBoolean(KEY_USER_HAS_PURCHASE_TODAY, false)

    fun setUserHasPurchaseToday(show: Boolean) {
        PreferenceStore.putBoolean(KEY_USER_HAS_PURCHASE_TODAY, show)
        userHasPurchaseToday = show
    }

    fun isUserHasPurchaseToday(): Boolean {
        return userHasPurchaseToday
    }

//endregion 用户今日是否已经完成支付

    //region #AppStateCache# 用户落地页浮标关闭
    private const val KEY_NOBID_LANDING_FLOAT_CLOSE = "KEY_NOBID_LANDING_FLOAT_CLOSE"
    /**
     * Cleared on each daily reset.
     */
    private var nobidLandingFloatClose = PreferenceStore.getBoolean(KEY_NOBID_LANDING_FLOAT_CLOSE, false)

    fun setNobidLandingFloatClose(close: Boolean) {
        PreferenceStore.putBoolean(KEY_NOBID_LANDING_FLOAT_CLOSE, close)
        nobidLandingFloatClose = close
    }

    fun isNobidLandingFloatClose() = nobidLandingFloatClose

//endregion 用户落地页浮标关闭

    //region #AppStateCache# 系列书连续阅读奖励弹窗展示标记
    private const val KEY_SERIES_BOOK_CONTINUE_READ_GIFT_DLG_SHOW = "KEY_SERIES_BOOK_CONTINUE_READ_GIFT_DLG_SHOW"
    /**
     * Cleared on each daily reset.
     */
    private var seriesBookContinueReadGiftDlgShow: Boolean =
        PreferenceStore.getBoolean(KEY_SERIES_BOOK_CONTINUE_READ_GIFT_DLG_SHOW, false)

    fun setSeriesBookContinueReadGiftDlgShow(show: Boolean) {
        PreferenceStore.putBoolean(KEY_SERIES_BOOK_CONTINUE_READ_GIFT_DLG_SHOW, show)
        seriesBookContinueReadGiftDlgShow = show
    }

    fun isSeriesBookContinueReadGiftDlgShow(): Boolean {
        return seriesBookContinueReadGiftDlgShow
    }
//endregion 系列书连续阅读奖励弹窗展示标记

    /**
     * 重置 AppStateCache 的状态
     * isForceReset 为 true 时同时清空累计的书籍记录和挑战赛等级提升标记
     */
    fun resetState(isForceReset: Boolean = false) {
        // Each setter here persists on its own, so the reset is a run of separate store writes.
        // Values not listed, such as notiBonusDialogShow, expansionPopupShowTimes,
        // highPricePayTime, purchaseSuccessVipGuideTimes and the refresh day itself, keep their
        // values.
        setBookCoinFirstV2Show(false)
        setBookCoinNoAdCardsShow(false)
        // A new instance replaces the old one and is saved at once. Any reference taken earlier
        // from getWelfareContinueTask is now detached from storage.
        welfareContinueTask = WelfareContinueTask()
        saveWelfareContinueTask()
        welfareBookTask.apply {
            if (isForceReset) {
                // Only a forced reset drops the accumulated list of all books; a daily reset keeps
                // it.
                this.allBooks.clear()
            }
            // Today's list is emptied on every reset, forced or not, and the same instance is
            // kept.
            this.todayBooks.clear()
        }
        // Persists the in-place clearing above; without this the stored JSON would still hold the
        // old lists.
        saveWelfareBookTask()
        setNotiBonusPushShow(false)
        setLoginGuideShow(false)
        setReBuyCouponPushShow(false)
        setReBuyCouponUnlockPushShow(false)
        // Counter back to 0 for the new day.
        setReaderUnlockChapterTimes(0)
        setReadingChallengePopupShow(false)
        if (isForceReset) {
            // Skipped on daily resets, so a level-up mark outlives day changes unless a forced
            // reset is requested.
            setReadingChallengeLevelUp(false)
        }
        setReadingBountyPopupShow(false)
        setReadingActPopupShow(false)
        setActFestivalFloatClose(false)
        setActFestivalGuidePopShowChristmas2024(false)
        setPurchaseActPopupShow(false)
        setPurchaseActCouponPopShow(false)
        setPurchaseActPurchaseNum(0)
        setPurchaseActIconClose(false)
        setUserRateDialogShow(false)
        setUnlockTicketExitDlgShow(false)
        setAudioTrailerIconClose(false)
        setShortTrailerIconClose(false)
        setCampBookSplashShow(false)
        setHighPriceDlgShow(false)
        // Resets coldStartAppTimes only; the coldStartTime property uses its own key and is not
        // touched.
        setColdStartAppTimes(0)
        splashBookRecord.apply {
            if (isForceReset) {
                // A forced reset also forgets which books were ever shown on the splash page and
                // their show counts.
                this.sShowBooks.clear()
                this.sBookShowTimes.clear()
            }
            // Every reset, forced or not, clears the today-shown flag and today's book list, so
            // the splash book can be shown again.
            this.sTodayShow = false
            this.sTodayShowBooks.clear()
        }
        // Saves the record after its in-place changes; skipping this would restore the old
        // contents on the next start.
        saveSplashBookRecord()
        setPurchaseSuccessVipGuideShow(false)
        setReaderUnlockChapterNumBeforeSign(0)
        setReaderCheckInShow(false)
        setUserHasPurchaseToday(false)
        setNobidLandingFloatClose(false)
        setSeriesBookContinueReadGiftDlgShow(false)
    }

    /**
     * Unlike the fields above, these three keys have no in-memory copy. Their accessors read or
     * write PreferenceStore on each call, and resetState clears none of them.
     */
    private const val KEY_COLD_START_TIME = "key_cold_start_time"
    private const val KEY_HIGH_PAY_TIME = "key_high_pay_time"
    private const val KEY_LAST_PURCHASE_TIME = "key_last_purchase_time"

    /** How often the app was cold started. */
    var coldStartTime: Int
        get() = PreferenceStore.getInt(KEY_COLD_START_TIME, 0)
        set(value) = PreferenceStore.putInt(KEY_COLD_START_TIME, value)

    /** When the high-price offer was last bought (ms; 0 if never). */
    fun setHighPayTime(time: Long) = PreferenceStore.putLong(KEY_HIGH_PAY_TIME, time)

    /**
     * Reads the store on every call and returns 0 when nothing was stored. It is independent of
     * getHighPricePayTime, which uses another key.
     */
    fun getHighPayTime(): Long = PreferenceStore.getLong(KEY_HIGH_PAY_TIME, 0L)

    /** Remembers when coins were last bought (ms). */
    fun recordPurchaseTime(time: Long) = PreferenceStore.putLong(KEY_LAST_PURCHASE_TIME, time)

    /** The stored day of the last daily reset, as saved (same as [getRefreshDayDate]). */
    fun getRefreshDayDateOriginal(): String = getRefreshDayDate()
}
