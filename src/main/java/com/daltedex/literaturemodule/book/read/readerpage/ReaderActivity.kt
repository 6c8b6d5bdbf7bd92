/*
 * Runs the reading screen: onBundleReady reads a BookReadEntrance from the intent, builds a
 * NetPageFactory over view_reader and asks the presenter to load the book. The presenter callbacks
 * (onBookLoaded, onChaptersLoaded, onChapterContentLoaded) open chapters. The page-engine
 * callbacks (onChapterChange, onPageShown, requestChapters, onOpenChapter) then refresh the menus,
 * catalogue, seek bar and welfare banners. Touches, volume keys, the seek bar and catalogue clicks
 * all end in readFactory skip calls, most of them preceded by recordPageTurn and
 * ReadingRecorder.startPage so page-read reports stay paired. onResume and onPause mirror each
 * other: one starts reading timers and applies the reader's screen timeout, the other saves a
 * ReadRecord, stops the timers and restores the system timeout. Flags such as paused,
 * needEntranceJump, firstOpenChapter and skipFocusRefresh carry decisions from one callback to a
 * later one.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadTimeRecorder
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.base.tplog.TLog
import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.dialer.base.account.user.UserInfoManager as UserStateManager
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor
import com.daltedex.dialer.base.pref.PrefEssentialUtil
import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.adjust.CampaignConfig as AdjustHelper
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.app.DeepLinkState
import com.daltedex.library.bean.BooKDownLoadEvent
import com.daltedex.library.core.AppHostUrlEnvironment
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ActiveDayTracker as AppLaunchUtil
import com.daltedex.library.utils.DensityUtil
import com.daltedex.library.core2.GlobalConfig
import com.daltedex.library.utils.HandlerUtils as HandlerUtil
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.library.utils.NetworkUtils as NetUtil
import com.daltedex.library.utils.NetworkReceiver
import com.daltedex.library.utils.NotificationPermissionUtils as NotificationUtil
import com.daltedex.library.utils.ResUtils as ResUtil
import com.daltedex.library.utils.PrefsManager as SPUtil
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.ToastUtils as ToastUtil
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.aop.model.EventParams as TraceModel
import com.daltedex.literaturemodule.aop.model.appendSource as withFrom
import com.daltedex.literaturemodule.aop.model.appendDataLoadType as withLoadType
import com.daltedex.literaturemodule.audio.AudioManager
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.catalog.OnCatalogClickListener
import com.daltedex.literaturemodule.book.read.contract.IReaderPresenter
import com.daltedex.literaturemodule.book.read.contract.IReaderView
import com.daltedex.literaturemodule.book.read.feedback.bean.ReadFeedbackEntrance
import com.daltedex.literaturemodule.book.read.life.ReadActivityLifecycleObserver
import com.daltedex.literaturemodule.book.read.presenter.ReaderPresenter
import com.daltedex.literaturemodule.book.read.readerpage.bean.Font
import com.daltedex.literaturemodule.book.read.readerpage.bean.KeyValue
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRecord
import com.daltedex.literaturemodule.book.read.readerpage.bean.RespFonts
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.read.readerpage.local.LocalReadConfig
import com.daltedex.literaturemodule.book.read.readerpage.local.LocalReadTheme
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReadSettingManager
import com.daltedex.literaturemodule.book.read.readerpage.tip.ReaderTipManager
import com.daltedex.literaturemodule.book.read.util.ReadTimeCounter
import com.daltedex.literaturemodule.book.read.view.ReadBottomExpView
import com.daltedex.literaturemodule.book.read.view.ReadErrorView
import com.daltedex.literaturemodule.book.read.view.ReadGuideView
import com.daltedex.literaturemodule.book.read.view.ReadNotiPushView
import com.daltedex.literaturemodule.book.read.view.ReadTopView
import com.daltedex.literaturemodule.book.read.view.ReaderBookCoverView
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.book.share.BookDetailShareDialog
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.chapter.lock.ChapterLockHelper
import com.daltedex.literaturemodule.coin.BookCoinNotiBonusDialog
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.commercial.core.AbsCallbackImplActivity
import com.daltedex.literaturemodule.commercial.core.AdViewRenderer
import com.daltedex.literaturemodule.commercial.core.CommercialViewCache
import com.daltedex.literaturemodule.commercial.util.PageTypeUtil
import com.daltedex.literaturemodule.commercial.util.ReadUnlockManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.dialog.DialogQueueManager
import com.daltedex.literaturemodule.global.BookNavigator as IntentHelper
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.permission.NotificationPermission as NotiPermissionHelper
import com.daltedex.literaturemodule.splash.camp.CampBookDelegate
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.track.PageTracker as PageTracer
import com.daltedex.literaturemodule.utils.ClickUtil
import com.daltedex.library.utils.DensityUtil as DisplayUtil
import app.util.json.DrawableUtil
import com.daltedex.literaturemodule.utils.ViewBackgroundHelper as EyeCareHelper
import com.daltedex.literaturemodule.utils.BrightnessUtils as ScreenSettingUtil
import com.daltedex.library.utils.ToastUtils as ToastHelper
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate
import com.dalmeria.readerlib.anim.PageAnimation
import com.dalmeria.readerlib.listener.OnPageChangeListener
import com.dalmeria.readerlib.listener.TouchListener
import com.dalmeria.readerlib.model.ChapterData
import com.dalmeria.readerlib.model.ContentData
import com.dalmeria.readerlib.model.LinkableData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ViewData
import com.dalmeria.readerlib.page.PageFactory
import com.dalmeria.readerlib.page.PageMode
import com.dalmeria.readerlib.page.PageStatus
import com.dalmeria.readerlib.util.ReadPageManager
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.lang.ref.SoftReference
import kotlinx.android.synthetic.main.activity_reader.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.utils.DimenUtil
import com.daltedex.readerad.ui.AdBaseView

/**
 * 阅读页
 */
class ReaderActivity : AbsCallbackImplActivity(), IReaderView,
        ReadGuideView.GuideListener, IBookShelfListener, OnPageChangeListener {
    /**
     * Set before the book or its chapter list is reloaded. onChaptersLoaded consumes it once,
     * reopening at bookReadEntrance's chapterId and pagePos. While it is true, the delayed retry
     * in onWindowFocusChanged also reopens the chapter.
     */
    private var needEntranceJump = false
    /**
     * Zero until the first onChapterChange stores the chapter index there; only while it is zero
     * may the detail-page skip to page 1 run. A first index of 0 leaves it at 0, so the check runs
     * again on the next chapter change.
     */
    private var initialChapterPos = 0
    /**
     * Taken from the "BOOK_FROM_KEY" extra, or empty when that is absent. It is compared with
     * "BOOK_FROM_DETAIL", "from_first_camp" and "notification" and is sent as "from" in
     * path_read_data.
     */
    private var fromSource: String = ""
    /**
     * Read and written only inside synchronized(batteryReceiver). It becomes true on the IO thread
     * once registration has run, and onDestroy unregisters only when it is true, then clears it.
     */
    private var receiverRegistered = false
    /**
     * Key "chapterId_position" of the page passed to the last onPageShown; showPageTip runs only
     * when the same key arrives twice in a row.
     */
    private var lastPageKey: String = ""
    /**
     * Rebuilt by onFontsLoaded with the system entry at index 0, handed to the bottom panel on
     * each refresh request, and emptied in onDestroy.
     */
    private val fontList = arrayListOf<Font>()
    /**
     * Holds the RxEventBus subscriptions made in setupBottomExpListener, so
     * unregisterProgressUpdate can dispose them all together.
     */
    private val disposables = arrayListOf<Disposable>()
    /**
     * Null until the first onChapterChange, which enables full screen because of it. After that it
     * holds the pageIndex from the latest onChapterChange, so the full-screen setup runs only
     * once.
     */
    private var lastChapterIndex: Int? = null
    /**
     * Set when the reader opens another screen (settings, book detail) or a bookmark is requested.
     * The next focus gain clears it instead of calling hideSystemUi, so system bars are left alone
     * exactly once.
     */
    private var skipFocusRefresh = false
    /**
     * From the "is_from_third_party" extra; when true, exitReader calls IntentHelper.backToMain(0)
     * before finishing.
     */
    private var fromThirdParty = false
    /**
     * Nonzero while a notification-permission request is pending: 8 is set by the bonus event and
     * 9 by the push banner click. onResume reports it if notifications are now enabled and resets
     * it to 0 either way, so each request is checked once.
     */
    private var notifySourceCode = 0
    private var networkChanged = false
    /**
     * While false, setFullScreen returns at once, so menu toggles before the first chapter change
     * leave the window flags untouched.
     */
    private var fullScreenEnabled = false
    private var chapterLoaded = false
    /**
     * Created in initListener and unregistered in onDestroy.
     */
    private var networkReceiver: NetworkReceiver? = null

    /**
     * 200 ms slide-out, loaded on first use and reused both for view_read_top and for
     * view_noti_push.
     */
    private val topOutAnim: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_top_out).apply {
            duration = 200L
        }
    }
    /**
     * Slide-in counterpart of topOutAnim; no duration is set here, so the one in the animation
     * resource applies.
     */
    private val topInAnim: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_top_in).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
    }
    /**
     * Hides view_read_bottom_exp in toggleMenu, with the same 200 ms as the top bar.
     */
    private val bottomOutAnim: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out).apply {
            duration = 200L
        }
    }
    /**
     * Shows view_read_bottom_exp in toggleMenu, eased in and out.
     */
    private val bottomInAnim: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
    }
    /**
     * Request code for the system write-settings screen opened by setSystemScreenTimeout.
     * onActivityResult matches it to apply the pending screenTimeout once the permission has been
     * granted.
     */
    private val writeSettingsRequestCode = 1001

    /**
     * Moves view_read_welfare 56 dp down over 400 ms when the menu opens; welfareUpAnim brings it
     * back to 0 when the menu closes. Both are lazy because they need the inflated view.
     */
    private val welfareDownAnim: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(
                view_read_welfare, "translationY", 0f, DimenUtil.dp2px(56f).toFloat()
        ).apply {
            duration = 400L
            interpolator = AccelerateDecelerateInterpolator()
        }
    }
    private val welfareUpAnim: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(
                view_read_welfare, "translationY", DimenUtil.dp2px(56f).toFloat(), 0f
        ).apply {
            duration = 200L
        }
    }

    /**
     * Sets padding, text size, and a night or day rounded background for tv_setting.
     * applyReaderTheme calls this first and then replaces the background and text colour, so on
     * that path only the padding and the 10 dp text size from here remain.
     */
    private fun applySettingButtonStyle() {
        val padding = DisplayUtil.dp2px(8f)
        tv_setting.setPadding(padding, 0, padding, 0)
        if (nightMode) {
            tv_setting.background = DrawableUtil.createRoundRect(Color.parseColor("#0DFFFFFF"), 4)
            tv_setting.setTextColor(Color.parseColor("#FFA6A6A6"))
        } else {
            tv_setting.background = DrawableUtil.createRoundRect(Color.parseColor("#0DFF3D01"), 4)
            tv_setting.setTextColor(Color.parseColor("#99A83200"))
        }
        tv_setting.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
    }

    /**
     * Immersive sticky mode with status and navigation bars hidden and content laid out behind
     * them. It runs from setupViewListeners, from setFullScreen(true) and on focus gain unless
     * skipFocusRefresh is set.
     */
    private fun hideSystemUi() {
        val view = window.decorView
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.BLACK
    }

    /**
     * Disposes every stored subscription and then empties the list, so a second call does nothing.
     */
    private fun unregisterProgressUpdate() {
        Logger.logDebug(TAG, "unRegisterUpdateProgress")
        disposables.forEach { it.dispose() }
        disposables.clear()
    }

    /**
     * Sets the top bar's download indicator from the book's stored state and its download task.
     * Branches on the task's status compared as a string: "3" shows state 2 with a percentage;
     * "-2" and "-1" show the same and then restart the task; "-3" shows state 3 only when the
     * local book has hasDownLoad; any other status resets to state 1. With no entrance or no task,
     * only the first two checks apply.
     */
    private fun updateDownloadState() {
        // Resets the indicator first, so the view is defined even when no entrance or task exists.
        showDownloadProgress(1, "0.0")
        val readEntrance = bookReadEntrance
        readEntrance?.let { entrance ->
            val localBook = BookRepository.getInstance().getBookById(entrance.bookId)
            // A book already downloaded shows state 3 before the task is read; the task branches
            // below may overwrite it.
            if (localBook != null && localBook.hasDownLoad) {
                showDownloadProgress(3, "0.0")
            }
            val task = BookRepository.getInstance().getDownloadTask(entrance.bookId.toString())
            task?.also {
                val status = it.status.toString()
                when {
                    "3" == status -> {
                        presenter()?.hideMenu()
                        presenter()?.hideLoading()
                        // Percentage built from the task's small-file counters by
                        // BookRepository.formatProgress.
                        val percent = BookRepository.getInstance().formatProgress(it.smallFileSoFarBytes, it.smallFileTotalBytes)
                        showDownloadProgress(2, percent)
                    }
                    "-2" == status || "-1" == status -> {
                        presenter()?.hideMenu()
                        presenter()?.hideLoading()
                        val percent = BookRepository.getInstance().formatProgress(it.smallFileSoFarBytes, it.smallFileTotalBytes)
                        showDownloadProgress(2, percent)
                        // Because of this pair, calling updateDownloadState while the task has one
                        // of these statuses starts the same task again.
                        it.reuse()
                        it.start()
                    }
                    "-3" == status -> {
                        if (localBook?.hasDownLoad == true) {
                            showDownloadProgress(3, "0.0")
                        }
                    }
                    else -> showDownloadProgress(1, "0.0")
                }
            }
        }
    }

    /**
     * Reads elapsedRealtime, so clock changes do not skew the value. Example: readStartTime 10,000
     * ms and now 70,000 ms give read_time 60000. The reporter is flushed right away because this
     * runs from onPause.
     */
    private fun reportReadTime() {
        val params = HashMap<String, Any>()
        val readTime = SystemClock.elapsedRealtime() - readStartTime
        params["read_time"] = readTime
        currentBook?.let { params["read_book"] = it.bookId }
        EventReporter.reportPath("path_read", params)
        EventReporter.flush()
    }

    /**
     * Installed on the page factory in initData.
     */
    private val pageParseInterceptor: ReaderPageParseInterceptor by lazy { ReaderPageParseInterceptor(this) }
    /**
     * Empty model used only for the listen entrance: its click intent and its LISTEN_SHOW and
     * LISTEN_CLICK records. It is separate from the book's own ntuModel.
     */
    private val ntuModel: NtuModel by lazy { NtuModelBuilder.createEmpty() }
    /**
     * Coins offered for enabling notifications: unlock cost plus 2, clamped to 50..200. It is
     * passed to finishNotificationTask and reset to 0 once that task calls back.
     */
    private var bonusCoin = 0
    /**
     * True once the no-ad-card reminder has been handled in onOpenChapter; cleared again when the
     * card is found expired.
     */
    private var noAdCardPrompted = false
    private var screenTimeout = 0
    /**
     * Persisted under "READER_NO_AD_CARD_VALID" and changed only through setNoAdCardValid, so
     * memory and preferences agree. onOpenChapter compares it with the live card state to detect
     * activation or expiry.
     */
    private var noAdCardValid = SPUtil.getInstance().getBoolean("READER_NO_AD_CARD_VALID", false)

    /**
     * onCoverShown renders the cover view into a bitmap at view_reader's measured size, caches it
     * behind a SoftReference and redraws the page. onAddToShelf goes through the presenter like
     * the top-bar button.
     */
    private var bookCoverListener: ReaderBookCoverView.OnBookCoverListener = object : ReaderBookCoverView.OnBookCoverListener {
        override fun onCoverShown() {
            val bitmap = AdViewRenderer.render(null, bookCoverView(),
                    view_reader.measuredWidth, view_reader.measuredHeight)
            setCachedBitmap(SoftReference(bitmap))
            drawCurPage()
        }

        override fun onAddToShelf() {
            presenter()?.addShelf()
        }
    }

    /**
     * From entrance.isAutoAddShelf; together with isRecommend and shelfCrs it gates
     * installReaderInterceptors.
     */
    private var autoAddShelf = false
    private var isRecommend = false

    /**
     * Can only close the menu: when the top bar is visible it toggles and returns true, otherwise
     * it returns false and changes nothing. onTouch returns the negation, so it returns false
     * exactly when the tap closed the menu.
     */
    private fun toggleMenuOnCenterTap(): Boolean {
        return if (isTopMenuVisible()) {
            toggleMenu(); true
        } else false
    }

    /**
     * The top bar's visibility is what the class treats as "menu open"; a missing view counts as
     * closed.
     */
    private fun isTopMenuVisible() = (view_read_top?.visibility == View.VISIBLE)

    /**
     * Records BEGIN and starts ntuTracer at most once per activity. If currentBook is still null,
     * the flag stays false and a later call can try again.
     */
    private fun sendBeginNtu() {
        if (!beginNtuSent) {
            currentBook?.let {
                ReadingRecorder.recordReadAction(NtuAction.BEGIN, it.bookId, it.ntuModel, it.bookTitle ?: "")
                beginNtuSent = true
                ntuTracer.start()
            }
        }
    }

    /**
     * Reports the pending page and chapter and pauses ntuTracer. It is called from onPause;
     * pauseReading, called from onResume, restarts the same three.
     */
    private fun stopNtuRecording() {
        recordPageTurn()
        ReadingRecorder.reportReadChapter()
        ntuTracer.pause()
    }

    private var shelfCrs = false
    private var nightMode = false

    private var usageTracker: ScreenShotListenManager? = null

    /**
     * bookid falls back to 0 when there is no entrance; chapterid is the current chapter index.
     */
    private fun reportQuitAction(action: String) {
        EventReporter.reportPath("reader_quit_action", mutableMapOf(
                "bookid" to (bookReadEntrance?.bookId ?: 0L),
                "chapterid" to getCurrentChapterIndex(),
                "action" to action))
    }

    /**
     * Opens new chapter and page records and restarts ntuTracer. The page type is reset to OTHER
     * so the first page after resuming is not reported under the last turn type.
     */
    private fun pauseReading() {
        currentBook?.let {
            ReadingRecorder.startReadChapter(it.bookId, getCurrentChapterIndex(), it.ntuModel)
        }
        ReadingRecorder.startPage()
        ReaderPageStats.setPageType("OTHER")
        ntuTracer.start()
    }

    /**
     * Registered on an IO thread in onBundleReady for three actions. It passes the battery level
     * and the minute tick to the factory's status line, and treats a close-system-dialogs
     * broadcast with reason "homekey" as leaving through Home.
     */
    private val batteryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                // The "level" extra defaults to 0 when missing.
                val level = intent.getIntExtra("level", 0)
                readFactory.updateBattery(level)
            } else if (intent.action == Intent.ACTION_TIME_TICK) {
                readFactory.updateTime()
            } else if (intent.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS
                    && intent.getStringExtra("reason") == "homekey") {
                ReaderPageStats.setPageType("HOME")
                reportQuitAction("home")
            }
        }
    }

    /**
     * Refreshes the ad state, and reloads the page only when the chapter has finished paging and
     * both the list and the current page exist. It is posted from onPageShown when
     * pendingPageCheck is set.
     */
    private fun reloadCurrentPageIfFinished() {
        refreshPageAd()
        if (readFactory.pageStatus == PageStatus.STATUS_FINISH && readFactory.curPageList != null && readFactory.curPage != null) {
            refreshPageAd()
            readFactory.reloadCurrentPage()
        }
    }

    /**
     * Start of the current reading span in elapsedRealtime milliseconds; set by startReadTimer and
     * read by reportReadTime.
     */
    private var readStartTime = 0L
    private var ntuTracer = ReadTimeRecorder()

    /**
     * onPause calls this before it sets paused, so the guard passes once per resume and a repeated
     * stop does not report twice.
     */
    private fun stopReadTimer() {
        if (!paused) {
            ReadTimeCounter.stop()
            reportReadTime()
        }
    }

    /**
     * onResume clears paused before calling this. The counter starts only on a normal page (one
     * without a VIRTUAL_SERIAL view), but readStartTime is reset either way, so reportReadTime
     * also counts time on those pages.
     */
    private fun startReadTimer() {
        if (!paused) {
            if (isCurrentPageNormal()) {
                ReadTimeCounter.start()
            }
            readStartTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Only for recommend, auto-add or shelfCrs entrances. The presenter's only flag is false when
     * the entrance's src equals "001_" plus its ntu, and true otherwise. Example: ntu "A1" with
     * src "001_A1" gives false; src null never matches and gives true.
     */
    private fun installReaderInterceptors() {
        if (isRecommend || autoAddShelf || shelfCrs) {
            val src = bookReadEntrance?.ntuModel?.src
            if (src == "001_" + bookReadEntrance?.ntuModel?.ntu) {
                presenter()?.setOnlyFlag(false)
            } else {
                presenter()?.setOnlyFlag(true)
            }
        }
    }

    /**
     * Styles tv_setting, the seek tip and the jump-back button in three cases: night mode, the
     * WHITE style with fixed dark backgrounds, and any other style using its pageColor entries.
     * The window background follows the page style's bgColor.
     */
    private fun applyReaderTheme() {
        applySettingButtonStyle()
        val readSettingManager = ReadSettingManager.getInstance()
        if (nightMode) {
            tv_setting.background = DrawableUtil.createStrokeRect(ResUtil.getColor(R.color.read_black_04), 3)
            tv_setting.setTextColor(ResUtil.getColor(R.color.read_black_04))
            read_tv_page_tip.background = DrawableUtil.createRoundRect(ResUtil.getColor(R.color.read_black_20), 24)
            img_back.background = DrawableUtil.createRoundRect(ResUtil.getColor(R.color.read_black_20), 24)
        } else if (readSettingManager.getPageStyle() == PageStyle.WHITE) {
            tv_setting.background = DrawableUtil.createStrokeRect(ResUtil.getColor(PageStyle.WHITE.fontColor), 3)
            tv_setting.setTextColor(ResUtil.getColor(PageStyle.WHITE.fontColor))
            read_tv_page_tip.background = DrawableUtil.createRoundRect(Color.parseColor("#CC000000"), 24)
            img_back.background = DrawableUtil.createRoundRect(Color.parseColor("#CC000000"), 24)
        } else {
            tv_setting.background = DrawableUtil.createStrokeRect(ResUtil.getColor(readSettingManager.getPageStyle().pageColor.color3), 3)
            tv_setting.setTextColor(ResUtil.getColor(readSettingManager.getPageStyle().pageColor.color3))
            read_tv_page_tip.background = DrawableUtil.createRoundRect(ResUtil.getColor(readSettingManager.getPageStyle().pageColor.color25), 24)
            img_back.background = DrawableUtil.createRoundRect(ResUtil.getColor(readSettingManager.getPageStyle().pageColor.color25), 24)
        }
        if (readSettingManager.getPageStyle() == PageStyle.WHITE) {
            window.decorView.setBackgroundColor(ResUtil.getColor(PageStyle.WHITE.bgColor))
        } else {
            window.decorView.setBackgroundColor(ResUtil.getColor(readSettingManager.getPageStyle().bgColor))
        }
    }

    /**
     * When true, the next onPageShown posts reloadCurrentPageIfFinished and clears it.
     */
    private var pendingPageCheck = false

    /**
     * A single auto-hide timer; startHideCountDown cancels the old one before creating a new one,
     * and hideMenuWidgets cancels it.
     */
    private var hideCountDownTimer: CountDownTimer? = null
    private var paused: Boolean = false

    /**
     * Any exception from the factory counts as "not normal", which keeps the read counter stopped.
     */
    private fun isCurrentPageNormal(): Boolean = try {
        isNormalLines(getPageFactory().curPage?.lines)
    } catch (ignore: Exception) {
        false
    }

    /**
     * Hides the seek-bar tip and the jump-back button and cancels any pending auto-hide.
     */
    private fun hideMenuWidgets() {
        read_tv_page_tip.visibility = View.GONE
        img_back.visibility = View.GONE
        hideCountDownTimer?.cancel()
    }

    /**
     * Runs on an IO thread from onDestroy. With auto brightness, the system value 0..255 is scaled
     * to a percentage with integer division, for example 128*100/255 = 50. The eye code is 2 for
     * eye protect plus night, 1 for night only and 0 for eye protect only, and nothing is sent
     * when neither is on.
     */
    private fun reportReaderSettings() {
        EventReporter.reportValue("path_read_setting", "key_theme_use",
                ReadSettingManager.getInstance().getPageStyle().ordinal)
        if (ReadSettingManager.getInstance().isBrightnessAuto()) {
            EventReporter.reportValue("path_read_setting", "key_brightness_use",
                    ScreenSettingUtil.getBrightness(this) * 100 / 255)
        } else {
            EventReporter.reportValue("path_read_setting", "key_brightness_use",
                    ReadSettingManager.getInstance().getBrightness())
        }
        when {
            ReadSettingManager.getInstance().isEyeProtect() && ReadSettingManager.getInstance().isNightMode() -> {
                EventReporter.reportValue("path_read_setting", "key_eye_use", 2)
            }
            ReadSettingManager.getInstance().isNightMode() -> {
                EventReporter.reportValue("path_read_setting", "key_eye_use", 1)
            }
            ReadSettingManager.getInstance().isEyeProtect() -> {
                EventReporter.reportValue("path_read_setting", "key_eye_use", 0)
            }
        }

        EventReporter.reportValue("path_read_setting", "key_font_type",
                "${ReadSettingManager.getInstance().getFontCode()}")
        EventReporter.reportValue("path_read_setting", "key_spacing_use",
                ReadSettingManager.getInstance().getLineSpacing())
        EventReporter.reportValue("path_read_setting", "key_flipway_use",
                ReadSettingManager.getInstance().getPageMode().ordinal)
        // -1000 is the value stored for the keep-screen-on choice and is reported as 0. Other
        // timeouts are reported in whole minutes: 300000 ms becomes 5.
        if (ReadSettingManager.getInstance().getScreenTimeout() == -1000L) {
            EventReporter.reportValue("path_read_setting", "key_screentime_use",
                    0)
        } else {
            EventReporter.reportValue("path_read_setting", "key_screentime_use",
                    ReadSettingManager.getInstance().getScreenTimeout() / 60000)
        }
    }

    /**
     * Hides the error page once the factory has finished paging. On the last chapter with a
     * nonzero count, a first page whose chapterId differs from ReadPageManager.chapterId means the
     * list is out of step. The entrance is then pointed at the current chapter, page 0, and the
     * chapter list is reloaded with needEntranceJump set, so onChaptersLoaded reopens there.
     */
    override fun onPageChange(count: Int) {
        if (readFactory.pageStatus == PageStatus.STATUS_FINISH) {
            showErrorPage(false)
        }
        if (count != 0 && readFactory.chapterPos == presenter()!!.getChapterCount() - 1) {
            if (readFactory.curPageList!![0].chapterId != ReadPageManager.chapterId.toInt()) {
                val book = currentBook
                if (book != null) {
                    bookReadEntrance?.chapterId = getCurrentChapterIndex().toLong()
                    bookReadEntrance?.pagePos = 0
                    needEntranceJump = true
                    presenter()?.reloadChapters(book.bookId, true)
                }
            }
        }
    }

    /**
     * True only on the last chapter, with pages finished, a current page and no next page, so a
     * forward turn has nowhere to go.
     */
    private fun isLastPageOfBook() =
            (readFactory.pageStatus == PageStatus.STATUS_FINISH && readFactory.chapterPos == presenter()!!.getChapterCount() - 1
                    && readFactory.curPage != null && readFactory.nextPage == null)

    /**
     * Looks at the next page in this chapter, or else at the first page of the next chapter's
     * list. It returns false when there is no current list or the factory throws. Because
     * isNormalLines(null) is true, a current list with no next page anywhere gives true.
     */
    private fun isNextPageNormal(): Boolean {
        try {
            if (getPageFactory().curPageList != null) {
                return isNormalLines(getPageFactory().nextPage?.lines
                        ?: getPageFactory().getNextPageList()?.firstOrNull()?.lines)
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    /**
     * Position captured when the menu opens; img_back returns here after the seek bar has moved
     * the reader.
     */
    private var lastChapterPos = 0
    private var lastPagePos = 0

    /**
     * Guards sendBeginNtu so BEGIN is recorded once.
     */
    private var beginNtuSent = false

    /**
     * Makes sure the "to_reader" trace is closed once, by either the first page shown or
     * onBookLoadFailed.
     */
    private var readReportSent = false

    /**
     * Uses the status bar height, or the cutout height when that is not positive, and leaves the
     * layout unchanged if both are 0 or less. Example: 72 px gives realTop 56, a top bar of 56 dp
     * + 56 px and a welfare bar of 76 dp + 56 px, both padded 56 px from the top. ReaderTipManager
     * gets the full 72.
     */
    private fun adjustTopBarHeight() {
        var topHeight = ScreenUtil.getStatusBarHeight(this)
        if (topHeight <= 0) {
            topHeight = ScreenMatchUtils.getCutoutHeight(this)
        }
        if (topHeight <= 0) {
            return
        }
        val realTop = topHeight - 16
        readFactory.setTopSpace(realTop)
        val topParams = view_read_top.layoutParams as RelativeLayout.LayoutParams
        topParams.height = DensityUtil.dp2px(56f) + realTop
        view_read_top.layoutParams = topParams
        view_read_top.setPadding(0, realTop, 0, 0)
        val welfareParams = view_read_welfare.layoutParams as RelativeLayout.LayoutParams
        welfareParams.height = DensityUtil.dp2px(76f) + realTop
        view_read_welfare.layoutParams = welfareParams
        view_read_welfare.setPadding(0, realTop, 0, 0)
        ReaderTipManager.setTopOffset(topHeight)
    }

    /**
     * Left empty: the top spacing is set by adjustTopBarHeight, not by this hook.
     */
    override fun setTopSpaceWithCutout(view: View?) {
    }

    /**
     * Lets onOpenChapter run its entry prompts once, and lets onResume skip the welfare refresh
     * before any chapter has opened.
     */
    private var firstOpenChapter = true

    /**
     * Listens for onShot events. While paused, it ignores them if the app is foreground, or if the
     * stored class name does not contain "ReaderActivity". Otherwise it reports when the app is
     * foreground, or was sent to the background less than 2000 ms ago. The chapter is taken from
     * the presenter's list indexed by getCurrentChapterId(), and a blank zipUrl is sent as "".
     */
    private fun setupUsageTracker() {
        usageTracker = ScreenShotListenManager.newInstance(this)
        usageTracker?.setListener(object : ScreenShotListenManager.OnScreenShotListener {
            override fun onShot(path: String?) {
                val appForeground = PrefEssentialUtil.getKeyBoolean("app_status", false)
                val lastBackTimestamp = PrefUtil.getKeyLong("last_back_time", 0L)
                val className: String? = PrefEssentialUtil.getKeyString("", "")

                TLog.i("book_photo", "isForGround=[%b], lastBackTime=[%s]", appForeground, lastBackTimestamp)

                if (paused && appForeground) {
                    return
                }
                if (paused && className != null && !className.contains("ReaderActivity", true)) {
                    return
                }
                if (appForeground || (!appForeground && System.currentTimeMillis() - lastBackTimestamp < 2000)) {
                    val chapter = presenter()!!.getChapterList()[getCurrentChapterId()]
                    currentBook?.let { book ->
                        TLog.i("book_photo", "usage_record")
                        EventReporter.reportPath("book_photo", mutableMapOf(
                                "book_id" to book.bookId,
                                "chapter_id" to getCurrentChapterId(),
                                "page_id" to getCurrentPageIndex(),
                                "page_total" to (readFactory.curPageList?.size ?: 0),
                                "url" to if (chapter.zipUrl.isNullOrBlank()) "" else chapter.zipUrl!!))
                    }
                }
            }
        })
        usageTracker?.startListen()
    }

    /**
     * Wires the bottom panel's callbacks and two RxEventBus subscriptions; the subscriptions are
     * kept in disposables so onDestroy can dispose them.
     */
    private fun setupBottomExpListener() {
        view_read_bottom_exp.setListener(object : ReadBottomExpView.ReadBottomListener {
            // At most one translation of view_audio runs at a time: a new one cancels the previous
            // one, and dismissing the panels cancels it and resets the offset.
            private var curr_anim: ObjectAnimator? = null

            // The current chapter is taken from the first page of the current list. When chapterId
            // + 1 is ahead of the virtual serial release, it shows a toast and stays put.
            override fun onNextChapter() {
                val lastPage = readFactory.curPageList?.firstOrNull()
                if (lastPage != null && VirtualSerialManager.isChapterAhead(getBookId(), lastPage.chapterId + 1L)) {
                    ToastHelper.show(R.string.joy_reader_064)
                    return
                }
                // Direction 1 is used for forward jumps and 2 for backward ones throughout the
                // class.
                setTurnDirection(1)
                readFactory.skipNextChapter()
            }

            override fun onRefreshRequested() {
                // 更新字体数据
                view_read_bottom_exp.setFonts(fontList)
            }

            // Opens the drawer only when chapters exist. Either way, the menu and widgets are
            // closed 400 ms later; toggleMenuOnCenterTap acts only if the menu is still open then.
            override fun onCatalogClicked(v: View) {
                if (presenter()?.getChapterCount() != 0) {
                    ac_read_catalogue.scrollToSelected()
                    ac_read_drawer.openDrawer(GravityCompat.START)
                }

                HandlerUtil.getMainHandler().postDelayed({
                    toggleMenuOnCenterTap()
                    hideMenuWidgets()
                }, 400L)
            }

            // Sets skipFocusRefresh so that regaining focus after the settings screen does not
            // call hideSystemUi.
            override fun onSettingPanelShown(v: View) {
                val intent = Intent(this@ReaderActivity,
                        ReadMoreSettingActivity::class.java)
                startActivity(intent)
                skipFocusRefresh = true
            }

            override fun onBookmarkRequested() {
                skipFocusRefresh = true
            }

            override fun onPanelsDismissed() {
                curr_anim?.cancel()
                curr_anim = null
                view_audio?.translationY = 0f
            }

            // Only while the panel is visible and progress indexes an existing chapter: it updates
            // the tip and restarts the 5 s auto-hide.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (view_read_bottom_exp.visibility == View.VISIBLE && progress < presenter()!!.getChapterList().size) {
                    showChapterTip(seekBar, progress)
                    startHideCountDown(5000L)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                read_tv_page_tip.visibility = View.VISIBLE
                img_back.visibility = View.VISIBLE
            }

            // Maps the seek position to a chapter id, using 0 when there is no presenter, and
            // stops with a toast when that chapter is ahead of the serial release. Otherwise it
            // closes the page record as CATALOG_ROLL, starts a new one, jumps only if the position
            // changed, and re-arms the tip's auto-hide.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val value = seekBar.progress

                val chapterId = presenter()?.getChapterIdAt(value) ?: 0L
                if (VirtualSerialManager.isChapterAhead(getBookId(), chapterId)) {
                    ToastHelper.show(R.string.joy_reader_064)
                    return
                }

                recordPageTurn("CATALOG_ROLL")
                ReadingRecorder.startPage()
                if (value != readFactory.chapterPos) {
                    readFactory.skipToChapter(value)
                }
                startHideCountDown(5000L)
            }

            override fun onMenuDismissed() {
            }

            // Sets the DETAIL route before recording CLICK so the click carries it, then opens the
            // detail screen and skips the next focus refresh.
            fun onBookDetailRequested() {
                currentBook?.let { book ->
                    book.ntuModel.route = NtuRoute.DETAIL.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
                    IntentHelper.toBookDetail(this@ReaderActivity,
                            BookDetailEntrance(book.bookId, currentBook?.bookTitle ?: "", book.ntuModel))
                    skipFocusRefresh = true
                }
            }

            override fun onPrevChapter() {
                setTurnDirection(2)
                readFactory.skipPreChapter()
            }

            // Applies the theme to the whole reader first, then to the panel itself.
            override fun onPageStyleChanged(style: PageStyle) {
                settingChangeTheme(style)
                view_read_bottom_exp.applyPageStyle(style)
            }

            // Runs only while view_audio is visible. Showing animates it from offset to 0 and
            // hiding from 0 to offset, over 300 ms, replacing any running animator.
            override fun onPanelOffsetChanged(show: Boolean, offset: Int) {
                view_audio?.let {
                    if (it.visibility == View.VISIBLE) {
                        curr_anim?.cancel()
                        val from = if (show) offset.toFloat() else 0f
                        val to = if (!show) offset.toFloat() else 0f
                        val animator = ObjectAnimator.ofFloat(view_audio, "translationY", from, to)
                        animator.duration = 300L
                        animator.start()
                        curr_anim = animator
                    }
                }
            }

            override fun onBrightPanelShown(v: View) {

            }
        })
        // Handles timeout choices arriving with requestCode "20002", using the same mapping as
        // onActivityResult. The value starts at the current system timeout. Prefix "0" gives -1000
        // plus keep-screen-on, "1" 300000, "2" 600000, "3" 1800000, "4" the saved system timeout,
        // and any other key keeps the system value. The result is stored and then written to the
        // system. Errors go to an empty consumer.
        disposables.add(RxEventBus.instance().toObservable(KeyValue::class.java).subscribe(Consumer<KeyValue> { t ->
            if (t.requestCode == "20002") {
                screenTimeout = ScreenSettingUtil.getScreenOffTimeout().toInt()
                if (t.key.orEmpty().startsWith("0")) {
                    screenTimeout = -1000
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else if (t.key.orEmpty().startsWith("1")) {
                    screenTimeout = 300000
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else if (t.key.orEmpty().startsWith("2")) {
                    screenTimeout = 600000
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else if (t.key.orEmpty().startsWith("3")) {
                    screenTimeout = 1800000
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else if (t.key.orEmpty().startsWith("4")) {
                    screenTimeout = ReadSettingManager.getInstance().getSystemScreenTimeout().toInt()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                ReadSettingManager.getInstance().setScreenTimeout(screenTimeout.toLong())
                setSystemScreenTimeout(screenTimeout)
            }
        }, Consumer<Throwable> { }))

        // The posted cost plus 2, clamped to 50..200: cost 30 gives 50, 120 gives 122 and 300
        // gives 200. Source code 8 lets onResume finish the task if the user enables
        // notifications. Costs of 0 or less do nothing.
        disposables.add(RxEventBus.instance().toObservable("RX_ENABLE_NOTI_BONUS", String::class.java)
                .subscribe(Consumer<String> { cost ->
                    val curBonus = cost.toInt()
                    if (curBonus > 0) {
                        bonusCoin = curBonus + 2
                        bonusCoin = bonusCoin.coerceIn(50, 200)
                        notifySourceCode = 8
                        BookCoinNotiBonusDialog.show(supportFragmentManager, bonusCoin)
                    }
                }))
    }

    private fun setupReaderTouchListener() {
        view_reader.setTouchListener(object : TouchListener {
            // Marks the turn as canceled and puts back the view map saved by prePage, so views
            // from before the aborted turn are used again.
            override fun cancel() {
                setPageTurnCanceled(true)
                view_reader.viewMap = adViewMap
            }

            // A tap in the centre first dismisses the chapter-first overlay if it is showing; only
            // otherwise does it toggle the menu.
            override fun center() {
                if (chapterFirstWrapper().isShowing()) {
                    chapterFirstWrapper().dismiss()
                    return
                }
                toggleMenu()
            }

            // Order: direction, ad refresh, auto-flip off, cancel flag cleared, then the ad
            // position of the next page. The read counter runs only if the next page is normal. On
            // the last page of the book it opens the finish screen, guarded by a 500 ms fast-click
            // check; any other page records a NEXT turn.
            override fun nextPage() {
                setTurnDirection(1)
                refreshPageAd()
                setAutoFlip(false)
                setPageTurnCanceled(false)

                try {
                    if (readFactory.pageStatus == PageStatus.STATUS_FINISH && readFactory.curPage != null && readFactory.curPageList != null) {
                        setAdPosition(readFactory.nextPage?.position ?: 0)
                    }
                } catch (ignore: Exception) {

                }

                if (isNextPageNormal()) {
                    ReadTimeCounter.start()
                    ReadTimeCounter.onBookEnd()
                } else {
                    ReadTimeCounter.stop()
                }

                if (isLastPageOfBook()) {
                    if (!ClickUtil.isFastClick(500L)) {
                        ReaderPageStats.setPageType("NEXT")
                        ToastHelper.show(R.string.joy_toast_002)
                        IntentHelper.toReadFinish(baseContext, currentBook?.bookId!!,
                                getCurrentChapterIndex(), currentBook?.bookIsFinished == 1)
                    }
                } else {
                    recordPageTurn("NEXT")
                    ReadingRecorder.startPage()
                }

                // Offline with a downloaded book, the error page is shown after the turn.
                if (currentBook != null && !NetUtil.isConnected()) {
                    if (currentBook?.hasDownLoad == true) {
                        showErrorPage(true)
                    }
                }

                if (readFactory.pageStatus == PageStatus.STATUS_FINISH) {
                    readFactory.curPage?.let { page ->
                        presenter()?.updateReadPosition(currentBook!!.bookId, getCurrentChapterIndex(),
                                page.byteLengthFromStart, page.byteLength)
                        // updateReadPosition runs on every forward turn, but a full ReadRecord is
                        // saved only on page positions divisible by 3 (0, 3, 6, ...). It is
                        // flagged finished on the last chapter when no next page exists.
                        if (page.position % 3 == 0) {
                            val data = ReadRecord()
                            data.setChapterId(page.chapterId)
                            data.setByteOffset(page.byteLengthFromStart)
                            if (readFactory.chapterPos == presenter()!!.getChapterCount() - 1 && readFactory.nextPage == null) {
                                data.setBookFinished(true)
                            }
                            presenter()?.saveRecord(data)
                        }
                        // For a full-screen page whose first line is a ViewData, the matching view
                        // in viewMap is rendered at the line's size. The bitmap is attached behind
                        // a SoftReference and the page is redrawn.
                        if (page.fullScreen && page.lines != null && page.lines!!.size > 0) {
                            val firstLine = page.lines!![0]
                            if (firstLine is ViewData) {
                                view_reader.viewMap[firstLine.tag]?.let { view ->
                                    val bitmap = AdViewRenderer.render(null, view, firstLine.width, firstLine.height)
                                    firstLine.bitmap = SoftReference(bitmap)
                                    drawCurPage()
                                }
                            }
                        }
                    }
                }

                chapterFirstWrapper().dismiss()
            }

            // Returning true blocks the turn. A forward turn is blocked on the chapter
            // VirtualSerialManager reports as current, or, with a toast, when the next chapter is
            // ahead of the release. Backward turns pass.
            override fun onInterceptTurnPage(direction: PageAnimation.Direction): Boolean {
                if (direction == PageAnimation.Direction.NEXT) {
                    if (VirtualSerialManager.isCurrentChapter(getBookId(), getCurrentChapterId())) {
                        return true
                    }
                    // 下一章为未解锁的虚拟连载章节时拦截翻页
                    val next = readFactory.curPageList?.firstOrNull()
                    if (next != null && VirtualSerialManager.isChapterAhead(getBookId(), next.chapterId + 1L)) {
                        ToastHelper.show(R.string.joy_reader_064)
                        return true
                    }
                }
                return false
            }

            override fun onEventDown(x: Int, y: Int, event: MotionEvent) {
                // setTouching(true) on every press; onEventUp clears it only after a move.
                setTouching(true)
            }

            override fun onEventMove(event: MotionEvent) {

            }

            override fun onEventUp(x: Int, y: Int, isMoved: Boolean, event: MotionEvent) {
                if (isMoved) {
                    setTouching(false)
                }
            }

            override fun onMarker(linkData: LinkableData) {

            }

            // Any touch dismisses tips and the seek widgets before deciding whether the tap just
            // closed the menu.
            override fun onTouch(x: Int, y: Int): Boolean {
                ReaderTipManager.dismiss()
                hideMenuWidgets()
                return !toggleMenuOnCenterTap()
            }

            // Saves view_reader.viewMap into adViewMap before turning, so cancel() can restore it.
            // On the first page of the first chapter it shows a toast (500 ms fast-click guard)
            // instead of recording a PRE turn.
            override fun prePage() {
                setAutoFlip(false)
                setPageTurnCanceled(false)

                setTurnDirection(2)

                try {
                    if (readFactory.pageStatus == PageStatus.STATUS_FINISH && readFactory.curPage != null && readFactory.curPageList != null) {
                        setAdPosition(readFactory.prevPage?.position ?: 0)
                    }
                } catch (ignore: Exception) {

                }

                adViewMap = view_reader.viewMap

                if (readFactory.isChapterOpen && readFactory.chapterPos == 0 && readFactory.curPage != null) {
                    if (readFactory.curPage!!.position == 0) {
                        if (!ClickUtil.isFastClick(500L)) {
                            ToastHelper.show(R.string.joy_toast_004)
                        }
                    } else {
                        recordPageTurn("PRE")
                        ReadingRecorder.startPage()
                        refreshPageAd()
                    }
                } else {
                    recordPageTurn("PRE")
                    ReadingRecorder.startPage()
                    refreshPageAd()
                }
                chapterFirstWrapper().dismiss()
            }
        })
    }

    /**
     * The 1000 ms tick does nothing; only onFinish, after duration ms, hides the widgets.
     */
    private fun startHideCountDown(duration: Long) {
        hideCountDownTimer?.cancel()
        hideCountDownTimer = object : CountDownTimer(duration,
                1000L) {
            override fun onFinish() {
                hideMenuWidgets()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }
        hideCountDownTimer?.start()
    }

    /**
     * Runs after each chapter change. It updates the current chapter and page, resets the ad
     * position to 0, and reads the unlock state for the new index. It then syncs the catalogue
     * selection, the seek bar and its tip.
     */
    override fun onChapterChange(chapterId: Long, pageIndex: Int) {
        refreshPageAd()
        val curBook = currentBook
        // An unshelved book moving forward past a nonzero current index sets the only flag:
        // current 3 and new chapter 4 set it, while current 0 never does.
        if (curBook != null && !curBook.shelfed && getCurrentChapterIndex() > 0 && chapterId.toInt() > getCurrentChapterIndex()) {
            presenter()?.setOnlyFlag(true)
        }
        val idx = chapterId.toInt()
        setCurChapter(idx)
        setCurPage(pageIndex)
        setAdPosition(0)
        setChapterUnlockState(ReadUnlockManager.getInstance().getUnlockState(currentBook, idx))
        ac_read_catalogue.selectChapter(chapterId, isUnlockPending())
        view_read_bottom_exp.setSeekProgress(presenter()!!.getChapterPos(chapterId))
        if (presenter()!!.getChapterPos(chapterId) < presenter()!!.getChapterList().size) {
            showChapterTip(view_read_bottom_exp.seekBar, presenter()!!.getChapterPos(chapterId))
        }

        // The bonus banner appears only when all of these hold: the unlock is pending, the banner
        // is hidden, the app has been launched on at least 2 days, the feature switch is on, push
        // is not disabled, permission was never requested, and notifications are off. The bonus is
        // the unlock cost plus 2, clamped to 50..200.
        if (isUnlockPending()) {
            if (view_noti_push?.visibility == View.GONE && AppLaunchUtil.getLaunchDays() >= 2 && EzUtil.enableNotiBonus
                    && !GlobalConfig.isNotiPushDisabled() && !NotiPermissionHelper.hasRequested() && !NotificationUtil.isEnabled(this)) {
                bonusCoin = (getUnlockCost() + 2).coerceIn(50, 200)
                view_noti_push?.showBonus(bonusCoin)
                view_noti_push?.startAnimation(topInAnim)
            }
        }

        if (isUnlockPending()) {
            reBuyCouponWrapper()?.onScreenLock()
        }

        // On the first chapter change, an entry from the detail page that lands on chapter 1, page
        // 0 with paging finished jumps to page index 1. The jump is posted so it runs after this
        // callback returns.
        if (initialChapterPos == 0) {
            initialChapterPos = idx
            if (fromSource == "BOOK_FROM_DETAIL" && chapterId == 1L && pageIndex == 0
                    && readFactory.pageStatus == PageStatus.STATUS_FINISH) {
                uiHandler().post {
                    readFactory.skipToPage(1)
                }
            }
        }

        // Redraws 100 ms later, after the views updated above have settled.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(100L)
            drawCurPage()
        }
        // Full screen is enabled on the first chapter change only and applied 500 ms later.
        if (lastChapterIndex == null) {
            fullScreenEnabled = true
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500L)
                setFullScreen(true)
            }
        }
        lastChapterIndex = pageIndex

        val book = currentBook
        // Chapter id 1 shows the book cover view and sets bookCoverShown, which later theme and
        // shelf changes check.
        if (book != null && chapterId == 1L) {
            showBookCover(book)
        }
        // The colour code is 1 at page index 0, 2 when pageIndex equals chapterCount - 1, and 0
        // otherwise.
        if (readFactory.curPageList != null) {
            if (pageIndex == 0) {
                view_read_bottom_exp.applyChapterTextColors(1)
            } else if (pageIndex == presenter()!!.getChapterCount() - 1) {
                view_read_bottom_exp.applyChapterTextColors(2)
            } else {
                view_read_bottom_exp.applyChapterTextColors(0)
            }
        }

        // The listen entrance is shown and animated only while the menu is open and audio is
        // enabled for this chapter; otherwise its animation is stopped and it is hidden.
        if (isTopMenuVisible() && isAudioEnabled()) {
            showListenEntrance(true)
            view_audio.visibility = View.VISIBLE
            view_audio.playAnimation()
        } else {
            view_audio.cancelAnimation()
            view_audio.visibility = View.GONE
        }

        VirtualSerialManager.clampChapterId(getBookId(), idx.toLong())

        // Closes the previous chapter's record before opening one for idx; no record is opened
        // without an entrance ntuModel.
        ReadingRecorder.reportReadChapter()
        bookReadEntrance?.ntuModel?.let { model ->
            ReadingRecorder.startReadChapter(bookReadEntrance!!.bookId, idx, model)
        }
    }

    /**
     * Entering adds FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, hides system UI, and calls
     * setSizeChange(false) 200 ms later. Leaving calls setSizeChange(true) before clearing the
     * flags, then shows the status bar, with light-status-bar icons only outside night mode.
     */
    fun setFullScreen(full: Boolean) {
        if (!fullScreenEnabled) return
        if (full) {
            val attributes = window.attributes
            attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.attributes = attributes
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            hideSystemUi()
            Handler().postDelayed({
                view_reader.setSizeChange(false)
            }, 200L)
        } else {
            view_reader.setSizeChange(true)
            val attributes = window.attributes
            attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = attributes
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            if (ReadSettingManager.getInstance().isNightMode()) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /**
     * Read from the presenter on each access, so it is null while no presenter or book exists.
     */
    override val readerBook: Book? get() = presenter()?.getBook()

    /**
     * A repeat of the same chapter and position key shows the page tip, for example "12_3"
     * arriving twice. Every call refreshes the welfare bar's unlock state. On position 0 it
     * reports offline reading and the chapter's first page. The first shown page closes the
     * "to_reader" trace as "cache" when the book has a lastReadTime, else as "online".
     */
    override fun onPageShown(data: PageData?) {
        data?.let {
            val tag = it.chapterId.toString() + "_" + it.position
            if (lastPageKey == tag) {
                showPageTip(it)
            }
            lastPageKey = tag
            view_read_welfare.updateUnlockState(isUnlockPending())
        }

        if (currentBook != null) {
            val curPage = readFactory.curPage
            if (curPage != null && curPage.position == 0 && !NetUtil.isConnected()) {
                EventReporter.reportPath("path_no_network", mutableMapOf(
                        "book_id" to currentBook!!.bookId,
                        "chapter_id" to getCurrentChapterIndex()))
            }
        }

        val curPage = readFactory.curPage
        if (curPage != null && curPage.position == 0) {
            val params = HashMap<String, Any>()
            params["bookid"] = getBookId()
            params["chapter"] = getCurrentChapterId()
            EventReporter.reportPath("path_chapter_first", params)
        }
        if (pendingPageCheck) {
            uiHandler().post {
                reloadCurrentPageIfFinished()
            }
            pendingPageCheck = false
        }

        if (!readReportSent && (data?.position ?: -1) >= 0) {
            readReportSent = true
            val source = if ((currentBook?.lastReadTime ?: 0L) > 0L) {
                "cache"
            } else {
                "online"
            }
            val traceModel = TraceModel()
            traceModel.withLoadType(source)
            traceModel.putParam("bookid", getReadingBookId())
            PageTracer.end("to_reader", traceModel)
            if (TextUtils.equals(fromSource, "from_first_camp")) {
                EventReporter.reportPath("path_new_interstitial_v2",
                        mutableMapOf("bookid" to getReadingBookId(), "result" to "success"))
            }
        }

        // A positive serial delay reposts hideMenuRunnable after removing any pending one, so only
        // the latest page's delay counts.
        val ejectMills = VirtualSerialManager.getShowDelayMillis(getReadingBookId())
        if (ejectMills > 0L) {
            uiHandler().removeCallbacks(hideMenuRunnable)
            uiHandler().postDelayed(hideMenuRunnable, ejectMills)
        }
    }

    // 虚拟连载章节解锁后刷新阅读配置
    private val hideMenuRunnable: Runnable = Runnable {
        // Posted on uiHandler from onPageShown, which removes the previous post first, so at most
        // one is pending.
        VirtualSerialManager.startSerialShow(getReadingBookId())
        refreshReadConfig()
    }

    /**
     * Loads fonts, and hides the menu and loading state through the presenter. It registers for
     * user-state changes (refreshReadConfig), connectivity changes and shelf events.
     * UserStateManager and networkReceiver are released in onDestroy.
     */
    private fun initListener() {
        presenter()?.loadFonts()
        presenter()?.hideMenu()
        presenter()?.hideLoading()

        UserStateManager.register(this) {
            refreshReadConfig()
        }

        networkReceiver = NetworkReceiver(this, object : NetworkReceiver.NetworkStateListener {
            override fun onConnected() {
                networkChanged = true
            }

            override fun onDisconnected() {
                networkChanged = true
            }
        })

        BookShelfManager.addListener(this, this)
    }

    /**
     * Redraws only the current page, passing false to the view.
     */
    fun drawCurPage() {
        view_reader.drawCurPage(false)
    }

    /**
     * Needs supportAudio == 1 and a chapter index in 1..audioChapterNumber before the feature
     * switch is asked. With audioChapterNumber 10, index 10 qualifies, while 11 and 0 do not.
     */
    private fun isAudioEnabled(): Boolean {
        val book = currentBook
        if (book != null && book.supportAudio == 1 && getCurrentChapterIndex() > 0 && getCurrentChapterIndex() <= book.audioChapterNumber) {
            return EzUtil.isAudioEnabled()
        }
        return false
    }

    /**
     * Adds to the shelf only if the book is not already shelved, but starts the download in every
     * case.
     */
    private fun autoAddToShelf() {
        val book = currentBook
        if (book != null && !book.shelfed) {
            presenter()?.addShelf()
        }
        presenter()?.startDownload()
    }

    /**
     * Clears the read trace unless tracing is active. It finishes once the exit dialog is
     * dismissed, or immediately when showExitDialog returns false because no dialog was shown.
     */
    private fun exitReader() {
        if (fromThirdParty) {
            IntentHelper.backToMain(0)
        }
        if (!ReadTraceManager.isTracing()) {
            ReadTraceManager.clearTrace()
        }

        if (!DialogQueueManager.showExitDialog(this, object : BaseDialogFragment.DismissCallback {
                    override fun onDismissResult(result: Boolean) {
                        finish()
                    }
                })) {
            finish()
        }
    }

    private var chapterUpdated = false
    private var bookCoverShown = false

    /**
     * Opens the chapter only while the factory is still loading, so content arriving after the
     * page has opened does not reopen it.
     */
    override fun onChapterContentLoaded() {
        PageTracer.markResult("to_reader", true)
        showErrorPage(false)
        if (readFactory.pageStatus == PageStatus.STATUS_LOADING) {
            readFactory.openChapter()
            if (!chapterLoaded) {
                chapterLoaded = true
            }
        }
    }

    /**
     * Reapplies the factory's own config on the UI handler so the page re-lays out, but only once
     * a page is ready.
     */
    override fun refreshReadConfig() {
        if (readFactory.pageStatus == PageStatus.STATUS_FINISH && readFactory.curPageList != null
                && readFactory.curPage != null) {
            HandlerUtil.getUiHandler().post {
                readFactory.setReadConfig(readFactory.readConfig)
            }
        }
    }

    /**
     * Each chapter open refreshes the welfare bar. The first one picks a single entry prompt in
     * this order: chapter-first (no ad card and book unlocked), continue-read gift, reading
     * bounty, reading act. The shared showed flag keeps later toasts silent once one prompt is
     * visible, while their events are still reported.
     */
    override fun onOpenChapter() {
        view_read_welfare.refresh()

        if (firstOpenChapter) {
            firstOpenChapter = false

            val hasNoAdCard = JLBillingDataHandler.getInstance().isCardActive
            var showed: Boolean
            if (!hasNoAdCard && UnlockTicketDelegate.isBookUnlocked(getBookId())) {
                showChapterFirst(true)
                showed = true
            } else {
                showed = false
            }
            if (!showed) {
                ContinueReadGiftDelegate.getCurrentTaskHint(getBookId())?.let { data ->
                    view_read_welfare.showEnterToast(data.first, data.second)
                    showed = true
                }
            }
            if (!showed) {
                ReadingBountyDelegate.getCurrentRewardPair()?.let { data ->
                    view_read_welfare.showBountyEnterToast(data.first, data.second ?: 0)
                    showed = true
                }
            }
            if (!showed) {
                ReadingActDelegate.getReadingAct()?.takeIf { ReadingActDelegate.isActive() }?.let { data ->
                    view_read_welfare.showReadingAct(data)
                    showed = true
                }
            }
            // A newly active card is stored as valid; a stored-valid card that is no longer active
            // is stored invalid and the catalogue is rebuilt. Each case shows its toast only when
            // no other prompt was shown.
            if (!noAdCardPrompted && hasNoAdCard) {
                setNoAdCardValid(true)
                noAdCardPrompted = true
                if (!showed) {
                    ToastHelper.show(this, getString(R.string.joy_no_ad_card_026))
                }
                EventReporter.reportValue("read_freely_toast", "type", "remind")
                showed = true
            } else if (noAdCardValid && !hasNoAdCard) {
                noAdCardPrompted = false
                setNoAdCardValid(false)
                if (!showed) {
                    ToastHelper.show(this, getString(R.string.joy_no_ad_card_027))
                }
                EventReporter.reportValue("read_freely_toast", "type", "expire")

                presenter()?.getBook()?.let { initCatalog(it) }
                showed = true
            }
            welfareReadingWrapper()?.runEnterTask(showed)

            CouponDelegate.refreshStaleData()

            if (view_noti_push?.visibility == View.GONE) {
                // The push prompt is tried first; the coupon prompt runs only when showReaderPush
                // does not return true. Both need the bonus banner to be hidden.
                if (readerPushWrapper()?.showReaderPush(chapterUpdated) != true) {
                    reBuyCouponWrapper()?.onRead()
                }
            }

            DialogQueueManager.resume()

            if (UnlockChallengeDelegate.canClaimChallenge()) {
                unlockChallengeWrapper()?.claimReward("reader")
            } else if (ReadingChallengeDelegate.isReadyToUnlock()) {
                IntentHelper.toReadingChallenge(this, true, "reader")
            }
            ReadingBountyDelegate.getPrepareReward()?.let { data ->
                view_read_welfare.showNextReward(data.first, data.second ?: 0)
            }
            // Sent last, once the book is known to have opened its first chapter.
            sendBeginNtu()
        }
    }

    /**
     * Writes the preference and the field together so they cannot disagree.
     */
    private fun setNoAdCardValid(valid: Boolean) {
        SPUtil.getInstance().putBoolean("READER_NO_AD_CARD_VALID", valid)
        noAdCardValid = valid
    }

    /**
     * On API 23 and above without write permission, it opens the system settings screen and writes
     * nothing now; onActivityResult applies screenTimeout after the user returns. Below API 23 it
     * does nothing.
     */
    private fun setSystemScreenTimeout(timeout: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:$packageName"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityForResult(intent, writeSettingsRequestCode)
            } else {
                ScreenSettingUtil.setScreenOffTimeout(timeout)
            }
        }
    }

    /**
     * false restores the saved system timeout. true applies the reader's timeout and clears the
     * keep-on flag when writing is allowed, then re-adds the keep-on flag when the stored value is
     * -1000, even without write permission.
     */
    private fun setKeepScreenOn(keepOnScreen: Boolean) {
        if (!keepOnScreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
                ScreenSettingUtil.setScreenOffTimeout(ReadSettingManager.getInstance().getSystemScreenTimeout().toInt())
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
                ScreenSettingUtil.setScreenOffTimeout(ReadSettingManager.getInstance().getScreenTimeout().toInt())
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            if (ReadSettingManager.getInstance().getScreenTimeout().toInt() == -1000) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * paused is cleared before startReadTimer so its guard passes. The eye-care overlay opened
     * here is closed in onStop.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        if (ReadSettingManager.getInstance().isEyeProtect()) {
            EyeCareHelper.getInstance().open(rl_eye)
        }
        startReadTimer()
        pauseReading()
        setKeepScreenOn(true)

        if (!firstOpenChapter) {
            view_read_welfare.refresh()
        }
        if (view_audio?.visibility == View.VISIBLE) {
            view_audio.resumeAnimation()
        }

        // The theme is reapplied when the saved page style differs from the factory theme's
        // styleIndex, for example after another screen changed it.
        val curTheme = readFactory.readTheme as LocalReadTheme
        if (curTheme.styleIndex != ReadSettingManager.getInstance().getPageStyle().ordinal) {
            settingChangeTheme(ReadSettingManager.getInstance().getPageStyle())
        }
        // A pending permission request is rewarded only if notifications are now enabled; the
        // loading state stays until finishNotificationTask calls back.
        if (notifySourceCode > 0) {
            if (NotificationUtil.isEnabled(this)) {
                EventReporter.reportValue("notification_success", "source", notifySourceCode)
                showLoading()
                WelfareManager.finishNotificationTask(this, bonusCoin) {
                    dismissLoading()
                    bonusCoin = 0
                }
            }
            notifySourceCode = 0
        }
    }

    override fun onGuideAction(type: Int, remove: Boolean, shelfSelected: Boolean) {
    }

    /**
     * Tapping the guide toggles the menu; the other guide callbacks are left empty.
     */
    override fun onGuideClick() {
        toggleMenu()
    }

    override fun onGuideShown(type: Int) {
    }

    /**
     * Ignores other books. For this one it marks the book shelved, re-renders the cover if shown,
     * hides the add button, and shows a toast unless the entry was shelfCrs.
     */
    override fun onBookAdded(bookId: Long, categoryId: Long) {
        if (bookId != getBookId()) {
            return
        }
        currentBook?.shelfed = true
        if (bookCoverShown) {
            showBookCover(currentBook!!)
        }
        view_read_top.setAddShelfVisibility(false)
        if (!shelfCrs) {
            CustomToastUtils.show(this, getString(R.string.joy_store_009), R.drawable.ic_added_to_lib, nightMode)
        }
    }

    /**
     * Saves the position with the second argument true, on the last chapter marking the book
     * finished when no next page exists. stopReadTimer runs before paused is set so its guard
     * passes. The read progress is the chapter id divided by the chapter count: 25 of 100 gives
     * 0.25.
     */
    override fun onPause() {
        super.onPause()
        val curPage = readFactory.curPage
        if (curPage != null && readFactory.pageStatus == PageStatus.STATUS_FINISH) {
            val data = ReadRecord()
            data.setChapterId(curPage.chapterId)
            data.setByteOffset(curPage.byteLengthFromStart)
            if (readFactory.chapterPos == presenter()!!.getChapterCount() - 1 && readFactory.nextPage == null) {
                data.setBookFinished(true)
            }
            presenter()?.saveRecord(data, true)
        }
        setKeepScreenOn(false)
        ReadUnlockManager.getInstance().reset()
        stopReadTimer()
        stopNtuRecording()
        paused = true
        view_read_welfare.onPause()
        if (view_audio?.visibility == View.VISIBLE) {
            view_audio.pauseAnimation()
        }
        val book = currentBook
        if (book != null && book.chapters != null) {
            PrefUtil.setKey("key_read_process", (getCurrentChapterId() * 1.0f) / book.chapters!!.size)
        }
    }

    /**
     * Closes the innermost layer first: paragraph popup, then guide, then catalogue drawer; only
     * when none is open does Back report "hardware" and exit.
     */
    override fun onBackPressed() {
        val paragraphDelegate = view_reader.paragraphDelegate
        if (paragraphDelegate != null && paragraphDelegate.isShowing()) {
            view_reader.paragraphDelegate?.dismiss()
        } else if (act_read_guide.visibility == View.VISIBLE) {
            act_read_guide.visibility = View.GONE
        } else if (ac_read_drawer.isDrawerOpen(GravityCompat.START)) {
            ac_read_drawer.closeDrawer(GravityCompat.START)
        } else {
            ReaderPageStats.setPageType("HARD_BACK")
            reportQuitAction("hardware")
            exitReader()
        }
    }

    /**
     * breakText counts how many characters fit in 190 dp, and a longer title is cut there and ends
     * with "...". The second line is 1-based: progress 4 with max 19 shows "5/20".
     */
    private fun showChapterTip(seekBar: SeekBar, progress: Int) {
        var tip = presenter()!!.getChapterList()[progress].chapterTitle

        val breakPoint = read_tv_page_tip.paint.breakText(tip, true, DimenUtil.dp2px(190f).toFloat(), null)
        if (breakPoint < tip.length) {
            tip = tip.substring(0, breakPoint) + "..."
        }
        read_tv_page_tip.text = tip + "\r\n" + (progress + 1) + "/" + (seekBar.max + 1)
    }

    private fun setupViewListeners() {
        // Does nothing offline. With no chapters loaded, it resets the presenter and reloads the
        // book with needEntranceJump set; otherwise it reopens the current chapter.
        error_view.setRetryCallback(object : ReadErrorView.RetryCallback {
            @SuppressLint("MissingPermission")
            override fun onRetry() {
                if (!NetUtil.isConnected()) {
                    return
                }
                if (presenter()!!.getChapterCount() <= 0) {
                    presenterInstance()?.reset()
                    needEntranceJump = true
                    presenter()?.loadBook(bookReadEntrance!!)
                } else {
                    readFactory.openChapter()
                }
            }
        })
        view_read_top.setListener(object : ReadTopView.ReadTopListener {
            override fun onAddShelf() {
                currentBook?.let {
                    if (!it.shelfed) {
                        presenter()?.addShelf()
                    }
                    // 2 when the book has been read before, else 1. add_to_library_type is fixed
                    // at 2 here, whereas onBookLoaded sends the stored addShelfType.
                    val readFlag = if (it.lastReadTime > 0L) 2 else 1
                    EventReporter.reportPath("path_read", mutableMapOf(
                            "book_id" to it.bookId,
                            "is_book_first_read" to readFlag,
                            "add_to_library_type" to 2))
                }
            }

            override fun onClose() {
                ReaderPageStats.setPageType("BACK")
                reportQuitAction("back")
                exitReader()
            }

            // The chapter name is looked up with getOrNull, so an out-of-range position sends null
            // instead of throwing.
            override fun onFeedback() {
                val entranceFeedback = ReadFeedbackEntrance()
                entranceFeedback.bookId = getBookId()
                entranceFeedback.chapterId = getCurrentChapterId()
                entranceFeedback.bookName = currentBook?.bookTitle
                entranceFeedback.chapterName = presenter()?.getChapterList()?.getOrNull(getReaderChapterPos())?.chapterTitle
                IntentHelper.toReadFeedback(this@ReaderActivity, entranceFeedback)
                EventReporter.reportPath("path_setting_more_click",
                        mutableMapOf("bookid" to getBookId(), "chapter" to getCurrentChapterId()))
            }

            override fun onDownload() {
                autoAddToShelf()
            }

            override fun onShare() {
                EventReporter.reportPath("read_share_click",
                        mutableMapOf("bookid" to getBookId(), "chapterid" to getCurrentChapterId()))
                currentBook?.let {
                    BookDetailShareDialog.show(supportFragmentManager, it, getCurrentChapterId(), 0)
                }
            }
        })
        view_noti_push?.setListener(object : ReadNotiPushView.BonusPushListener {
            // Code 9 lets onResume finish the notification task once the permission dialog returns
            // with notifications enabled.
            override fun onBonusClick(coinAmount: Int) {
                notifySourceCode = 9
                view_noti_push?.startAnimation(topOutAnim)
                view_noti_push?.visibility = View.GONE
                NotiPermissionHelper.request(this@ReaderActivity)
            }

            override fun onClose() {
                view_noti_push?.startAnimation(topOutAnim)
                view_noti_push?.visibility = View.GONE
            }
        })
        setupBottomExpListener()
        setupReaderTouchListener()
        // Locked closed, so swipes cannot open the drawer; only the catalogue button opens it
        // through openDrawer.
        ac_read_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        applyReaderTheme()
        view_audio.setOnClickListener {
            currentBook?.let {
                showListenEntrance(false)
                IntentHelper.toListen(this@ReaderActivity, "reader",
                        BookReadEntrance(it.bookId, getCurrentChapterIndex().toLong(), ntuModel = ntuModel))
            }
        }
        tv_setting.setOnClickListener {
            toggleMenu()
            EventReporter.reportValue("path_read", "key_read", "click_btn_setting_bottom")
        }
        // Jumps to the chapter saved when the menu opened, and to the saved page only if that
        // chapter has already finished paging.
        img_back.setOnClickListener {
            readFactory.skipToChapter(lastChapterPos)
            if (readFactory.pageStatus == PageStatus.STATUS_FINISH) {
                readFactory.skipToPage(lastPagePos)
            }
            EventReporter.reportValue("path_read_setting", "key_read_fast", "turn")
        }
        error_view.setOnClickListener {
            toggleMenu()
        }
        // Done last, after every view has its listener and theme.
        hideSystemUi()
        adjustTopBarHeight()
        act_read_guide?.setReadGuideListener(this@ReaderActivity)
    }

    /**
     * Closing enters full screen, slides out the top and bottom bars, moves the welfare bar up,
     * hides audio and resets the panels. Opening reverses this, shows audio only if enabled, and
     * saves the current position for img_back.
     */
    fun toggleMenu() {
        if (isTopMenuVisible()) {
            setFullScreen(true)
            view_read_top.startAnimation(topOutAnim)
            view_read_top.visibility = View.GONE

            welfareUpAnim.start()

            view_audio.cancelAnimation()
            view_audio.visibility = View.GONE
            view_read_bottom_exp.startAnimation(bottomOutAnim)
            view_read_bottom_exp.visibility = View.GONE
            view_read_bottom_exp.resetPanels()
        } else {
            setFullScreen(false)

            view_read_top.visibility = View.VISIBLE

            view_read_top.startAnimation(topInAnim)
            view_read_top.trackShareShow(getBookId(), getCurrentChapterId())
            welfareDownAnim.start()

            view_read_bottom_exp.visibility = View.VISIBLE
            view_read_bottom_exp.startAnimation(bottomInAnim)

            if (isAudioEnabled()) {
                showListenEntrance(true)
                view_audio.visibility = View.VISIBLE
                view_audio.playAnimation()
            }

            EventReporter.reportValue("path_read", "key_read", "click_menu_show")

            // The position is saved only when a chapter is open with a current page; otherwise the
            // old values stay.
            if (readFactory.isChapterOpen && readFactory.curPage != null) {
                lastChapterPos = readFactory.chapterPos
                lastPagePos = readFactory.curPage!!.position
            }
        }
    }

    override fun getPresenterClass(): Class<out IReaderPresenter> {
        return ReaderPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_reader
    }

    /**
     * Closes the eye-care overlay opened in onResume, and posts the book id so other screens can
     * refresh its read state.
     */
    override fun onStop() {
        super.onStop()
        if (ReadSettingManager.getInstance().isEyeProtect()) {
            EyeCareHelper.getInstance().close(rl_eye)
        }

        RxEventBus.instance().post("RX_UPDATED_BOOK_READ", getBookId().toString())
    }

    override fun initData() {
        super.initData()
        // A manual brightness is applied to the window; automatic brightness is left to the
        // system.
        if (!ReadSettingManager.getInstance().isBrightnessAuto()) {
            ScreenSettingUtil.setBrightness(this, ReadSettingManager.getInstance().getBrightness())
        }
        getPageFactory().setParagraphParseInterceptor(pageParseInterceptor)
    }

    /**
     * Handles four request codes. After write permission is granted, a nonzero screenTimeout is
     * written; 0 means no choice was made. 20001 maps the key prefix "0" to "4" to SIMULATION,
     * COVER, NONE, SLIDE or SIMULATIONEXP, and any other prefix falls back to SIMULATION.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == writeSettingsRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
            val timeout = screenTimeout
            if (timeout != 0) {
                ScreenSettingUtil.setScreenOffTimeout(timeout)
            }
        }
        if (requestCode == 20001 && data != null) {
            val keyValue = data.getParcelableExtra<KeyValue>("KeyValue")
            if (keyValue != null) {
                var mode = PageMode.SIMULATION
                if (keyValue.key.orEmpty().startsWith("0")) {
                    mode = PageMode.SIMULATION
                } else if (keyValue.key.orEmpty().startsWith("1")) {
                    mode = PageMode.COVER
                } else if (keyValue.key.orEmpty().startsWith("2")) {
                    mode = PageMode.NONE
                } else if (keyValue.key.orEmpty().startsWith("3")) {
                    mode = PageMode.SLIDE
                } else if (keyValue.key.orEmpty().startsWith("4")) {
                    mode = PageMode.SIMULATIONEXP
                }
                EventReporter.reportValue("path_read", "key_read", "click_page_mode_" + keyValue.key)
                readFactory.readTheme.pageMode = mode
                ReadSettingManager.getInstance().setPageMode(mode)
                // Assigns the theme back through the factory's readTheme setter so the new page
                // mode takes effect.
                readFactory.readTheme = readFactory.readTheme
            }
        }
        // Same timeout mapping as the "20002" RxEventBus subscription in setupBottomExpListener.
        if (requestCode == 20002 && data != null) {
            val keyValue = data.getParcelableExtra<KeyValue>("KeyValue")
            if (keyValue != null) {
                screenTimeout = ScreenSettingUtil.getScreenOffTimeout().toInt()
                if (keyValue.key.orEmpty().startsWith("0")) {
                    screenTimeout = -1000
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else if (keyValue.key.orEmpty().startsWith("1")) {
                    screenTimeout = 300000
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else if (keyValue.key.orEmpty().startsWith("2")) {
                    screenTimeout = 600000
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else if (keyValue.key.orEmpty().startsWith("3")) {
                    screenTimeout = 1800000
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else if (keyValue.key.orEmpty().startsWith("4")) {
                    screenTimeout = ReadSettingManager.getInstance().getSystemScreenTimeout().toInt()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                ReadSettingManager.getInstance().setScreenTimeout(screenTimeout.toLong())
                setSystemScreenTimeout(screenTimeout)
            }
        }
        // Applies a returned font code, including the system entry's empty code, and re-lays out
        // the page. The settings view is refreshed even when no data comes back.
        if (requestCode == 30001) {
            if (data != null) {
                val font = data.getParcelableExtra<Font>("Font")
                val code = font?.code
                if (code != null) {
                    ReadSettingManager.getInstance().setFontCode(code)
                    readFactory.readConfig.mTypeface = ReadSettingManager.getInstance().getTypeface()
                    readFactory.setReadConfig(readFactory.readConfig)
                }
            }
            view_read_bottom_exp.refreshSettingView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if ("release" == AppHostUrlEnvironment.BuildType.RELEASE.type) {
            // FLAG_SECURE is added before super.onCreate, so it is in place before any content is
            // shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Returns before any teardown when isFinishedEarly() is true. Unregistering takes the same
     * lock as the IO-thread registration, so the flag check and the registration cannot
     * interleave.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishedEarly()) {
            return
        }
        readFactory.closeBook()
        synchronized(batteryReceiver) {
            if (receiverRegistered) {
                unregisterReceiver(batteryReceiver)
                receiverRegistered = false
            }
        }
        fontList.clear()
        UserStateManager.unregister(this)
        unregisterProgressUpdate()
        networkReceiver?.unregister(this)
        currentBook?.let {
            RxEventBus.instance().post("BOOK_DOWNLOAD", BooKDownLoadEvent(it.bookId))
        }
        // The settings report runs on an IO thread, so teardown does not wait on it.
        BackgroundExecutor.execute(Runnable {
            reportReaderSettings()
        }, null, "", BackgroundExecutor.ThreadType.IO)
        act_read_guide?.setReadGuideListener(null)
        BookShelfManager.removeListener(this)
        if (DeepLinkState.isFromDeepLink()) {
            bookReadEntrance?.let {
                DeepLinkLogger.getInstance().log("AppDeepLink", "ReaderActivity", "closeReaderActivity",
                        it.bookId, it.chapterId)
            }
            DeepLinkState.setFromDeepLink(false)
        }
        usageTracker?.stopListen()
    }

    /**
     * Volume keys turn pages only when the catalogue and menu are hidden and no audio is playing:
     * up goes back, down goes forward, returning the factory's result. In any other case the
     * default key handling applies.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 目录、菜单未展示且未在听书时，音量键用于翻页
            val canTurnPage = ac_read_catalogue.visibility != View.VISIBLE && !isTopMenuVisible() && !AudioManager.isPlayerPlaying()
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (canTurnPage) {
                    return readFactory.skipToPrePage()
                }
            } else if (canTurnPage) {
                return readFactory.skipToNextPage()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The same three conditions as onKeyDown; the matching key-up is consumed so the default
        // handling does not act on it.
        val canTurnPage = ac_read_catalogue.visibility != View.VISIBLE && !isTopMenuVisible() && !AudioManager.isPlayerPlaying()
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (canTurnPage) {
                return true
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && canTurnPage) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * When the window gains focus while the chapter is still loading, it opens the chapter and
     * checks again 1 s later, reopening if it is still loading or a jump is pending. A pending
     * lock view is shown 200 ms later once the welfare state is ready.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (!skipFocusRefresh) {
                hideSystemUi()
            } else {
                skipFocusRefresh = false
            }
            if (readFactory.pageStatus == PageStatus.STATUS_LOADING) {
                readFactory.openChapter()
                HandlerUtil.getMainHandler().postDelayed({
                    if (readFactory.pageStatus == PageStatus.STATUS_LOADING || needEntranceJump) {
                        readFactory.openChapter()
                    }
                }, 1000L)
            }
            val lockView = getLockView()
            if (lockView != null && isWelfareReady()) {
                HandlerUtil.getMainHandler().postDelayed({ showPending(lockView) }, 200L)
            }
        }
    }

    /**
     * Writes the current chapter and page into the entrance before serializing it, so a restore
     * reopens exactly there.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        bookReadEntrance?.let { entrance ->
            entrance.chapterId = getCurrentChapterIndex().toLong()
            readFactory.curPage?.let {
                entrance.pagePos = it.position
            }
            outState.putSerializable("bookEntrance", entrance)
        }
        Logger.logDebug("ReaderActivitySave", "onSaveInstanceState")
    }

    /**
     * After 800 ms it resets the presenter and reloads the restored entrance with needEntranceJump
     * set, so onChaptersLoaded opens the saved chapter and page.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        (savedInstanceState.getSerializable("bookEntrance") as? BookReadEntrance)?.let { entrance ->
            bookReadEntrance = entrance
            Handler().postDelayed({
                presenterInstance()?.reset()
                needEntranceJump = true
                presenterInstance()?.loadBook(bookReadEntrance!!)
            }, 800L)
        }
        Logger.logDebug("ReaderActivitySave", "onRestoreInstanceState")
    }

    /**
     * False only if some line is a ViewData tagged "VIRTUAL_SERIAL"; null or empty lists count as
     * normal.
     */
    private fun isNormalLines(lines: List<ContentData>?): Boolean {
        if (lines != null) {
            lines.forEach { data ->
                if (data is ViewData && data.tag == "VIRTUAL_SERIAL") {
                    return false
                }
            }
        }
        return true
    }

    override fun getPageFactory(): PageFactory = readFactory

    /**
     * bookCoverShown lets later shelf and theme changes re-render the cover.
     */
    fun showBookCover(book: Book) {
        bookCoverShown = true
        bookCoverView().setBook(book)
        bookCoverView().setOnBookCoverListener(bookCoverListener)
        bookCoverView().updateUI()
    }

    /**
     * Still calls onBookReady so the screen works, then shows the error page. If the trace is
     * still open it is closed as "online", with a "fail" result for first-camp entries.
     */
    override fun onBookLoadFailed(book: Book) {
        PageTracer.markResult("to_reader", false)
        onBookReady(book)
        showErrorPage(true)
        view_read_top.setAddShelfVisibility(!book.shelfed)
        if (!readReportSent) {
            readReportSent = true
            val traceModel = TraceModel()
            traceModel.withLoadType("online")
            traceModel.putParam("bookid", getReadingBookId())
            PageTracer.end("to_reader", traceModel)
            if (TextUtils.equals(fromSource, "from_first_camp")) {
                EventReporter.reportPath("path_new_interstitial_v2",
                        mutableMapOf("bookid" to getReadingBookId(), "result" to "fail"))
            }
        }
    }

    /**
     * Copies only the listed fields into the current book and clears its chapterUpdated. The
     * entrance's ntuModel replaces the incoming book's before the cover is rebound.
     */
    override fun onBookInfoUpdated(book: Book) {
        currentBook?.let {
            it.bookIsFinished = book.bookIsFinished
            it.bookChapterNumber = book.bookChapterNumber
            it.chapterUpdated = false
            it.nextReleaseTime = book.nextReleaseTime
            it.signed_type = book.signed_type
            it.bookType = book.bookType
            it.bookAuthorId = book.bookAuthorId
            it.shareUrl = book.shareUrl
        }
        view_read_top.updateShareVisibility(currentBook?.shareUrl)
        bookReadEntrance!!.ntuModel?.let {
            book.ntuModel = it
        }
        bookCoverView().setBook(book)
    }

    /**
     * Completes the trace and, with read trace enabled, binds the previously traced book. A book
     * never read before gets the new-book mark and, if it is the campaign book, the splash info is
     * cleared. chapterUpdated needs both an update and the last page having been read.
     */
    override fun onBookLoaded(book: Book) {
        PageTracer.markResult("to_reader", true)
        onBookReady(book)
        if (EzUtil.isReadTraceEnabled()) {
            val lastBook = ReadTraceManager.getCurrentBook()
            ReadTraceManager.setBook(book)
            if (!ReadTraceManager.isTracing() && lastBook != null) {
                view_read_trace.bindBook(lastBook, getBookId())
            }
        }
        if (book.lastReadTime <= 0L) {
            UnlockTicketDelegate.showNewBookMark(book) { }
            if (book.bookId == (AdjustHelper.getCampBookId() ?: 0L)) {
                CampBookDelegate.clearSplashInfo()
            }
        }
        chapterUpdated = book.chapterUpdated && book.readLastPage
        val readFlag = if (book.lastReadTime > 0L) 2 else 1
        EventReporter.reportPath("path_read", mutableMapOf(
                "book_id" to book.bookId,
                "is_book_first_read" to readFlag,
                "add_to_library_type" to (book.bookDBExtra?.addShelfType ?: 0)))
        // isBookFirstRead moves 0 to 1 and 1 to 2; other values stay. It is copied into the
        // entrance model, which then becomes the book's model, so the new value is kept. A null
        // model only sets the entrance's addToShelfType to 1.
        if (currentBook!!.ntuModel != null) {
            if (currentBook!!.ntuModel.isBookFirstRead == 0) {
                currentBook!!.ntuModel.isBookFirstRead = 1
            } else if (currentBook!!.ntuModel.isBookFirstRead == 1) {
                currentBook!!.ntuModel.isBookFirstRead = 2
            }
            bookReadEntrance!!.ntuModel?.let {
                it.isBookFirstRead = currentBook!!.ntuModel.isBookFirstRead
            }
        } else {
            bookReadEntrance!!.ntuModel?.addToShelfType = 1
        }
        bookReadEntrance!!.ntuModel?.let {
            currentBook!!.ntuModel = it
        }
        if (book.shelfed) {
            // For a shelved, downloaded book with show status "0", the toast appears when either
            // auto-download flag (book or DB extra) is 1.
            if (book.bookShowStatus == "0" && book.hasDownLoad) {
                if (book.isAutoDownload != 1) {
                    if (book.bookDBExtra?.isAutoDownload == 1) {
                        ToastUtil.show("\u4e66\u7c4d\u5df2\u4e0b\u67b6\uff0c\u6b63\u5728\u9605\u8bfb\u4e66\u7c4d\u672c\u5730\u4e0b\u8f7d\u5185\u5bb9~")
                    }
                } else {
                    ToastUtil.show("\u4e66\u7c4d\u5df2\u4e0b\u67b6\uff0c\u6b63\u5728\u9605\u8bfb\u4e66\u7c4d\u672c\u5730\u4e0b\u8f7d\u5185\u5bb9~")
                }
            }
            val autoDownload = book.isAutoDownload == 1 || book.bookDBExtra?.isAutoDownload == 1
            if (autoDownload && !book.hasDownLoad) {
                presenter()?.startDownload()
                val copyrightOwner = book.copyright_owner
                EventReporter.reportPath("path_read", mutableMapOf(
                        "key_auto_download_book" to " download",
                        "book_id" to book.bookId,
                        "cp_name" to if (copyrightOwner.isNullOrBlank()) "" else copyrightOwner))
            }
        }
        showErrorPage(false)
        view_read_top.setAddShelfVisibility(!book.shelfed)
        view_read_top.updateShareVisibility(book.shareUrl)
        view_read_bottom_exp.bindBook(book)
        EventReporter.reportValue("path_read", "key_read", String.format("show_read_%s", currentBook!!.bookId))
        // Fetches the latest book info and chapter updates after the views are bound; the results
        // come back through onBookInfoUpdated and the chapter callbacks.
        presenter()?.fetchBookInfo(getReadingBookId())
        if (currentBook != null) {
            installReaderInterceptors()
        }
        if (DeepLinkState.isFromDeepLink()) {
            bookReadEntrance?.let {
                DeepLinkLogger.getInstance().log("AppDeepLink", "ReaderActivity", "loadBookSucess",
                        it.bookId, it.chapterId)
            }
        }
        val params = LinkedHashMap<String, Any>()
        params["bookId"] = currentBook!!.bookId.toString()
        params["from"] = fromSource
        params["getBookSucess"] = 1
        EventReporter.reportPath("path_read_data", params)
        presenter()?.fetchChapterUpdate(getReadingBookId())
    }

    /**
     * The system-font entry, with empty code, is always at index 0 and server fonts follow, so
     * choosing code "" selects it.
     */
    override fun onFontsLoaded(fonts: RespFonts) {
        fontList.clear()
        val font = Font()
        font.name = "\u7cfb\u7edf\u5b57\u4f53"
        font.code = ""
        fontList.add(0, font)
        fonts.fonts?.let {
            fontList.addAll(it)
        }
    }

    /**
     * nightMode follows whether the style is NIGHT. The style is stored, the unlock ad view is
     * rebound from the cache, and the theme is refreshed and reassigned so the factory redraws
     * with it. All themed views are then refreshed, with a redraw 100 ms later.
     */
    fun settingChangeTheme(pageStyle: PageStyle) {
        if (nightMode && pageStyle != PageStyle.NIGHT) {
            nightMode = false
        }
        if (!nightMode && pageStyle == PageStyle.NIGHT) {
            nightMode = true
        }
        ReadSettingManager.getInstance().setPageStyle(pageStyle)
        window.decorView.setBackgroundColor(ResUtil.getColor(pageStyle.bgColor))
        unlockPageHelper().bindAdView(CommercialViewCache.getView("Unlock") as AdBaseView?)
        (readFactory.readTheme as LocalReadTheme).refresh()
        readFactory.readTheme = readFactory.readTheme
        view_read_trace.refreshTheme()
        if (bookCoverShown) {
            bookCoverView().changeTheme(true)
        }
        ac_read_catalogue.refreshTheme()
        view_read_top.applyTheme()
        view_read_welfare.applyTheme()
        applyReaderTheme()
        CommercialViewCache.onThemeChanged()
        error_view.updateStyle()
        view_chapter_first.updateStyle()
        lifecycleScope.launch(Dispatchers.Main) {
            delay(100L)
            drawCurPage()
        }
    }

    /**
     * A chapter click is refused with a toast when that chapter is ahead of the serial release.
     * Otherwise openPageByteLength is cleared to -1, the drawer closes, a CATALOG turn is
     * recorded, and the reader jumps forward to the chapter's position.
     */
    override fun initCatalog(book: Book) {
        ac_read_catalogue.showBook(book, object : OnCatalogClickListener {
            override fun onChapterClick(chapter: Chapter) {
                if (VirtualSerialManager.isChapterAhead(getBookId(), chapter.chapterId)) {
                    ToastHelper.show(R.string.joy_reader_064)
                    return
                }
                ReadPageManager.openPageByteLength = -1
                ac_read_drawer.closeDrawer(GravityCompat.START)
                recordPageTurn("CATALOG")
                ReadingRecorder.startPage()
                setTurnDirection(1)
                readFactory.skipToChapter(presenter()!!.getChapterPos(chapter.chapterId))
            }
        })
    }

    override fun showDownloadProgress(state: Int, percent: String) {
        view_read_top.updateDownloadState(state, percent)
    }

    /**
     * Attaches the list to the book, rebuilds the catalogue and sets the reading language. The
     * factory is positioned at ReadPageManager.chapterId, or, when an entrance jump is pending, at
     * the entrance chapter and page.
     */
    override fun onChaptersLoaded(bookChapterList: List<Chapter>) {
        presenter()?.getBook()?.let { book ->
            book.chapters = bookChapterList
            initCatalog(book)
            readFactory.setReadLanguage(book.isWesternLanguage())
        }
        (readFactory as NetPageFactory).updateChapterList(bookChapterList as MutableList<Chapter>,
                presenter()!!.getChapterPos(ReadPageManager.chapterId))
        if (needEntranceJump) {
            needEntranceJump = false
            bookReadEntrance?.let { entrance ->
                (readFactory as NetPageFactory).updateChapterList(bookChapterList as MutableList<Chapter>,
                        presenter()!!.getChapterPos(entrance.chapterId.toLong()))
                readFactory.openChapter()
                // Page 0 is where openChapter already lands, so only a positive pagePos jumps.
                if (readFactory.curPageList != null && entrance.pagePos > 0) {
                    readFactory.skipToPage(entrance.pagePos)
                }
            }
        } else if (readFactory.isChapterOpen && bookChapterList.getOrNull(readFactory.chapterPos)
                        ?.let { BookRepository.getInstance().isChapterCached(it) } == false) {
            // the open chapter's stored text is stale (unlocked: a new zip): opening it again fetches it
            readFactory.openChapter()
        }
        // The seek bar gets the chapter count and the current position once the list changes.
        view_read_bottom_exp.setSeekProgress(bookChapterList.size,
                presenter()!!.getChapterPos(ReadPageManager.chapterId))
    }

    /**
     * The setting button shows only when the chapter is not locked (or no book is loaded) and the
     * page is neither an ad page nor an unlock page.
     */
    private fun updateSettingButtonVisibility(data: PageData) {
        val book = currentBook
        if ((book?.let { !ChapterLockHelper.isLocked(it, getCurrentChapterIndex()) } ?: true)
                && !PageTypeUtil.isAdPage(data) && !PageTypeUtil.isUnlockPage(data)) {
            tv_setting?.visibility = View.VISIBLE
        } else {
            tv_setting?.visibility = View.GONE
        }
    }

    override fun showErrorPage(show: Boolean) {
        error_view!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Sets the type only if one is given, reports the page with the current type, and then resets
     * it to OTHER so an untyped report is attributed to OTHER.
     */
    private fun recordPageTurn(type: String? = null) {
        if (type != null) {
            ReaderPageStats.setPageType(type)
        }
        ReadingRecorder.reportPageRead(ReaderPageStats.getPageInfo(readFactory), ReaderPageStats.getPageType())
        ReaderPageStats.setPageType("OTHER")
    }

    /**
     * Setup entry point. It draws into short-edge cutouts on API 28+, and exits immediately
     * without an entrance. The factory is created before the listeners because they use it. The
     * entrance chapter is clamped to the serial release, and nightMode is read before
     * applyReaderTheme runs.
     */
    @SuppressLint("WrongConstant")
    override fun onBundleReady(bundle: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        bookReadEntrance = intent.getSerializableExtra("entrance") as? BookReadEntrance
        fromThirdParty = intent?.getBooleanExtra("is_from_third_party", false) ?: false
        fromSource = intent?.getStringExtra("BOOK_FROM_KEY") ?: ""
        val traceModel = TraceModel()
        traceModel.withFrom(fromSource)
        PageTracer.start("to_reader", traceModel)
        if (bookReadEntrance == null) {
            setExitDirectly(true)
            finish()
            return
        }
        readFactory = NetPageFactory(view_reader, LocalReadConfig(), LocalReadTheme())
        readFactory.setPageChangeListener(this)
        bookReadEntrance?.let { entrance ->
            entrance.chapterId = VirtualSerialManager.clampChapterId(entrance.bookId, entrance.chapterId)
            autoAddShelf = entrance.isAutoAddShelf
            isRecommend = entrance.isRecommend
            shelfCrs = entrance.isShelfCrs
            if (entrance.isAutoAddShelf) {
                EventReporter.reportValue("path_read", "key_launch", entrance.bookId.toString())
            }
            ReadTimeCounter.setBookId(entrance.bookId)
        }
        nightMode = ReadSettingManager.getInstance().isNightMode()
        presenter()?.loadBook(bookReadEntrance!!)
        setupViewListeners()
        updateDownloadState()
        lifecycle.addObserver(ReadActivityLifecycleObserver())
        initListener()
        // Registers for battery, time-tick and close-dialog broadcasts on an IO thread, skipped if
        // the activity is already destroyed, and records the current system screen timeout for
        // later restore.
        BackgroundExecutor.execute(Runnable {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_BATTERY_CHANGED)
            filter.addAction(Intent.ACTION_TIME_TICK)
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            synchronized(batteryReceiver) {
                if (!isDestroyed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(batteryReceiver, filter, Context.RECEIVER_EXPORTED)
                    } else {
                        registerReceiver(batteryReceiver, filter)
                    }
                    receiverRegistered = true
                }
            }
            ReadSettingManager.getInstance().setSystemScreenTimeout(ScreenSettingUtil.getScreenOffTimeout())
        }, null, "", BackgroundExecutor.ThreadType.IO)
        ContinueReadingHelper.dismiss()
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.BLACK
        if (DeepLinkState.isFromDeepLink()) {
            bookReadEntrance?.let {
                DeepLinkLogger.getInstance().log("AppDeepLink", "ReaderActivity", "openReaderActivity",
                        it.bookId, it.chapterId)
            }
        }
        // Notification entries report whether the user is logged in.
        if ("notification" == fromSource) {
            EventReporter.reportPath("path_set_notification_click", mutableMapOf(
                    "read_status" to "read",
                    "bookid" to bookReadEntrance!!.bookId,
                    "login" to if (AccountUtil.isLogged()) "true" else "false"))
        }
        setupUsageTracker()
    }

    /**
     * Only non-null data updates the setting button.
     */
    fun showPageTip(data: PageData?) {
        if (data != null) {
            updateSettingButtonVisibility(data)
        }
    }

    /**
     * show reports an entrance view and otherwise a click. A click adds the page name and a
     * status: 1 unlocked, 2 not unlocked, 3 unlock pending.
     */
    private fun showListenEntrance(show: Boolean) {
        val event = if (show) "listen_entrance_show" else "listen_entrance_click"
        val params: MutableMap<String, Any> = mutableMapOf(
                "source" to 2,
                "bookid" to getReadingBookId(),
                "chapterid" to getCurrentChapterIndex())
        if (!show) {
            params["page"] = getPageName()
            params["status"] = if (!isUnlockPending()) {
                if (ReadUnlockManager.getInstance().isUnlocked(currentBook, getCurrentChapterIndex())) 1 else 2
            } else 3
        }
        EventReporter.reportPath(event, params)
        currentBook?.let { book ->
            if (show) {
                ReadingRecorder.recordListenAction(NtuAction.LISTEN_SHOW, book.bookId, ntuModel)
            } else {
                ReadingRecorder.recordListenAction(NtuAction.LISTEN_CLICK, book.bookId, ntuModel)
            }
        }
    }

    override fun onMarkerChange(list: List<LinkableData>?) {
    }

    // ── page engine callbacks (OnPageChangeListener): the engine reports chapter positions ──
    override fun onChapterChange(chapterId: Long) {
        // The engine's value is used as a chapter position and mapped to an id; when the lookup
        // gives 0 or less (or there is no presenter), the raw value is used. The page index is
        // clamped to at least 0.
        val chapterAt = presenter()?.getChapterIdAt(chapterId.toInt()) ?: 0L
        // the chapter on screen is where a reload of the chapter list (an unlock try) puts the reader
        ReadPageManager.chapterId = if (chapterAt > 0L) chapterAt else chapterId
        onChapterChange(ReadPageManager.chapterId, (readFactory.curPage?.position ?: 0).coerceAtLeast(0))
    }

    override fun onChapterError(chapterId: Long) {
        // Any chapter error from the engine shows the error page.
        showErrorPage(true)
    }

    override fun onPageCountChange(count: Int) {
    }

    /** Chapters whose text is not stored yet: fetched (zip, else the server), then the pages open. */
    override fun requestChapters(list: List<ChapterData>) {
        // Only Chapter instances are requested, and nothing happens without a book or with none to
        // fetch. Results are ignored once the activity is finishing or destroyed, and an error
        // shows the error page only while the factory is still loading.
        val book = currentBook ?: return
        val chapters = list.filterIsInstance<Chapter>()
        if (chapters.isEmpty()) return
        BookRepository.getInstance().downloadChapters(book, chapters, false, object : BookRepository.ChaptersCallback {
            override fun onChaptersLoaded(chapters: List<Chapter>) {
                if (!isFinishing && !isDestroyed) onChapterContentLoaded()
            }

            override fun error(throwable: Throwable) {
                if (!isFinishing && !isDestroyed && readFactory.pageStatus == PageStatus.STATUS_LOADING) {
                    showErrorPage(true)
                }
            }
        })
    }

    override fun onCategoryFinish(list: List<ChapterData>) {
    }

    override fun handleContentClick() {
        // A content click toggles the menu, the same as a centre tap.
        toggleMenu()
    }
}
