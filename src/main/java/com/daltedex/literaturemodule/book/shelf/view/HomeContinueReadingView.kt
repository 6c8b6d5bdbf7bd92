/*
 * Shows a home card for the most recently read book, switching between a folded row and an
 * expanded panel with cover, chapter and update tags. setBook must supply a record first: the show
 * methods return or hide while currentRecord is null, and reset clears it along with the stored
 * last-book id. Show calls, arrow taps and a delayed auto-fold runnable all go through expandFold
 * and collapseFold, which flip isExpanded and the two containers' visibility. notifyViewHeight
 * then tells the host the new height. Most state changes log an analytics event whose state is 0
 * when expanded, 1 when folded by the user, and 2 for folds by the timer or expandFromPopup.
 */
package com.daltedex.literaturemodule.book.shelf.view

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordBean
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.view.BookCoverView

/**
 * Home card offering to continue the last read book, shown folded or expanded.
 */
class HomeContinueReadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
    View.OnClickListener {
    /**
     * Record for the book on the card; null means there is nothing to show, and the show methods
     * check it before doing anything.
     */
    private var currentRecord: ReadRecordBean? = null
    /**
     * Set true by showManually and false by showWithAutoHide; it picks the position value, "1" or
     * "0", in every analytics event.
     */
    private var isManualShow = false  //Am I shown manually?
    /**
     * In manual mode this is set by opening the reader, a close tap or expandFromPopup, and it
     * stops showManually from expanding again; an arrow tap clears it.
     */
    private var isReadClicked = false //Have you clicked on read content?
    private var isExpanded = false
    /**
     * Set on the first showWithAutoHide and cleared only by reset, so the timer and auto-expand
     * happen at most once until reset.
     */
    private var isAutoHideScheduled = false
    /**
     * Last height sent to the listener; it starts at -1 so the first notifyViewHeight always
     * fires.
     */
    private var lastHeight = -1
    private var heightListener: ((viewHeight: Int) -> Unit)? = null

    companion object {
        /**
         * Milliseconds before autoFoldRunnable folds a card shown by showWithAutoHide.
         */
        private const val AUTO_HIDE_DELAY = 8000L
    }

    private val foldAnimation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.anim_fold)
    }

    private val expandAnimation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.anim_expand).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    /**
     * Posted by showWithAutoHide; it folds with animation, updates the height and logs state 2.
     * collapseFold, showManually and onDetachedFromWindow remove it, so it cannot fire after a
     * manual show, a fold or detaching.
     */
    private val autoFoldRunnable = Runnable {
        collapseFold(true)
        notifyViewHeight()
        EventReporter.reportPath(
            "continue_read_pop_show",
            mapOf(
                "position" to if (isManualShow) "1" else "0",
                "bookid" to (currentRecord?.bookId ?: 0L),
                "chapter" to (currentRecord?.lastReadChapterId ?: 0L),
                "state" to 2
            )
        )
    }

    init {
        // Both containers and both arrows share this view as their listener, and onClick
        // dispatches on the view id.
        View.inflate(context, R.layout.layout_continue_reading, this)
        findViewById<ConstraintLayout>(R.id.foldContainer).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.expandContainer).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.foldArrow).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.expandArrow).setOnClickListener(this)
    }

    fun showWithAutoHide() {
        if (currentRecord == null) {
            return
        }
        visibility = View.VISIBLE
        isManualShow = false
        // A second call only makes the view visible again; it does not re-post the timer,
        // re-expand the card or log.
        if (isAutoHideScheduled) {
            return
        }
        isAutoHideScheduled = true
        postDelayed(autoFoldRunnable, AUTO_HIDE_DELAY)
        // Expands without animation, since the card is appearing rather than changing state in
        // front of the user.
        expandFold(false)
        notifyViewHeight()
        // Here position is always "0", because isManualShow was just cleared.
        EventReporter.reportPath(
            "continue_read_pop_show",
            mapOf(
                "position" to if (isManualShow) "1" else "0",
                "bookid" to (currentRecord?.bookId ?: 0L),
                "chapter" to (currentRecord?.lastReadChapterId ?: 0L),
                "state" to 0
            )
        )
    }

    fun showManually() {
        if (currentRecord == null) {
            return
        }
        visibility = View.VISIBLE
        isManualShow = true
        // After the user opened or closed the card in manual mode, it reappears in its current
        // fold state without expanding or logging.
        if (isReadClicked) {
            return
        }
        // Cancels any pending auto-fold so that a manual show stays expanded until the user acts.
        removeCallbacks(autoFoldRunnable)
        expandFold(false)
        notifyViewHeight()
        EventReporter.reportPath(
            "continue_read_pop_show",
            mapOf(
                "position" to if (isManualShow) "1" else "0",
                "bookid" to (currentRecord?.bookId ?: 0L),
                "chapter" to (currentRecord?.lastReadChapterId ?: 0L),
                "state" to 0
            )
        )
    }

    override fun onClick(v: View?) {
        if (DoubleClickChecker.isDoubleClick(500, v)) {
            return
        }
        // Container taps open the reader, foldArrow expands the card and expandArrow folds it.
        when (v?.id) {
            R.id.foldContainer, R.id.expandContainer -> {
                openReader()
            }
            R.id.foldArrow -> {
                toggleExpand(true)
            }
            R.id.expandArrow -> {
                toggleExpand(false)
            }
        }
    }

    private fun openReader() {
        currentRecord?.let { record ->
            if (isManualShow) {
                isReadClicked = true
            }
            // The route is set on the record's ntuModel before recording the click and launching,
            // so both calls see the reader route.
            record.ntuModel.route = NtuRoute.READER.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, record.bookId, record.ntuModel)
            ActivityLauncher.startReader(
                context,
                BookReadEntrance(
                    record.bookId,
                    record.lastReadChapterId,
                    ntuModel = record.ntuModel
                )
            )
            // Keeps the card visible without folding it, then refreshes the reported height.
            setVisibilityState(false, false)
            // state is 1 when the tap came from the folded row and 0 when it came from the
            // expanded panel.
            EventReporter.reportPath(
                "continue_read_pop_click",
                mapOf(
                    "position" to if (isManualShow) "1" else "0",
                    "bookid" to record.bookId,
                    "chapter" to record.lastReadChapterId,
                    "state" to if (!isExpanded) 1 else 0
                )
            )
        }
    }

    private fun toggleExpand(isExpand: Boolean) {
        // In manual mode, any arrow tap lets a later showManually expand the card again.
        if (isManualShow) {
            isReadClicked = false
        }
        if (isExpand) {
            expandFold(true)
        } else {
            collapseFold(true)
        }
        notifyViewHeight()
        EventReporter.reportPath(
            "continue_read_pop_show",
            mapOf(
                "position" to if (isManualShow) "1" else "0",
                "bookid" to (currentRecord?.bookId ?: 0L),
                "chapter" to (currentRecord?.lastReadChapterId ?: 0L),
                "state" to if (!isExpand) 1 else 0
            )
        )
    }

    private fun collapseFold(animate: Boolean) {
        // If already folded, returns early and also skips removing the auto-fold callback.
        if (!isExpanded) {
            return
        }
        removeCallbacks(autoFoldRunnable)
        isExpanded = false
        if (animate) {
            // The animation starts, and the container is set GONE in the same call right after.
            findViewById<ConstraintLayout>(R.id.expandContainer).startAnimation(foldAnimation)
        }
        findViewById<ViewGroup>(R.id.expandContainer).visibility = View.GONE
        findViewById<ViewGroup>(R.id.foldContainer).visibility = View.VISIBLE
    }

    private fun expandFold(animate: Boolean) {
        // Without a record the card is hidden instead of expanded, and isExpanded stays as it was.
        if (currentRecord == null) {
            visibility = View.INVISIBLE
            return
        }
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
        }
        if (isExpanded) {
            return
        }
        isExpanded = true
        findViewById<ViewGroup>(R.id.foldContainer).visibility = View.GONE
        findViewById<ViewGroup>(R.id.expandContainer).visibility = View.VISIBLE
        if (animate) {
            findViewById<ConstraintLayout>(R.id.expandContainer).startAnimation(expandAnimation)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops a pending auto-fold so it does not run after the view leaves the window.
        removeCallbacks(autoFoldRunnable)
    }

    fun setBook(bookRecord: ReadRecordBean?) {
        // A null record clears everything through reset.
        bookRecord ?: run {
            reset()
            return
        }
        // An online record older than the shown one is ignored. For example, if the current
        // lastReadTime is 200, an online record at 150 is dropped, while a local record at 150
        // still replaces it.
        currentRecord?.let { st ->
            if (bookRecord.isOnlineRecord && bookRecord.lastReadTime < st.lastReadTime) {
                return
            }
        }
        // Builds a fresh tracing model from this query id at index 1 and replaces the record's own
        // ntuModel with it.
        val ntuBuilder = NtuModelBuilder.createFromQuery("6108412001")
        ntuBuilder.withIndex(1)
        bookRecord.ntuModel = ntuBuilder.build()
        bookRecord.ntuModel.isCrs = bookRecord.crs

        // A missing or empty stored ntuSrc gets a src built from crs: "100_" plus the ntu when crs
        // is 1, otherwise "002_" plus the ntu.
        if (TextUtils.isEmpty(bookRecord.bookDBExtra?.ntuSrc)) {
            bookRecord.ntuModel.src = if (bookRecord.crs == 1) "100_${bookRecord.ntuModel.ntu}" else "002_${bookRecord.ntuModel.ntu}"
        } else {
            bookRecord.bookDBExtra?.ntuSrc?.let { bookRecord.ntuModel.src = it }
        }
        // Logged on every accepted setBook, even when the same book is set again.
        ReadingRecorder.recordReadAction(NtuAction.SHOW, bookRecord.bookId, bookRecord.ntuModel)
        // Stores the book id under this key; reset writes 0 to it.
        PrefsManager.getInstance().putLong("sp_last_continue_book", bookRecord.bookId)
        // setBook fills the views but changes neither visibility nor fold state for a non-null
        // record, so a show call is needed afterwards.
        currentRecord = bookRecord
        // Fold
        findViewById<ManropeSemiBoldTextView>(R.id.foldTitle).text = bookRecord.bookTitle
        // expand
        findViewById<BookCoverView>(R.id.expandCover).loadCover(bookRecord.bookCoverImage)
        findViewById<ManropeSemiBoldTextView>(R.id.expandTitle).text = bookRecord.bookTitle
        // The chapter id is formatted into a string resource, and the result is parsed as HTML.
        findViewById<ManropeRegularTextView>(R.id.expandChapter).text = Html.fromHtml(
            ResUtils.formatString(
                R.string.joy_store_004,
                bookRecord.lastReadChapterId
            )
        )
        // Both update tags show when the record reports a chapter update or when
        // VirtualSerialManager.isReleasedAndNotContinued returns true for the book.
        if (bookRecord.chapterUpdated || VirtualSerialManager.isReleasedAndNotContinued(
                bookRecord.bookId
            )
        ) {
            findViewById<ManropeBoldTextView>(R.id.foldUpdateTag).visibility = View.VISIBLE
            findViewById<ManropeBoldTextView>(R.id.expandUpdateTag).visibility = View.VISIBLE
        } else {
            findViewById<ManropeBoldTextView>(R.id.foldUpdateTag).visibility = View.GONE
            findViewById<ManropeBoldTextView>(R.id.expandUpdateTag).visibility = View.GONE
        }
    }

    fun setOnViewHeightChange(listener: (viewHeight: Int) -> Unit) {
        heightListener = listener
    }

    private fun notifyViewHeight() {
        // Reports 80 when expanded, 38 when folded and 0 when not VISIBLE, so INVISIBLE also
        // reports 0.
        val curHeight = if (visibility == View.VISIBLE) {
            if (isExpanded) 80 else 38
        } else 0
        // An unchanged value is not forwarded to the listener.
        if (curHeight == lastHeight) {
            return
        }
        lastHeight = curHeight
        heightListener?.invoke(curHeight)
    }

    fun isRecordEmpty() = currentRecord == null

    fun setVisibilityState(isHide: Boolean, isCloseClicked: Boolean) {
        // Hiding, or having no record, makes the card INVISIBLE; isCloseClicked only matters when
        // showing.
        if (isHide || currentRecord == null) {
            visibility = View.INVISIBLE
        } else {
            visibility = View.VISIBLE
            // A close tap folds the card without animation and, in manual mode, stops the next
            // showManually from expanding.
            if (isCloseClicked) {
                if (isManualShow) {
                    isReadClicked = true
                }
                collapseFold(false)
            }
        }
        notifyViewHeight()
    }

    fun reset() {
        // Clears the stored id, the record and every flag, hides the card, and reports height 0 if
        // the height changed. It also clears the helper's last record.
        PrefsManager.getInstance().putLong("sp_last_continue_book", 0L)
        currentRecord = null
        isManualShow = false
        isReadClicked = false
        isExpanded = false
        isAutoHideScheduled = false
        visibility = View.INVISIBLE
        notifyViewHeight()
        ContinueReadingHelper.setLastRecordInfo(null)
    }

    fun expandFromPopup() {
        // Does nothing unless the card is VISIBLE.
        if (visibility != View.VISIBLE) {
            return
        }
        if (isManualShow) {
            isReadClicked = true
        }
        // Folds the card with animation. If it is already folded, collapseFold returns early, but
        // the state 2 event below is still logged.
        collapseFold(true)
        notifyViewHeight()
        EventReporter.reportPath(
            "continue_read_pop_show",
            mapOf(
                "position" to if (isManualShow) "1" else "0",
                "bookid" to (currentRecord?.bookId ?: 0L),
                "chapter" to (currentRecord?.lastReadChapterId ?: 0L),
                "state" to 2
            )
        )
    }
}
