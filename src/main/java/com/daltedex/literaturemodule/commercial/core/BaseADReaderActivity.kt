/*
 * Base reader activity that links a reader library's page factory to commercial wrappers, ad and
 * cover views, unlock toasts and welfare dialogs. initData registers the wrappers into one shared
 * list, then installs a chapter interceptor, a parse interceptor and an ad listener on readFactory
 * and the ReaderView, so a subclass must set readFactory before initData runs. When a page turn
 * ends, the listener attaches cover or ad views to the read_controller layout and picks a
 * chapter-end pop-up. It then passes the page to the wrappers and to onPageShown. A successful
 * unlock through the lazily built ChapterUnlockContract clears page counts, caches and bitmaps,
 * lays the pages out again, shows a toast and may start a chain of welfare dialogs. Page-turn and
 * chapter state is written from outside through the public setters and read back by the getters.
 */
package com.daltedex.literaturemodule.commercial.core

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.HandlerUtils
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.AudioManager
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.contract.IReaderPresenter
import com.daltedex.literaturemodule.book.read.presenter.ReaderPresenter
import com.daltedex.literaturemodule.book.read.readerpage.ReaderPageStats
import com.daltedex.literaturemodule.book.read.readerpage.toast.ToastManager
import com.daltedex.literaturemodule.book.read.view.BottomStackUpView
import com.daltedex.literaturemodule.book.read.view.ReadWelfareView
import com.daltedex.literaturemodule.book.read.view.ReaderBookCoverView
import com.daltedex.literaturemodule.book.serial.VirtualSerialContract
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.coin.BookCoinOnceOfferDialog
import com.daltedex.literaturemodule.coin.delegate.StackUpCoinsHolder
import com.daltedex.literaturemodule.commercial.core.wrapper.ActFestivalWrapper
import com.daltedex.literaturemodule.commercial.core.wrapper.BaseCommercialWrapper
import com.daltedex.literaturemodule.commercial.core.wrapper.ChapterFirstWrapper
import com.daltedex.literaturemodule.commercial.core.wrapper.ReBuyCouponWrapper
import com.daltedex.literaturemodule.commercial.core.wrapper.ReaderPushWrapper
import com.daltedex.literaturemodule.commercial.core.wrapper.UnlockChallengeWrapper
import com.daltedex.literaturemodule.commercial.core.wrapper.WelfareReadingWrapper
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.purchase.PurchaseChecker
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.utils.ScreenUtils
import com.daltedex.literaturemodule.welfare.WelfareFragment
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.dialog.CheckInDialog
import com.daltedex.literaturemodule.welfare.dialog.ReadingChallengeDialog
import com.daltedex.literaturemodule.welfare.dialog.UnlockChallengeDialog
import com.daltedex.readerad.handler.ChapterUnlockContract
import com.dalmeria.readerlib.ReaderView
import com.dalmeria.readerlib.listener.ReaderAdListener
import com.dalmeria.readerlib.model.ChapterData
import com.dalmeria.readerlib.model.ContentData
import com.dalmeria.readerlib.model.ImageData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ParagraphData
import com.dalmeria.readerlib.model.WordData
import com.dalmeria.readerlib.page.PageFactory
import com.dalmeria.readerlib.page.PageInterceptor
import com.dalmeria.readerlib.page.PageStatus
import com.dalmeria.readerlib.page.parse.PageParseInterceptor
import java.lang.ref.SoftReference
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.readerad.handler.BitmapCache
import com.dalmeria.readerlib.util.ReadPageManager

/**
 * Base activity for the reader screen: hosts the commercial wrappers,
 * the reader interceptors and the chapter unlock / ticket toasts.
 */
@Suppress("LABEL_NAME_CLASH")
abstract class BaseADReaderActivity : BaseMvpFragmentActivity<IReaderPresenter>() {

    // ── ad style factory ────────────────────────────────────────────────────
    private val bookCoverLazy = lazy { ReaderBookCoverView(this) }
    /**
     * Built only when first read. The same instance is sized and added by animAbort and animEnd,
     * and removed by initJoinPoints, so it can already have a parent when reached.
     */
    val bookCoverView: ReaderBookCoverView by bookCoverLazy

    /**
     * Passed to each wrapper constructor in registerWrapperList, and afterwards every entry it
     * holds has register called on it. It is emptied in onDestroy.
     */
    private val wrapperList = mutableListOf<BaseCommercialWrapper>()

    // Screen metrics are read once at construction; the results are not kept.
    init {
        ScreenUtils.getScreenWidth()
        ScreenUtils.dpToPx(25f)
    }

    // ── reader state (expected to be populated by subclass / presenter) ─────
    lateinit var readFactory: PageFactory
    /**
     * Cleared when a chapter unlock succeeds or when onRestart finds the chapter already unlocked.
     * getLockView exposes it.
     */
    var lockView: View? = null
    var bookReadEntrance: BookReadEntrance? = null
    /**
     * Written by setCurChapter and onChapterChange. It is the fallback chapter id, the index into
     * the presenter's chapter list in getUnlockCost, and the chapter passed to the dialogs.
     */
    var chapterIndex: Int = 0
    var autoUnlock: Boolean = false
    var currentBook: Book? = null
    var pageIndex: Int = 0
    var pendingUnlockCount: Int = 0
    /**
     * Recomputed from UnlockManager each time setChapterUnlockState runs. onRestart reads it to
     * find a chapter that was unlocked while the screen was away.
     */
    var unlockPending: Boolean = false
    /**
     * The SoftReference lets the garbage collector reclaim the bitmap under memory pressure, so
     * readers must expect get() to return null.
     */
    var cachedBitmap: SoftReference<Bitmap>? = null

    /** Subclass contract: return the currently-loaded book, if any. */
    abstract val readerBook: Book?

    /** Whether the reader redraws its current page when the activity restarts. */
    private var redrawOnRestart = true

    /** Called once the wrappers have been registered; no-op. */
    private fun onWrappersReady() = Unit

    // ── lazy aggregates ─────────────────────────────────────────────────────
    val dangerExecutor: Handler = Handler()

    /**
     * Assigned only in registerWrapperList. Reading it before initData, through showChapterFirst
     * or chapterFirstWrapper(), throws UninitializedPropertyAccessException.
     */
    protected lateinit var chapterFirstWrapper: ChapterFirstWrapper
    /**
     * Created only when EzUtil.isWelfareTest is true. Every use goes through a safe call, so with
     * no wrapper the welfare task check is skipped.
     */
    protected var welfareReadingWrapper: WelfareReadingWrapper? = null
        private set
    /**
     * This wrapper and the three below are null until registerWrapperList runs, and only this
     * class can assign them.
     */
    protected var reBuyCouponWrapper: ReBuyCouponWrapper? = null
        private set
    protected var readerPushWrapper: ReaderPushWrapper? = null
        private set
    protected var unlockChallengeWrapper: UnlockChallengeWrapper? = null
        private set
    protected var actFestivalWrapper: ActFestivalWrapper? = null
        private set

    /** Per-chapter page counts populated by the chapter interceptor. */
    protected val chapterPageCounts = mutableMapOf<Int, Int>()

    /**
     * The listener's callbacks read currentBook, readFactory and the wrappers when they fire, not
     * when the contract is built, so they see the state of that moment.
     */
    private val chapterUnlockLazy = lazy {
        ChapterUnlockContract(0, this, ScreenUtils.getScreenWidth(), AdStyleHelper.get("Unlock"),
            object : ChapterUnlockContract.OnUnlockListener {
            override fun onUnlockStarted(type: String) {
                // The page type recorded here is what getPageName later returns for reports.
                ReaderPageStats.setPageType("UNLOCK")
            }

            // The steps run in a fixed order: mark the chapter unlocked, drop the Unlock view,
            // empty chapterPageCounts and the unlock cache, prepare the serial, then reset bitmaps
            // before any relayout. With ticketInfo (1, 3), for example, a ticket toast showing
            // "-1" appears and then the chapter toast. Without ticketInfo, the chapter toast is
            // shown only if neither the unlock challenge nor the festival push took the screen.
            override fun onUnlockSucceeded(
                type: String, chapterId: Int, amount: Int, count: Int, ticketInfo: Pair<Int, Int>?
            ) {
                lockView = null
                // UnlockManager takes the book id as an Int, so the Long id is narrowed here.
                UnlockManager.getInstance().unlockChapter(currentBookId.toInt(), chapterId)
                removeAdView("Unlock")
                // Emptied so that chapterIntercept records fresh page counts when the now-unlocked
                // chapter is paginated again.
                chapterPageCounts.clear()
                UnlockManager.getInstance().clearCache()
                VirtualSerialManager.prepareSerial(currentBookId, chapterId)
                readFactory.resetBitmap()
                var shouldShowChapterToast = false
                // The config is re-applied only once pagination has finished, both page and page
                // list exist, and the activity is not destroyed. Passing the factory's own config
                // back in is how the pages are rebuilt.
                if (readFactory.pageStatus == PageStatus.STATUS_FINISH
                    && readFactory.curPageList != null && readFactory.curPage != null && !isDestroyed
                ) {
                    readFactory.setReadConfig(readFactory.readConfig)
                }
                if (ticketInfo != null) {
                    showUnlockTicketToast(false, chapterId, ticketInfo.first, ticketInfo.second)
                    shouldShowChapterToast = true
                } else {
                    findViewById<ReadWelfareView>(R.id.view_read_welfare).notifyChapterUnlocked()
                    // The comparison with "!= true" treats a missing wrapper (null) like a false
                    // result, so the chapter toast still shows.
                    if (unlockChallengeWrapper?.checkUnlockChallenge() != true
                        && actFestivalWrapper?.tryShowPushView() != true
                    ) {
                        shouldShowChapterToast = true
                    }
                }
                // count becomes freeCount. Any positive value selects the rebate layout with the
                // highlighted number.
                if (shouldShowChapterToast) showChapterUnlockToast(count)
                // Runs after the toasts, so any dialog it opens appears on top of them.
                handleUnlockSuccess(chapterId)
            }

            // The relayout is posted to the main handler, so it runs on the UI thread after this
            // callback returns.
            override fun onUnlockCancelled() {
                HandlerUtils.getMainHandler().post {
                    readFactory.setReadConfig(readFactory.readConfig)
                }
            }

            override fun onUnlockFinished() {
                // Nothing happens when presenter is null.
                presenter?.reloadChapters(currentBookId, true)
            }
        })
    }
    val chapterUnlockContract: ChapterUnlockContract by chapterUnlockLazy

    /**
     * Built on first access to virtualSerialContract, using the screen width and the
     * "VIRTUAL_SERIAL" style.
     */
    private val serialContractLazy = lazy {
        VirtualSerialContract(
            this, ScreenUtils.getScreenWidth(),
            AdStyleHelper.get("VIRTUAL_SERIAL")
        )
    }
    val virtualSerialContract: VirtualSerialContract by serialContractLazy

    protected var adViewByTag = hashMapOf<String, View>()

    // ── flag ────────────────────────────────────────────────────────────────
    protected var isAdEnabled = true
    /**
     * A value above zero means a notification permission request is outstanding. onResume reports
     * it and sets it back to 0.
     */
    private var pendingNotificationSource = 0

    private val themeFactory by lazy { AdStyleHelper() }

    /** The id of the currently-loaded book (0 when none). */
    val currentBookId: Long get() = currentBook?.bookId ?: 0

    // ── listener helpers ────────────────────────────────────────────────────
    private fun registerWrapperList() {
        // The chapter-first wrapper is always created. The others follow in a fixed order, and
        // register is called only after all of them are constructed.
        chapterFirstWrapper = ChapterFirstWrapper(this, wrapperList)
        if (EzUtil.isWelfareTest) welfareReadingWrapper = WelfareReadingWrapper(this, wrapperList)
        reBuyCouponWrapper = ReBuyCouponWrapper(this, wrapperList)
        readerPushWrapper = ReaderPushWrapper(this, wrapperList)
        unlockChallengeWrapper = UnlockChallengeWrapper(this, wrapperList)
        actFestivalWrapper = ActFestivalWrapper(this, wrapperList)
        for (baseCommercialWrapper in wrapperList) baseCommercialWrapper.register()
        onWrappersReady()
    }

    private fun initJumpList() {
        // For an accessible chapter, the full page count is recorded and only the first page is
        // returned. Example: chapter 5 with audit_status 1, access granted and 12 pages gives
        // chapterPageCounts[5] = 12 and a one-page list.
        readFactory.pageInterceptor = object : PageInterceptor {
            override fun chapterIntercept(
                pageList: MutableList<PageData>,
                list: MutableList<ParagraphData>?
            ): Pair<MutableList<PageData>, MutableList<ParagraphData>?> {
                val book = readerBook
                if (book != null && pageList.isNotEmpty()) {
                    val chapterId = pageList[0].chapterId
                    // The chapter id is used as an index into book.chapters. A missing entry, or a
                    // null list, counts as status 2.
                    val auditStatus =
                        book.chapters?.getOrNull(chapterId)?.audit_status ?: 2
                    // Access is granted when the status is 1 or 2 and canAccessBook agrees, or
                    // when canAccessSerial agrees whatever the status is.
                    if ((auditStatus in 1..2
                                && PurchaseChecker.canAccessBook(book, chapterId))
                        || PurchaseChecker.canAccessSerial(book.bookId, chapterId)
                    ) {
                        chapterPageCounts[chapterId] = pageList.size
                        return Pair(mutableListOf(pageList[0]), list)
                    }
                }
                // With no book, an empty list or no access, both lists are returned unchanged.
                return Pair(pageList, list)
            }

            // Pages are passed through untouched, and no word list is supplied.
            override fun pageIntercept(page: PageData) = page
            override fun wordIntercept(chapterData: ChapterData): MutableList<WordData>? = null
        }

        // Acts only on a chapter that produced no pages. Chapter id 1 gets cover pages and a
        // serial-accessible chapter gets virtual serial pages; anything else returns null.
        readFactory.pageParseInterceptor = object : PageParseInterceptor {
            override fun intercept(
                chapterData: ChapterData,
                pageList: MutableList<PageData>
            ): MutableList<PageData>? {
                if (pageList.isEmpty()) {
                    if (chapterData.chapterId == 1) {
                        return ChapterPageBuilder.buildCoverPages(this@BaseADReaderActivity, chapterData)
                    }
                    if (PurchaseChecker.canAccessSerial(chapterData.bookId.toLong(), chapterData.chapterId)) {
                        return ChapterPageBuilder.buildVirtualSerialPages(this@BaseADReaderActivity, chapterData)
                    }
                }
                return null
            }

            // Reports a reserved ad height of zero.
            override fun pageAdHeight(): Int {
                return 0
            }

            override fun lineIntercept(
                chapterData: ChapterData,
                offset: Int,
                pageIndex: Int,
                lines: MutableList<ContentData>,
                isLastChapter: Boolean,
                pageAdHeight: Int
            ): Int {
                // Line layout and ad insertion are delegated to ChapterPageBuilder, and its Int
                // result is returned as is.
                return ChapterPageBuilder.addAdIfNeeded(
                    this@BaseADReaderActivity, chapterData, offset, pageIndex, lines, isLastChapter, pageAdHeight
                )
            }
        }

        // The listener is set on the ReaderView found by id, so the view must already be in the
        // layout when initData runs.
        findViewById<ReaderView>(R.id.view_reader).setReaderAdListener(object : ReaderAdListener {

            override fun getBitmap(img: ImageData, page: PageData): Bitmap? {
                // Image bitmaps come from AdViewHelper's cache for the given image; the page is
                // not consulted.
                return AdViewHelper.getCachedBitmap(this@BaseADReaderActivity, img)
            }

            override fun getView(tag: String): View? {
                // The contract for the tag supplies the view, with null passed as its draw
                // listener.
                return AdViewHelper.resolveContract(this@BaseADReaderActivity, tag).attachDrawListener(null)
            }

            override fun onRequestView(tag: String) {
            }

            // When a turn is aborted, the stack-up bar is hidden. If the page left on screen holds
            // a "cover" image, the cover view is sized to that image and re-added.
            override fun animAbort(curPageData: PageData?) {
                if (curPageData != null) {

                    findViewById<BottomStackUpView>(R.id.view_stack_up)?.hide()
                    val lineList = curPageData.lines
                    if (lineList != null) {
                        for (contentData in lineList) {
                            if (contentData is ImageData) {
                                if (contentData.tag == "cover") {
                                    val params = RelativeLayout.LayoutParams(
                                        contentData.width, contentData.height
                                    )
                                    bookCoverView.layoutParams = params
                                    if (!this@BaseADReaderActivity.isFinishing && !this@BaseADReaderActivity.isDestroyed) {
                                        // The 200 ms delay is followed by a second check that the
                                        // current page is still at position 0, because the reader
                                        // may have turned away in the meantime.
                                        HandlerUtils.getUiHandler().postDelayed({
                                            if (readFactory.curPage?.position == 0) {
                                                AdViewRenderer.renderCover(bookCoverView)
                                                findViewById<RelativeLayout>(R.id.read_controller)
                                                    .addView(bookCoverView)
                                            }
                                        }, 200)
                                    } else {
                                        // This return leaves the whole callback once the activity
                                        // is finishing or destroyed, so later images on the page
                                        // are not visited.
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A "cover" image gets the delayed cover view. Every other image is attached as an ad
            // view. The page then goes to the chapter-end check and to the wrappers.
            override fun animEnd(curPageData: PageData?) {
                if (curPageData != null) {
                    val lineList = curPageData.lines
                    if (lineList != null) {
                        for (contentData in lineList) {
                            if (contentData is ImageData) {
                                if (contentData.tag == "cover") {
                                    val params = RelativeLayout.LayoutParams(
                                        contentData.width, contentData.height
                                    )
                                    bookCoverView.layoutParams = params
                                    if (!this@BaseADReaderActivity.isFinishing && !this@BaseADReaderActivity.isDestroyed) {
                                        HandlerUtils.getUiHandler().postDelayed({
                                            if (readFactory.curPage?.position == 0) {
                                                AdViewRenderer.renderCover(bookCoverView)
                                                findViewById<RelativeLayout>(R.id.read_controller)
                                                    .addView(bookCoverView)
                                            }
                                        }, 200)
                                    } else {
                                        // Returning here also skips the pop-up check, the wrapper
                                        // calls, the settings-button hide and onPageShown for this
                                        // page.
                                        return
                                    }
                                } else {
                                    AdViewHelper.attachAdView(this@BaseADReaderActivity, contentData)
                                }
                            }
                        }
                    }
                    // The welfare task check runs only when no chapter-end pop-up claimed the
                    // screen.
                    if (!tryShowChapterEndPop(curPageData)) welfareReadingWrapper?.checkTask()
                    readerPushWrapper?.onPageChanged(curPageData)
                    unlockChallengeWrapper?.onPageChanged(curPageData)
                }
                // A position is read only when a chapter is open, chapterPos is 0 and a current
                // page exists; otherwise it is -1. For example, the first page of that chapter
                // gives 0, and the settings text is hidden.
                val position =
                    if (readFactory.isChapterOpen && readFactory.chapterPos == 0 && readFactory.curPage != null) {
                        readFactory.curPage!!.position
                    } else -1
                if (position == 0) {
                    val tv_setting = findViewById<ManropeRegularTextView>(R.id.tv_setting)
                    tv_setting.visibility = View.GONE
                }

                // Called even when curPageData is null, so subclasses must handle null.
                onPageShown(curPageData)
            }
        })
    }

    // ── lifecycle ───────────────────────────────────────────────────────────
    override fun initData() {
        // Wrappers are registered before the interceptors and listener are installed. initJumpList
        // reads readFactory, so it must already be set.
        registerWrapperList()
        initJumpList()
        ToastManager.bindActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // skipInit is set by setExitDirectly. In that case nothing was bound, so the teardown
        // below is skipped.
        if (skipInit) return
        wrapperList.clear()
        ToastManager.unbindActivity(this)
        // A null token removes every pending callback and message queued on dangerExecutor.
        dangerExecutor.removeCallbacksAndMessages(null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        val audioBook = AudioManager.getCurrentBook()
        // The unlock re-check runs only when the audio book matches the current book, which
        // includes the case where both are null.
        if (audioBook?.bookId == currentBook?.bookId) {
            // The cache is cleared first, so isChapterLocked reads fresh state rather than a
            // cached lock.
            UnlockManager.getInstance().clearCache()
            // This mirrors the unlock-success cleanup and relayout. The early return skips the
            // page redraw below.
            if (unlockPending && !UnlockManager.getInstance().isChapterLocked(currentBook, chapterIndex)) {
                lockView = null
                removeAdView("Unlock")
                chapterPageCounts.clear()
                UnlockManager.getInstance().clearCache()
                readFactory.resetBitmap()
                readFactory.setReadConfig(readFactory.readConfig)
                return
            }
        }
        // Otherwise the current page is redrawn, as long as redrawOnRestart is true.
        if (redrawOnRestart) {
            findViewById<ReaderView>(R.id.view_reader).drawCurPage(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // The source is reported only if the permission is now granted. It is reset in every case,
        // so a declined request is not reported on a later resume.
        if (pendingNotificationSource > 0) {
            if (NotificationPermissionUtils.isNotificationEnabled(this)) {
                EventReporter.reportValue(
                    "notification_success", "source", pendingNotificationSource
                )
                showLoading()
                // The loading indicator stays up until finishNotificationTask calls back.
                WelfareManager.finishNotificationTask(this, 0) {
                    dismissLoading()
                }
            }
            pendingNotificationSource = 0
        }
    }

    // ── flavor pipeline hooks ───────────────────────────────────────────────
    /** Hook invoked when a page turn animation ends; [curPageData] may be null. */
    abstract fun onPageShown(curPageData: PageData?)

    /** No-op. */
    fun onReaderStateChanged(hide: Boolean) = Unit

    /** Clears the read controller's children and drops the cover view if it is still attached. */
    fun initJoinPoints() {
        // Gather every child of the read controller, then remove them all.
        val tmpList = mutableListOf<View>()
        // Children are first collected and then removed, because removing them while indexing
        // would shift the indices and skip views.
        val rc = findViewById<RelativeLayout>(R.id.read_controller)
        val childCount = rc.childCount
        for (i in 0 until childCount) {
            val childView = findViewById<RelativeLayout>(R.id.read_controller).getChildAt(i)
            tmpList.add(childView)
        }
        for (childView in tmpList) {
            findViewById<RelativeLayout>(R.id.read_controller).removeView(childView)
        }
        tmpList.clear()
        // The cover view is removed only after pagination has finished, on page position 0 of
        // chapter 1, and only while it still has a parent.
        if (readFactory.pageStatus == PageStatus.STATUS_FINISH) {
            if (readFactory.curPage != null && readFactory.curPage!!.chapterId == 1 &&
                readFactory.curPage!!.position == 0 && bookCoverView.parent != null
            ) {
                findViewById<RelativeLayout>(R.id.read_controller).removeView(bookCoverView)
            }
        }
    }

    /** Intercept for cross-chapter UI — surfaces coin stack-up / challenge pop. */
    private fun tryShowChapterEndPop(curPageData: PageData): Boolean {
        // A page counts as the last one when the list has more than one page and the last entry
        // shares its position. With positions 0 to 4 and the current page at 4, the result is
        // true. A one-page chapter never counts.
        val curList = readFactory.curPageList
        val isLastPage =
            curList != null && curList.size > 1 && curList.last().position == curPageData.position
        // The stack-up bar shows only on a last page whose available height exceeds the holder's
        // limit. Every other page hides it.
        if (isLastPage && StackUpCoinsHolder.exceedsLimit(curPageData.availableHeight)) {
            val stack = findViewById<BottomStackUpView>(R.id.view_stack_up)
            stack?.show(currentBook?.bookId ?: 0L, chapterIndex)
        } else {
            val stack = findViewById<BottomStackUpView>(R.id.view_stack_up)
            stack?.hide()
        }
        if (isLastPage) {
            // Pop-ups are tried in priority order: coin offer, reading challenge, then unlock
            // challenge. The first two return true, so the caller skips the welfare task check.
            if (BookCoinOnceOfferDialog.shouldShowPopup()) {
                BookCoinOnceOfferDialog.show(
                    supportFragmentManager,
                    currentBook?.bookId ?: 0L,
                    chapterIndex
                )
                return true
            }
            if (ReadingChallengeDelegate.isReadyToUnlock()) {
                ReadingChallengeDialog.show(supportFragmentManager, "reader") {
                    findViewById<ReadWelfareView>(R.id.view_read_welfare).refresh()
                }
                return true
            }
            // The unlock challenge dialog is shown, but the method still returns false, so the
            // welfare task check also runs.
            if (UnlockChallengeDelegate.canClaimWatchReward()) {
                UnlockChallengeDialog.show(
                    supportFragmentManager,
                    "reader",
                    currentBookId.toInt(),
                    chapterIndex
                )
            }
        }
        return false
    }

    private fun handleUnlockSuccess(chapterId: Int) {
        // refreshDayIfNew runs before the unlock counter is read and raised by one.
        AppStateCache.refreshDayIfNew()
        AppStateCache.setReaderUnlockChapterTimes(
            AppStateCache.getReaderUnlockChapterTimes() + 1
        )
        // Dialogs are tried in priority order: check-in reward, reading challenge, unlock
        // challenge. Each of the first two ends the method, so at most one dialog opens.
        if (WelfareRewardDelegate.checkBookUnlock(currentBookId, chapterId)) {
            val checkInModule = WelfareManager.getSignModule()
            // Without sign-in data nothing is shown, yet the return below still stops the other
            // dialogs.
            if (checkInModule?.signIns != null) {
                CheckInDialog.showWithAutoCheckIn(
                    supportFragmentManager,
                    WelfareFragment.source,
                    "read",
                    false,
                    checkInModule.signIns!!.toMutableList()
                ) {
                    // When the check-in dialog closes, a notification permission request follows
                    // with source 7.
                    requestNotificationPermission(7)
                }
            }
            return
        }
        if (ReadingChallengeDelegate.isUnlockAvailable()) {
            ReadingChallengeDialog.show(supportFragmentManager, "unlock") {
                findViewById<ReadWelfareView>(R.id.view_read_welfare).refresh()
            }
            return
        }
        if (UnlockChallengeDelegate.canClaimReward()) {
            UnlockChallengeDialog.show(
                supportFragmentManager, "unlock",
                currentBookId.toInt(), chapterIndex
            )
        }
    }

    private fun requestNotificationPermission(source: Int) {
        // Only a disabled state triggers the request. The source is kept so onResume can report
        // the result.
        if (!NotificationPermissionUtils.isNotificationEnabled(this)) {
            pendingNotificationSource = source
            NotificationPermission.requestNotificationPermission(this)
        }
    }

    /** Remove the ad view tagged by [tag] from the read controller. */
    fun removeAdView(tag: String) {
        // The view is removed only when it is attached to a parent.
        val contract = AdViewHelper.resolveContract(this, tag)
        if (contract.getOrCreateAdView()?.parent != null) {
            findViewById<RelativeLayout>(R.id.read_controller)
                .removeView(contract.getOrCreateAdView())
        }
    }

    /** Toast for a chapter unlock; a positive [freeCount] shows the rebate variant. */
    private fun showChapterUnlockToast(freeCount: Int) {
        // A positive freeCount selects the rebate layout and formats the count into its text.
        // Example: freeCount 3 puts "3" into joy_coin_075, and the first "3" found in that text is
        // coloured.
        var toastView: View?
        val inflate: LayoutInflater?
        if (freeCount > 0) {
            inflate = LayoutInflater.from(this)
            toastView = inflate.inflate(R.layout.toast_chapter_unlock_rebate, null)
            val tvTxt = toastView?.findViewById<TextView>(R.id.tvTxt)
            if (tvTxt != null) {
                val stringBuilder = SpannableStringBuilder()
                val txt = ResUtils.formatString(R.string.joy_coin_075, freeCount)
                stringBuilder.append(txt)
                val index = txt.indexOf(freeCount.toString())
                // If the digits cannot be found, the text is shown with no span.
                if (index >= 0) {
                    stringBuilder.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FFE829")),
                        index, index + freeCount.toString().length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                tvTxt.text = SpannedString(stringBuilder)
            }
        } else {
            toastView = LayoutInflater.from(this).inflate(R.layout.toast_chapter_unlock, null)
        }
        // The view is always inflated on one of the two branches, so the non-null assertion holds.
        ToastManager.showToast(
            toastView!!,
            if (freeCount > 0) 20 else 18,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 4.5f,
            0.0f, 0.0f, 0.0f, 0L
        )
    }

    /**
     * Show the "ticket used / available" toasts. [isAvailable] selects
     * between the info-accessible variant and the use-success variant.
     * [chapterId] + [ticketsUsed] + [ticketsAvailable] are ticket-use
     * details (used when [isAvailable] is false).
     */
    protected fun showUnlockTicketToast(
        isAvailable: Boolean,
        chapterId: Int = 0,
        ticketsUsed: Int = 0,
        ticketsAvailable: Int = 0
    ) {
        // The number field shows "-ticketsUsed" only in the use variant. The available variant
        // hides it.
        val inflate = LayoutInflater.from(this)
        val toastView: View = inflate.inflate(R.layout.toast_new_book_unlock_ticket, null)
        val tvNum = toastView.findViewById<TextView?>(R.id.tvNum)
        if (tvNum != null) {
            if (!isAvailable) tvNum.text = "-$ticketsUsed"
            tvNum.visibility = if (isAvailable) View.GONE else View.VISIBLE
        }
        val tvTxt = toastView.findViewById<TextView?>(R.id.tvTxt)
        if (tvTxt != null) {
            // currency is the part to highlight. It is a plain string in the available variant and
            // contains ticketsUsed in the use variant, where format embeds it.
            val currency = if (isAvailable) {
                ResUtils.getString(R.string.joy_unlock_ticket_001)
            } else {
                ResUtils.formatString(R.string.joy_welfare_065, ticketsUsed)
            }
            val format = if (isAvailable) {
                ResUtils.getString(R.string.joy_unlock_ticket_022)
            } else {
                ResUtils.formatString(R.string.joy_unlock_ticket_023, currency)
            }
            val stringBuilder = SpannableStringBuilder()
            stringBuilder.append(format)
            // Spans are applied only when currency is found inside format.
            val index = format.indexOf(currency)
            if (index >= 0) {
                stringBuilder.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FFE829")),
                    index, index + currency.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // The TypefaceSpan(Typeface) constructor exists only from API 28, so older devices
                // get the colour without the bold font.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    stringBuilder.setSpan(
                        TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                        index, index + currency.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            tvTxt.text = SpannedString(stringBuilder)
        }
        ToastManager.showToast(
            toastView, 15, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0, 0.0f, 68.0f, 0.0f, 0.0f, 0L
        )
        // Each variant reports its own event: the available toast sends the total ticket count,
        // and the use toast sends ticketsAvailable and the chapter.
        if (isAvailable) {
            EventReporter.reportPath(
                "unlock_ticket_available_toast_show",
                mapOf(
                    "num2" to UnlockTicketDelegate.getTotalTicketNum(),
                    "day" to UnlockTicketDelegate.getLatestExpireDays(),
                    "bookid" to currentBookId
                )
            )
        } else {
            EventReporter.reportPath(
                "unlock_ticket_use_toast_show",
                mapOf(
                    "num3" to ticketsAvailable,
                    "day" to UnlockTicketDelegate.getLatestExpireDays(),
                    "bookid" to currentBookId,
                    "chapter" to chapterId
                )
            )
        }
    }


    // ── reader state the reader screen drives ──────────────────────────────
    /** Direction of the page turn in progress: 1 forward, 2 back, 0 none. */
    var pageTurnDirection: Int = 0
        private set
    /** Whether the pages turn by themselves. */
    var autoFlipping: Boolean = false
        private set
    /** Whether the last page turn was aborted before it completed. */
    var turnCanceled: Boolean = false
        private set
    /** Whether a finger is on the page. */
    var pageTouched: Boolean = false
        private set
    /** Position of the page whose ads the reader shows. */
    var adPagePosition: Int = 0
        private set
    /** Unlock state of the chapter on screen (see ReadUnlockManager.getUnlockState). */
    var unlockStateOfChapter: Int = 0
        private set
    /** The activity was left at once (no book to read): its teardown is skipped. */
    private var exitDirectly = false
    /** The ad views of the page shown before a turn started, put back when the turn is aborted. */
    var adViewMap: HashMap<String, View> = hashMapOf()
    private val uiThreadHandler by lazy { Handler(mainLooper) }

    protected val TAG: String get() = getLogTag()

    fun presenter(): IReaderPresenter? = presenter

    /**
     * The safe cast returns null when the presenter is some other implementation or is not set.
     */
    fun presenterInstance(): ReaderPresenter? = presenter as? ReaderPresenter

    fun uiHandler(): Handler = uiThreadHandler

    fun setTurnDirection(direction: Int) {
        pageTurnDirection = direction
    }

    fun setAutoFlip(auto: Boolean) {
        autoFlipping = auto
    }

    fun setPageTurnCanceled(canceled: Boolean) {
        turnCanceled = canceled
    }

    fun setTouching(touch: Boolean) {
        pageTouched = touch
    }

    fun setAdPosition(position: Int) {
        adPagePosition = position
    }

    fun setCurChapter(index: Int) {
        chapterIndex = index
    }

    fun setCurPage(index: Int) {
        pageIndex = index
    }

    fun setChapterUnlockState(state: Int) {
        unlockStateOfChapter = state
        // unlockPending ignores state and asks UnlockManager about the current book and
        // chapterIndex, so chapterIndex should be updated first.
        unlockPending = UnlockManager.getInstance().isChapterLocked(currentBook, chapterIndex)
    }

    /** Whether the chapter on screen is still locked (its unlock block is shown). */
    fun isUnlockPending(): Boolean = unlockPending

    /**
     * Setting true also sets skipInit, which makes onDestroy skip its teardown. Setting false does
     * not clear skipInit.
     */
    fun setExitDirectly(exit: Boolean) {
        exitDirectly = exit
        // nothing is set up for a screen left at once: initData and initViews are skipped
        if (exit) skipInit = true
    }

    /** The activity finished before the reader was set up (see setExitDirectly). */
    fun isFinishedEarly(): Boolean = exitDirectly || !::readFactory.isInitialized

    /** The id of the chapter on screen; the chapter index until a page is shown. */
    fun getCurrentChapterId(): Int =
            if (::readFactory.isInitialized) readFactory.curPage?.chapterId ?: chapterIndex else chapterIndex

    /** The position of the chapter on screen in the chapter list. */
    fun getReaderChapterPos(): Int = if (::readFactory.isInitialized) readFactory.chapterPos else 0

    /** The book being read: the one of the entrance, else the loaded one. */
    fun getReadingBookId(): Long = bookReadEntrance?.bookId ?: currentBookId

    /** Coins the chapter on screen costs. */
    fun getUnlockCost(): Int {
        // The chapter is looked up by chapterIndex. If it is missing or its cost is 0 or less, the
        // cost comes from BookCoinDelegate instead; a chapter costing 0, for example, falls back.
        val chapter = presenter?.getChapterList()?.getOrNull(chapterIndex)
        return if (chapter != null && chapter.unlockCost > 0) chapter.unlockCost else BookCoinDelegate.getCurrentChapterCost()
    }

    /** The kind of page on screen (for reports). */
    fun getPageName(): String = ReaderPageStats.getPageType()

    /** The book (as loaded or fetched) is the one read: its saved position is where the pages open. */
    open fun onBookReady(book: Book) {
        // The saved chapter and byte offset are written into the global ReadPageManager, so the
        // next pagination opens there.
        currentBook = book
        ReadPageManager.chapterId = book.readChapterId
        ReadPageManager.openPageByteLength = book.readPageByteLength
    }

    /** The chapter shown changed to [chapterId] at page [pageIndex]. */
    open fun onChapterChange(chapterId: Long, pageIndex: Int) {
        // The chapter id is narrowed from Long to Int before it is stored.
        setCurChapter(chapterId.toInt())
        setCurPage(pageIndex)
    }

    /** Text of requested chapters arrived. */
    open fun onChapterContentLoaded() = Unit

    /** Lays the pages out again with the current config (after a setting or unlock changed them). */
    open fun refreshReadConfig() {
        // Nothing happens until pagination has finished and a page list exists.
        if (readFactory.pageStatus == PageStatus.STATUS_FINISH && readFactory.curPageList != null) {
            readFactory.setReadConfig(readFactory.readConfig)
        }
    }

    fun bookCoverView(): ReaderBookCoverView = bookCoverView

    /**
     * The JvmName avoids a JVM signature clash with the setter that the cachedBitmap property
     * already generates.
     */
    @JvmName("putCachedBitmap")
    fun setCachedBitmap(bitmap: SoftReference<Bitmap>?) {
        cachedBitmap = bitmap
    }

    /** The drawn ad bitmaps of the last page are stale: they are drawn again for the next page. */
    fun refreshPageAd() {
        // Entry 0 is dropped from the shared bitmap cache. Factory bitmaps are reset only if
        // readFactory is set.
        BitmapCache.instance.remove(0)
        if (::readFactory.isInitialized) readFactory.resetBitmap()
    }

    fun chapterFirstWrapper(): ChapterFirstWrapper = chapterFirstWrapper

    fun welfareReadingWrapper(): WelfareReadingWrapper? = welfareReadingWrapper

    fun reBuyCouponWrapper(): ReBuyCouponWrapper? = reBuyCouponWrapper

    fun readerPushWrapper(): ReaderPushWrapper? = readerPushWrapper

    fun unlockChallengeWrapper(): UnlockChallengeWrapper? = unlockChallengeWrapper

    fun unlockPageHelper(): ChapterUnlockContract = chapterUnlockContract

    /** The unlock block waiting to be shown when the window gets focus again. */
    @JvmName("pendingLockView")
    fun getLockView(): View? = lockView

    /** Whether the welfare data the unlock block shows is there. */
    fun isWelfareReady(): Boolean = WelfareManager.getSignModule() != null

    /** Shows the pending unlock block [view] on the page. */
    fun showPending(view: View) {
        // The view is not added again once it has a parent, nor while the activity is finishing or
        // destroyed.
        if (isFinishing || isDestroyed || view.parent != null) return
        findViewById<RelativeLayout>(R.id.read_controller).addView(view)
    }

    /** Shows the first-page overlay of a chapter ([force]: also on an auto-unlocked chapter). */
    fun showChapterFirst(force: Boolean) {
        // On an auto-unlocked chapter the overlay appears only when force is true.
        if (force || !autoUnlock) chapterFirstWrapper.show()
    }

    /**
     * Open so subclasses can serve views from their own cache; by default it is a plain
     * findViewById.
     */
    open fun findCachedView(id: Int): View? = findViewById(id)

    /** Whether the virtual-serial page is on screen. */
    var serialPageShown = false
        private set

    fun currentBookId(): Long = currentBookId

    fun currentChapterId(): Int = getCurrentChapterId()

    /**
     * Written by the serial page, and exposed read-only through serialPageShown.
     */
    fun setSerialViewShowing(showing: Boolean) {
        serialPageShown = showing
    }

    /** A tap on the virtual-serial page outside its button. */
    open fun handleContentClick() = Unit

}
