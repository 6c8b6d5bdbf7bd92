/*
 * Shows a preview of the cached book as a list that scrolls itself slowly, with buttons to close,
 * add the book to the shelf or continue in the full reader. onBundleReady takes the book from
 * StoreReadHelper; initViews adds the header item and asks the presenter for content, and
 * onWelfareListLoaded appends the content and starts auto-scroll. Auto-scroll runs as a loop: a
 * delayed Handler message runs scrollRunnable, which scrolls and posts the next message, while
 * dragging, onPause or missing data stop it. Continuing sets isNavigating, sends the visible text
 * position to the presenter, and waits for onWelfareRewardClaimed to open the reader and finish.
 */
package com.daltedex.literaturemodule.book.store.flow

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRange
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.welfare.TextPageLayout
import com.daltedex.literaturemodule.welfare.adapter.WelfareBookAdapter
import com.daltedex.literaturemodule.welfare.bean.TextBlock
import com.daltedex.literaturemodule.welfare.bean.WelfareMultiItem
import com.daltedex.literaturemodule.welfare.contract.ReadPageWelfareCallback
import com.daltedex.literaturemodule.welfare.contract.WelfareListCallback
import com.daltedex.literaturemodule.welfare.presenter.WelfareBookPresenter
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import kotlinx.android.synthetic.main.activity_reader_preview.*

class ReaderPreviewActivity :
    BaseMvpFragmentActivity<ReadPageWelfareCallback>(),
    WelfareListCallback,
    IBookShelfListener,
    PageListener, View.OnClickListener {
    override fun getPresenterClass(): Class<WelfareBookPresenter> {
        return WelfareBookPresenter::class.java
    }

    // Created on first use in onWelfareStateLoaded and reused, so repeated errors put the same
    // fragment into errorContainer.
    private val errorFragment by lazy { ErrorFragment.newInstance(this) }
    private val layoutManager by lazy { LinearLayoutManager(this) }
    private val adapter by lazy { WelfareBookAdapter() }

    // Set in initViews; trackEvent subtracts it to report whole seconds spent on the page.
    private var startTime = 0L
    private lateinit var book: Book
    // Read once from the cached book in onBundleReady so initData can pick the button layout, then
    // set by onBookAdded.
    private var shelfed = false
    // True only after a non-empty content list for this book arrives; auto-scroll and
    // computeReadPosition both depend on it, and onWelfareStateLoaded clears it.
    private var hasData = false
    // Both widths are in pixels and computed in initData; animateBookReadingWidth grows the
    // reading button from readingWidth to fullWidth.
    private var fullWidth = 0
    private var readingWidth = 0
    // Kept so exitPage can cancel a running width animation before finishing.
    private var animator: ValueAnimator? = null
    // Once set, onClick ignores every button, and onWelfareRewardClaimed only opens the reader
    // while it is set.
    private var isNavigating = false // 转换阅读器状态的标记

    // The only message code scrollHandler handles; scheduleAutoScroll and stopAutoScroll add,
    // check and remove messages by it.
    private val scrollWhat = 10086
    // Uses the main looper, so scrollRunnable runs on the UI thread where it touches the
    // RecyclerView and window flags.
    private val scrollHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                scrollWhat -> scrollRunnable.run()
            }
        }
    }

    // One step of the auto-scroll loop; it continues only by posting itself again through
    // scheduleAutoScroll.
    private val scrollRunnable = object : Runnable {

        override fun run() {
            // Returns without posting again while the user drags; the idle-state listener restarts
            // the loop once the finger lifts.
            if (bookContainer.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                return
            }
            // Ends any scroll still in progress so the list is idle before isAtBottom checks the
            // scroll state.
            bookContainer.stopScroll()
            if (isAutoScrollAllowed() && !isAtBottom()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Moves 1000 px down over 10000 ms at a constant speed.
                bookContainer.smoothScrollBy(
                    0,
                    1000,
                    LinearInterpolator(),
                    10000
                )
                // Posts the next step for when this 10-second scroll ends, so the scrolls follow
                // one another without a gap.
                scheduleAutoScroll(10000)
            } else {
                // At the bottom or without data the loop stops here and the screen may turn off
                // again.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // True only when the last adapter item is fully on screen and the list is not moving; an empty
    // layout never counts as the bottom.
    private fun isAtBottom(): Boolean {
        if (layoutManager.childCount > 0 &&
            layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1 &&
            bookContainer.scrollState == RecyclerView.SCROLL_STATE_IDLE
        ) {
            return true
        }
        return false
    }

    private fun isAutoScrollAllowed(): Boolean {
        if (!hasData) return false
        if (!isResumed) return false
        return true
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_reader_preview
    }

    // Resets the adapter, so the header is always item 0, which onPageResumed refreshes. Relies on
    // book already being set by onBundleReady.
    override fun initViews() {
        adapter.setNewData(ArrayList())
        // item type 1 is the book header
        adapter.addData(WelfareMultiItem(book, 1))
        presenter?.onBookLoaded(book)
        // Marks when the page was shown; the close and continue events report time measured from
        // here.
        startTime = SystemClock.elapsedRealtime()
        trackEvent("new_read_browsing_page_show")
    }

    override fun initData() {
        // With no item animator, adding content or refreshing the header changes the list without
        // animation.
        bookContainer.itemAnimator = null
        bookContainer.layoutManager = layoutManager
        bookContainer.adapter = adapter
        bookContainer.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        stopAutoScroll()
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        if (hasData) {
                            computeFirstVisible()
                        }
                        // force keeps an already pending step, so a scroll ending on its own does
                        // not push back the next step.
                        scheduleAutoScroll(force = true)
                    }
                    else -> {
                    }
                }
            }
        })
        // Example: with a 1080 px screen and 3 px per dp, fullWidth is 1080 - 72 = 1008;
        // readingWidth is (1008 - 15) / 331 * 173 = 519, and the add button gets 1008 - 519 - 15 =
        // 474.
        val screenWidth = ScreenUtil.getScreenSize(this)[0]
        fullWidth = screenWidth - DimenUtils.dpToPx(24F)
        readingWidth = ((fullWidth - DimenUtils.dpToPx(5F)) / 331F * 173).toInt()
        // A book already on the shelf needs no add button, so the reading button takes the whole
        // width.
        if (shelfed) {
            bookAdding.visibility = View.GONE
            bookReading.layoutParams = bookReading.layoutParams.apply { width = fullWidth }
        } else {
            trackEvent("new_read_browsing_page_add_show")
            bookAdding.visibility = View.VISIBLE
            bookAdding.setOnClickListener(this)
            bookAdding.layoutParams = bookAdding.layoutParams.apply {
                width = fullWidth - readingWidth - DimenUtils.dpToPx(5F)
            }
            bookReading.layoutParams = bookReading.layoutParams.apply { width = readingWidth }
        }
        bookClose.setOnClickListener(this)
        bookReading.setOnClickListener(this)
        // Registers for shelf changes so onBookAdded can update the buttons; onDestroy removes the
        // listener.
        BookShelfManager.addListener(this, this)
    }

    // Hides the navigation bar in sticky immersive mode with a black bar colour and light status
    // bar; it is applied again whenever the window regains focus.
    private fun setupSystemUi() {
        window.navigationBarColor = Color.BLACK
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        val decorView = window.decorView
        var uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        uiOptions = uiOptions or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        decorView.setSystemUiVisibility(uiOptions)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
    }

    // Stopping on pause also clears keep-screen-on, and isAutoScrollAllowed blocks new steps while
    // the activity is not resumed.
    override fun onPause() {
        super.onPause()
        stopAutoScroll()
    }

    override fun onResume() {
        super.onResume()
        scheduleAutoScroll()
    }

    override fun onDestroy() {
        super.onDestroy()
        BookShelfManager.removeListener(this)
    }

    // Close and continue report the seconds spent; the add click only reports the book id.
    override fun onClick(v: View?) {
        if (isNavigating) return
        when (v?.id) {
            R.id.bookClose -> {
                trackEvent("new_read_browsing_page_close", true)
                exitPage()
            }
            R.id.bookReading -> {
                trackEvent("new_read_browsing_page_continue", true)
                continueReading()
            }
            R.id.bookAdding -> {
                trackEvent("new_read_browsing_page_add_click")
                BookShelfManager.addShelf(book)
            }
        }
    }

    private fun continueReading() {
        isNavigating = true
        reportReadingPosition(false)
    }

    // Both offsets come from the pair computeReadPosition returns; the presenter answers through
    // onWelfareRewardClaimed.
    private fun reportReadingPosition(isFromEdge: Boolean) {
        val position = computeReadPosition(isFromEdge)
        val readRange = ReadRange()
        readRange.startOffset = position.first.toLong()
        readRange.endOffset = position.second.toLong()
        presenter?.onBookReadPage(book, readRange)
    }

    private fun exitPage() {
        animator?.cancel()
        finish()
    }

    // Regaining focus can bring the system bars back, so the immersive flags are applied again.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setupSystemUi()
        }
    }

    // Hides the error page, refreshes the header and asks the presenter for the content again.
    override fun onPageResumed() {
        errorContainer.visibility = View.GONE
        adapter.notifyItemChanged(0)
        presenter?.onBookLoaded(book)
    }

    // With no cached book the page sets skipInit and finishes before book is assigned; otherwise
    // it sets book, shelfed and the text style before the views are set up.
    override fun onBundleReady(bundle: Bundle?) {
        val cachedBook = StoreReadHelper.getCachedBook()
        if (cachedBook == null) {
            skipInit = true
            finish()
            return
        }
        book = cachedBook
        shelfed = cachedBook.shelfed
        TextPageLayout.updateStyle(cachedBook.isWesternLanguage())
        setupSystemUi()
    }

    // Only reacts to this book; the add button is hidden before the reading button widens to fill
    // its space.
    override fun onBookAdded(bookId: Long, groupId: Long) {
        if (book.bookId == bookId) {
            shelfed = true
            bookAdding.visibility = View.GONE
            animateBookReadingWidth()
        }
    }

    // Content for another book or an empty list is ignored, so hasData stays false and auto-scroll
    // does not start.
    override fun onWelfareListLoaded(bookId: Long, data: List<WelfareMultiItem>) {
        if (book.bookId == bookId && data.isNotEmpty()) {
            adapter.addData(data)
            hasData = true
            scheduleAutoScroll()
        }
    }

    private fun computeFirstVisible() {
        if (layoutManager.childCount == 0) {
            return
        }
        try {
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val childAt = layoutManager.findViewByPosition(firstVisibleItemPosition)
            if (childAt != null) {
                val firstBottom = childAt.y.toInt()
            }
        } catch (e: Exception) {
        }
    }

    // Looks at the last visible item; the default pair (1, 0) is returned when there is no data or
    // that item is not a text block.
    private fun computeReadPosition(isFromEdge: Boolean): Pair<Int, Int> {
        if (!hasData) return Pair(1, 0)
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        val data = adapter.getItem(lastVisibleItemPosition)
        val textBlock = (data?.data as? TextBlock)
        var result = Pair(1, 0)
        // item type 2 carries a text block
        if (data != null && data.type == 2 && textBlock != null) {
            result = Pair(textBlock.height, textBlock.index)
            // Marks whether this text block is the final item of the list.
            val lastBlock = lastVisibleItemPosition == layoutManager.itemCount - 1
            var lastLine = false
            val lastVisibleItemView = layoutManager.findViewByPosition(lastVisibleItemPosition)
            if (lastVisibleItemView != null) {
                // Example: a 2000 px tall list, an item at y 1200 and a 40 px body text size give
                // 2000 - 1200 - 40 = 760, so the first line with y of at least 760 is chosen.
                val distandeY =
                    bookContainer.bottom - bookContainer.top - lastVisibleItemView.y - TextPageLayout.getBodyTextSize()
                // With no line that far down, the block counts as finished only if it is the final
                // item.
                val line = textBlock.lines.firstOrNull { (it.y >= distandeY) }
                if (line != null) {
                    lastLine = textBlock.lines.indexOf(line) == textBlock.lines.lastIndex
                    result = Pair(textBlock.height, line.index)
                } else {
                    lastLine = lastBlock
                }
            }
            // The final line of the final item gives the pair (3, 1).
            if (lastBlock && lastLine) {
                result = Pair(3, 1)
            }
        }
        // When called from the edge, the (3, 1) pair is replaced by the last text block's height
        // and its last line index, or the block index if it has no lines.
        if (isFromEdge) {
            if (result.first == 3) {
                val welfareList = adapter.getData()
                val lastTextBlock = welfareList.findLast { it.type == 2 }
                val lastBlock = (lastTextBlock?.data as? TextBlock)
                if (lastTextBlock != null && lastBlock != null) {
                    val lastLineIndex = lastBlock.lines.lastOrNull()?.index ?: lastBlock.index
                    result = Pair(lastBlock.height, lastLineIndex)
                }
            }
        }
        return result
    }

    // Clears any pending step and posts a new one after timeDelay ms, 1000 ms by default, but only
    // when isAutoScrollAllowed is true.
    @JvmOverloads
    private fun scheduleAutoScroll(
        timeDelay: Long = 1000L,
        force: Boolean = false
    ) {
        // With force, a step already waiting is left as it is instead of being moved.
        if (force && scrollHandler.hasMessages(scrollWhat)) {
            return
        }
        scrollHandler.removeMessages(scrollWhat)
        if (isAutoScrollAllowed()) {
            scrollHandler.sendEmptyMessageDelayed(scrollWhat, timeDelay)
        }
    }

    // Cancels the pending step and clears keep-screen-on.
    private fun stopAutoScroll() {
        scrollHandler.removeMessages(scrollWhat)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A scroll the user is dragging is left alone; only programmatic scrolling is stopped.
        if (bookContainer.scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
            bookContainer.stopScroll()
        }
    }

    // Widens the reading button over 300 ms by updating its layout width on each frame, then shows
    // the added-to-shelf toast when the animation ends.
    private fun animateBookReadingWidth() {
        val animator = ValueAnimator.ofInt(readingWidth, fullWidth)
        animator.setDuration(300L)
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { animation ->
            val reading = animation.animatedValue as Int
            bookReading.layoutParams = bookReading.layoutParams.apply { width = reading }
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                CustomToastUtils.showIconToast(
                    this@ReaderPreviewActivity, getString(R.string.joy_store_009), R.drawable.ic_added_to_lib
                )
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        // Stored so exitPage can cancel it.
        this.animator = animator
        animator.start()
    }

    // Every event carries the book id, so book must be set before this runs.
    private fun trackEvent(eventName: String, withTime: Boolean = false) {
        val params = mutableMapOf<String, Any>(
            "bookid" to book.bookId,
        )
        if (withTime) {
            // Whole seconds since startTime; for example 45300 ms elapsed is reported as 45.
            params["time"] = ((SystemClock.elapsedRealtime() - startTime) / 1000L)
        }
        EventReporter.reportPath(eventName, params)
    }

    // Shows the error page for this book and clears hasData, which stops further auto-scroll steps
    // and makes computeReadPosition return its default.
    override fun onWelfareStateLoaded(bookId: Long) {
        if (book.bookId == bookId) {
            errorContainer.visibility = View.VISIBLE
            FragmentUtils.replaceFragment(
                supportFragmentManager,
                R.id.errorContainer,
                errorFragment
            )
            hasData = false
        }
    }

    // Ignored unless continueReading has set isNavigating; then the reader opens at the given
    // chapter, with flags from the book's source, its crs value and its ntuModel.
    override fun onWelfareRewardClaimed(bookId: Long, chapterId: Long) {
        if (isNavigating) {
            //直接去阅读
            val bookReadEntrance =
                BookReadEntrance(
                    bookId, chapterId,
                    false, (book.source == "RECOMMEND"), (book.crs == 1), false,
                    book.ntuModel
                )
            // The preview closes right after the reader is started.
            ActivityLauncher.startReader(this, bookReadEntrance)
            exitPage()
        }
    }
}
