/*
 * Shows a ranked row of books with one selected book expanded into a detail panel, and rotates
 * that selection. bindEntity is the entry point: it fills the title and subtitle, stores the list,
 * binds each row item and then calls selectBook. selectBook moves the highlight and calls
 * bindBookInfo, which fills the panel and calls loadThumbnail. loadThumbnail schedules a 15-second
 * callback that selects the next book, and that selection schedules the one after it. Horizontal
 * swipes, row taps and that timer all go through selectBook and share selectedIndex, books and
 * autoSwitchJob.
 */
package com.daltedex.literaturemodule.book.store.v3.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor
import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.StringUtil
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookExtraDetail
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.ViewRecordHelper
import com.daltedex.literaturemodule.utils.ScreenUtils
import com.daltedex.literaturemodule.utils.isActivityAlive
import com.daltedex.literaturemodule.view.BookCoverView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import kotlinx.coroutines.Job
import kotlin.math.abs

class BiDuRankView(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet), RecorderProvider, ExposureListener {

    /**
     * One SparseArray per child of llBooks, keyed by view id. The list is sized once in init, so
     * indexes past the inflated child count have no cache entry.
     */
    private val itemViewCache = ArrayList<SparseArray<View>>()
    /**
     * -1 means nothing is selected yet. The value survives a new bindEntity call, so the same
     * position stays selected if it is still in range.
     */
    private var selectedIndex: Int = -1
    private var recommendDisposable: Disposable? = null
    private var books: List<Book>? = null
    /**
     * downX and downY are set on ACTION_DOWN and compared on every ACTION_MOVE of the same
     * gesture.
     */
    private var downX: Int = 0
    private var downY: Int = 0
    /**
     * Limits a gesture to a single switch, so one long swipe does not skip several books.
     */
    private var hasSwitched = false

    init {
        // The cache is sized from llBooks' child count, so this must run after the layout is
        // inflated.
        View.inflate(context, R.layout.view_bidu_rank, this)
        val llBooks = findViewById<LinearLayout>(R.id.llBooks)
        for (i in 0 until llBooks.childCount) {
            itemViewCache.add(SparseArray())
        }
        // Opens the reader for the current selection; nothing happens before the first selectBook
        // call.
        findViewById<View>(R.id.ivContentBg).setOnClickListener {
            selectedBook?.openReader()
        }
    }

    /**
     * Builds a new helper on every call, with this view as both the tracked view and the exposure
     * listener.
     */
    override fun getRecorderHelper(): ExposureRecorder = ViewRecordHelper(this, this)

    // Horizontal swipes switch to the previous or next book.
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            hasSwitched = false
            downX = ev.x.toInt()
            downY = ev.y.toInt()
            // Claims the gesture up front so the parent cannot take it before the direction is
            // known.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (ev?.action == MotionEvent.ACTION_MOVE) {
            val dX = ev.x.toInt() - downX
            val dY = ev.y.toInt() - downY
            // Ties count as horizontal, so an exactly diagonal move still keeps the parent from
            // intercepting.
            if (abs(dX) >= abs(dY)) {
                parent.requestDisallowInterceptTouchEvent(true)
                // A rightward move of more than 50 px goes back one book and wraps around. With 5
                // books, index 0 becomes (5) - 1 = 4, and index 3 becomes 2.
                if (dX > 50 && !hasSwitched) {
                    books?.let {
                        val previous = (if (selectedIndex <= 0) it.size else selectedIndex) - 1
                        selectBook(previous, it[previous])
                        hasSwitched = true
                        // Returning true intercepts the rest of the gesture, so the child under
                        // the finger gets a cancel and does not register a click.
                        return true
                    }
                } else if (dX < -50 && !hasSwitched) {
                    books?.let {
                        // A leftward move goes forward and wraps. With 5 books, index 4 becomes 0.
                        val next = if (selectedIndex + 1 >= it.size) 0 else selectedIndex + 1
                        selectBook(next, it[next])
                        hasSwitched = true
                        return true
                    }
                }
            } else {
                // A mostly vertical move hands the gesture back so the parent can scroll.
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * If a book id is stored in preferences, that book is loaded off the main thread and named in
     * the subtitle; otherwise str is shown, or the subtitle is hidden when str is empty. Any
     * earlier lookup is disposed first so a stale result cannot overwrite a newer one.
     */
    private fun setRecommendTxt(str: String?) {
        val bookId = PrefUtil.getKeyLong("single_book_id", 0)
        if (bookId > 0) {
            recommendDisposable?.dispose()
            Observable.just(bookId)
                    .map<Book>(BookByIdMapper)
                    .subscribeOn(BackgroundExecutor.backgroundScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeEx {
                        onSubscribe {
                            recommendDisposable = it
                        }
                        onSuccess {
                            if (it != null) {
                                findViewById<TextView>(R.id.tvSubtitle).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tvSubtitle).text = """基于《${it.bookTitle}》推荐"""
                            } else {
                                if (str.isNullOrEmpty()) {
                                    findViewById<TextView>(R.id.tvSubtitle).visibility = View.GONE
                                } else {
                                    findViewById<TextView>(R.id.tvSubtitle).text = str
                                    findViewById<TextView>(R.id.tvSubtitle).visibility = View.VISIBLE
                                }
                            }
                        }
                        // A stored id with no matching book makes the mapper throw, which ends
                        // here and falls back to str.
                        onError {
                            if (str.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tvSubtitle).visibility = View.GONE
                            } else {
                                findViewById<TextView>(R.id.tvSubtitle).text = str
                                findViewById<TextView>(R.id.tvSubtitle).visibility = View.VISIBLE
                            }
                        }
                    }
        } else {
            if (str.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tvSubtitle).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvSubtitle).text = str
                findViewById<TextView>(R.id.tvSubtitle).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills row item index with the cover, exclusive label, name, rank badge and score, and sets
     * that row's click behaviour.
     */
    private fun bindBookItem(index: Int, book: Book) {
        val vCover = findItemChildView<BookCoverView>(index, R.id.vBookCover)
        val tvNum = findItemChildView<TextView>(index, R.id.tvIndex)
        val tvTag = findItemChildView<TextView>(index, R.id.tvLabel)
        val tvName = findItemChildView<TextView>(index, R.id.tvBookName)
        val tvScore = findItemChildView<TextView>(index, R.id.tvPopularity)
        val coverUrl = book.bookCoverImage
        // The cover's tag holds the URL last requested, so rebinding with the same URL skips a
        // reload.
        val origUrl = vCover?.tag as? String
        if (StringUtil.isEmpty(origUrl) || coverUrl != origUrl) {
            vCover?.tag = null
            vCover?.loadCover(coverUrl)
            vCover?.tag = coverUrl
        }

        if (book.isExclusive == 1) {
            tvTag?.visibility = View.VISIBLE
        } else {
            tvTag?.visibility = View.GONE
        }

        tvName?.text = book.bookTitle
        // Ranks are one-based. Positions 1 to 3 have their own badge shapes and every later
        // position shares the fourth.
        tvNum?.text = "${index + 1}"
        when (index + 1) {
            1 -> tvNum?.setBackgroundResource(R.drawable.shape_bidu_rank_1)
            2 -> tvNum?.setBackgroundResource(R.drawable.shape_bidu_rank_2)
            3 -> tvNum?.setBackgroundResource(R.drawable.shape_bidu_rank_3)
            else -> tvNum?.setBackgroundResource(R.drawable.shape_bidu_rank_4)
        }

        // The score is divided by 10 and split at the dot. A raw 87 gives "8.7": "8" keeps the
        // normal size and ".7" is drawn at 12 dp.
        val scoreStr = "${book.bookScore?.toFloat()?.div(10)}"
        tvScore?.let {
            val sb = SpannableStringBuilder()
            sb.append(scoreStr.substring(0, scoreStr.indexOf(".")))
            val span = AbsoluteSizeSpan(12, true)
            val start = sb.length
            sb.append(scoreStr.substring(scoreStr.indexOf(".")))
            sb.setSpan(span, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            tvScore.text = SpannedString(sb)
        }

        // The listener is set again on every bind, so it always captures this row's current book.
        findViewById<LinearLayout>(R.id.llBooks).getChildAt(index).setOnClickListener {
            // A tap on the row that is already selected opens the reader. A tap on any other row
            // only selects it and reports the click with the book id and the one-based position.
            if (selectedIndex == index) {
                book.openReader()
            } else {
                selectBook(index, book)
                EventReporter.reportPath("mustread_list_click", mapOf(
                        "action" to "click",
                        "book" to book.bookId.toString(),
                        "num" to "${index + 1}"))

            }
        }

    }

    /**
     * Fills the detail panel for the selected book and moves the pointer arrow under its row.
     */
    private fun bindBookInfo(index: Int, book: Book) {
        // Child positions are only known after layout, so the arrow is placed in a one-shot
        // global-layout listener that removes itself after running once.
        findViewById<LinearLayout>(R.id.llBooks).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val child = findViewById<LinearLayout>(R.id.llBooks).getChildAt(index)
                if (child == null) {
                    findViewById<LinearLayout>(R.id.llBooks).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    return
                }
                val position = child.left + (child.width / 2)
                findViewById<ImageView>(R.id.ivArrow).let {
                    // Centres the arrow under the row, 5 dp to the left. For a row at left 200
                    // with width 120 and a 20 px arrow at 3x density, the margin is 260 - 10 - 15
                    // = 235.
                    val destiny = position - (it.width / 2) - ScreenUtils.dipToPx(5)
                    (it.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = destiny
                    // Reassigning the same params makes the view request a new layout, so the
                    // changed margin takes effect.
                    it.layoutParams = it.layoutParams
                }
                findViewById<LinearLayout>(R.id.llBooks).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }

        })

        findViewById<TextView>(R.id.tvBookName).text = book.bookTitle
        // Recommendation words are preferred, with the plain description as the fallback.
        findViewById<TextView>(R.id.tvBookDesc).text = if (book.bookRecommendWords.isNullOrEmpty()) book.bookDesc else book.bookRecommendWords
        findViewById<TextView>(R.id.tvIndex).text = "${index + 1}"
        when (index + 1) {
            1 -> findViewById<TextView>(R.id.tvIndex).setBackgroundResource(R.drawable.shape_bidu_rank_1_large)
            2 -> findViewById<TextView>(R.id.tvIndex).setBackgroundResource(R.drawable.shape_bidu_rank_2_large)
            3 -> findViewById<TextView>(R.id.tvIndex).setBackgroundResource(R.drawable.shape_bidu_rank_3_large)
            else -> findViewById<TextView>(R.id.tvIndex).setBackgroundResource(R.drawable.shape_bidu_rank_4_large)
        }

        // Same score split as the row item, with the decimal part at 14 dp.
        val scoreStr = "${book.bookScore?.toFloat()?.div(10)}"
        findViewById<TextView>(R.id.tvScore).let {
            val sb = SpannableStringBuilder()
            sb.append(scoreStr.substring(0, scoreStr.indexOf(".")))
            val span = AbsoluteSizeSpan(14, true)
            val start = sb.length
            sb.append(scoreStr.substring(scoreStr.indexOf(".")))
            sb.setSpan(span, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            it.text = SpannedString(sb)
        }

        book.details?.let { details ->
            if (details.rankNo in 1..50) {
                findViewById<LinearLayout>(R.id.llRank).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvRankNum).text = "第${details.rankNo}名"
                val labelName = details.rankLabelName
                findViewById<TextView>(R.id.tvRank).let {
                    // A null, empty or short label (up to 3 characters) gets rankTitle appended. A
                    // longer label gets a fixed suffix instead.
                    if (labelName.isNullOrEmpty() || labelName.length <= 3) {
                        it.text = (labelName ?: "") + details.rankTitle
                    } else {
                        it.text = details.rankLabelName + "榜"
                    }
                }

                findViewById<LinearLayout>(R.id.llRank).setOnClickListener(RankClickListener(book, details))
            } else {
                findViewById<LinearLayout>(R.id.llRank).visibility = View.GONE
            }
        } ?: run {
            findViewById<LinearLayout>(R.id.llRank).visibility = View.GONE
        }

        // Tags are ordered as the B classification name first, if not blank, then the non-null tag
        // names; only the first two are shown. For example, a blank classification with a single
        // tag shows only tvTag.
        val tags = mutableListOf<String>()
        val bookBClsName = book.bookBClassificationName
        if (!bookBClsName.isNullOrBlank()) {
            tags.add(bookBClsName)
        }
        book.bookTags?.forEach {
            it.name?.let { name -> tags.add(name) }
        }
        if (tags.size >= 2) {
            findViewById<TextView>(R.id.tvTag).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTag).text = tags[0]
            findViewById<TextView>(R.id.tvTag2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTag2).text = tags[1]
        } else {
            findViewById<TextView>(R.id.tvTag).apply {
                if (tags.isEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    // This lookup runs on tvTag itself, and a view's findViewById returns the view
                    // itself when its id matches.
                    findViewById<TextView>(R.id.tvTag).text = tags[0]
                }
            }
            findViewById<TextView>(R.id.tvTag2).visibility = View.GONE
        }

        // Loading the thumbnail also restarts the auto-switch timer, so each selection gets a full
        // 15 seconds.
        loadThumbnail(book)
    }

    /**
     * Returns null for an index with no cache entry or a row without that id. Only found views are
     * cached, so a missing id is searched for again on every call. The cast to T is unchecked.
     */
    private fun <T : View> findItemChildView(index: Int, @IdRes id: Int): T? {
        if (index >= itemViewCache.size) {
            return null
        }

        var v = itemViewCache[index].get(id) as T?
        if (v == null) {
            v = findViewById<LinearLayout>(R.id.llBooks).getChildAt(index).findViewById(id)
            if (v != null) {
                itemViewCache[index].put(id, v)
            }
        }
        return v
    }

    /**
     * Binds a whole rank card. An empty or null book list hides the view, rows beyond the list
     * size are hidden, and rows beyond the child count are never bound.
     */
    fun bindEntity(item: BookCityEntity) {
        findViewById<TextView>(R.id.tvTitle).text = item.title
        // The show event is reported only when one of the EzUtil flags is on, with an empty string
        // for a missing ntu.
        if (EzUtil.isDebugEnabled() || EzUtil.isReleaseEnabled()) {
            EventReporter.reportValue("path_test", "bidu_rank_show", item.ntu ?: "")
        }
        // The subtitle lookup starts even when the list turns out to be empty and the view is
        // hidden.
        setRecommendTxt(item.subtitle)
        this.books = item.books
        if (item.books == null || item.books!!.isEmpty()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            for (i in 0 until findViewById<LinearLayout>(R.id.llBooks).childCount) {
                if (i < (item.books?.size ?: 0)) {
                    findViewById<LinearLayout>(R.id.llBooks).getChildAt(i).visibility = View.VISIBLE
                    bindBookItem(i, item.books!![i])
                } else {
                    findViewById<LinearLayout>(R.id.llBooks).getChildAt(i).visibility = View.GONE
                }
            }
            // Keeps the previous selection if it still fits and otherwise resets to 0. For
            // example, index 4 with a new 3-book list becomes 0.
            val index = if (selectedIndex == -1 || selectedIndex >= item.books!!.size) 0 else selectedIndex
            selectBook(index, item.books!![index])
        }

    }

    private var selectedBook: Book? = null

    /**
     * The pending timer is cancelled first so only one auto-switch is ever scheduled.
     * selectedIndex is updated before bindBookInfo, which starts the next timer.
     */
    private fun selectBook(index: Int, book: Book) {
        autoSwitchJob?.cancel()
        if (selectedIndex >= 0) {
            findItemChildView<View>(selectedIndex, R.id.vSelected)?.visibility = View.GONE
        }
        findItemChildView<View>(index, R.id.vSelected)?.visibility = View.VISIBLE
        selectedIndex = index
        selectedBook = book
        bindBookInfo(index, book)
    }

    /**
     * Stops the rotation so the card does not change while the reader opens. It then sets the
     * reader route on the book's own ntuModel, which is passed to both the click record and the
     * launch.
     */
    private fun Book.openReader() {
        autoSwitchJob?.cancel()
        ntuModel.route = NtuRoute.READER.value
        ReadingRecorder.recordReadAction(NtuAction.CLICK, bookId, ntuModel)
        ActivityLauncher.startReader(context, BookReadEntrance(bookId = bookId, ntuModel = ntuModel))
    }

    private var autoSwitchJob: Job? = null

    /**
     * When the activity is no longer alive, it skips both the image and the timer, so rotation
     * stops until something selects a book again.
     */
    private fun loadThumbnail(book: Book) {
        if (!isActivityAlive(context)) {
            return
        }
        findViewById<ImageView>(R.id.ivThumb).visibility = View.VISIBLE
        ImageLoader.with(context)
                .asBitmap()
                .load(book.bookCoverImage)
                .placeholder(R.drawable.bg_head_pic)
                .into(findViewById<ImageView>(R.id.ivThumb))
        // Moves on to the next book after 15 seconds.
        autoSwitchJob = postDelayedOnLifecycle(15000) {
            showNextBook()
        }
    }

    /**
     * Stops both the timer and any subtitle lookup. cancelAutoSwitch stops only the timer, and
     * either one resumes on the next selectBook.
     */
    fun cancelTasks() {
        autoSwitchJob?.cancel()
        recommendDisposable?.dispose()
    }

    fun cancelAutoSwitch() {
        autoSwitchJob?.cancel()
    }

    /**
     * showPos is ignored; a show is recorded for every book in the list, including any without a
     * visible row.
     */
    override fun onExposed(showPos: MutableList<Int>?) {
        books?.forEach {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    /**
     * Advances with wraparound: with 5 books, index 4 becomes 0. A null or empty list does
     * nothing, which ends the rotation.
     */
    private fun showNextBook() {
        books?.takeIf { it.isNotEmpty() }?.let {
            val nextIndex = if (selectedIndex + 1 >= it.size) 0 else selectedIndex + 1
            selectBook(nextIndex, it[nextIndex])
        }
    }

    /**
     * Opens the rank page through noOpStart with the book's A classification, the rank title and
     * the rank label id.
     */
    private class RankClickListener(private val book: Book, private val detail: BookExtraDetail) : View.OnClickListener {
        override fun onClick(v: View) {
            ActivityLauncher.noOpStart(v.context, book.bookAClassification, detail.rankTitle, category = detail.rankLabelId)
        }
    }

    /**
     * Runs on the background scheduler in setRecommendTxt and reads the book synchronously. The !!
     * turns a missing book into an exception, so the stream ends in onError.
     */
    private object BookByIdMapper : Function<Long, Book> {
        public override fun apply(t: Long): Book {
            return BookRepository.getInstance().getBookById(t)!!
        }
    }
}
