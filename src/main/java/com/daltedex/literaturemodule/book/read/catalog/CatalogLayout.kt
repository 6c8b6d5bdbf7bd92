/*
 * Shows the reading catalog panel: a book header with cover, title, author, chapter count and
 * finished status, above a ListView of chapters fed by CatalogAdapter. showBook fills the header,
 * sets each chapter's current and unlocked flags from the UnlockManager ranges and hands the list
 * to the adapter. selectChapter and the order button both recompute position, the index of
 * mChapterId in the adapter's current order, which scrollToSelected and scrollToPosition then use.
 * refreshTheme recolors the header and rows from ReaderSettings, and showBook runs it first.
 */
package com.daltedex.literaturemodule.book.read.catalog

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.read.readerpage.ReaderPageStats
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.commercial.model.UnlockRange
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.DrawableUtils
import com.daltedex.literaturemodule.view.BookCoverView

class CatalogLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private val listView: ListView
    private val coverView: BookCoverView
    private val nameView: TextView
    private val authorView: TextView
    private val countView: TextView
    private val statusView: TextView
    private val orderView: ImageView
    /**
     * Number of visible rows minus one. With rows 10 to 20 visible it is 10, which makes
     * scrollViewMiddle 5.
     */
    private val scrollViewHeight
        get() = (listView.lastVisiblePosition - listView.firstVisiblePosition)
    private val scrollViewMiddle
        get() = scrollViewHeight / 2
    private val adapter: CatalogAdapter
    /**
     * Drives the order icon. It is toggled together with reversed on each order tap, so the two
     * stay in step.
     */
    private var ascending = true
    /**
     * Index of mChapterId in the adapter's current order, or the list size when that id is not in
     * the list.
     */
    private var position = 0
    var reversed = false
    var bookChapterNumber = 0
    private var book: Book? = null
    var mChapterId = 1L
    private val TAG = CatalogLayout::class.java.simpleName
    /**
     * Set only while showBook scans the chapters, then cleared. unlockRangeIndex is where
     * isInUnlockRange resumes its search.
     */
    private var unlockRanges: List<UnlockRange>? = null
    private var unlockRangeIndex = 0

    /**
     * Searches forward from the last matching range and remembers the new match, so scanning
     * chapters in ascending order walks the ranges once. A chapter that lies only in a range
     * before unlockRangeIndex is reported as locked. Returns false when no ranges are set.
     */
    private fun isInUnlockRange(chapterId: Int): Boolean {
        unlockRanges?.apply {
            for (i in unlockRangeIndex..lastIndex) {
                if (get(i).contains(chapterId)) {
                    unlockRangeIndex = i
                    return true
                }
            }
        }

        return false
    }

    init {
        inflate(context, R.layout.frag_catalogue, this)
        listView = findViewById(R.id.frag_catalogue_recycler)
        coverView = findViewById(R.id.frag_catalogue_book_cover)
        nameView = findViewById(R.id.frag_catalogue_book_name)
        authorView = findViewById(R.id.frag_catalogue_book_author)
        countView = findViewById(R.id.frag_catalogue_chapter_count)
        statusView = findViewById(R.id.frag_catalogue_chapter_status)
        orderView = findViewById(R.id.frag_catalogue_order)
        orderView.setOnClickListener(this)
        coverView.setOnClickListener(this)
        findViewById<View>(R.id.frag_catalog_desc).setOnClickListener(this)
        // Giving root_view a listener makes the panel background clickable, so taps on it are
        // absorbed; onClick has no branch for it and does nothing.
        findViewById<View>(R.id.root_view).setOnClickListener(this)
        nameView.setOnClickListener(this)
        authorView.setOnClickListener(this)
        adapter = CatalogAdapter()
        listView.adapter = adapter
    }

    fun showBook(book: Book, listener: ChapterClickListener) {
        this.book = book
        refreshTheme()
        coverView.loadHalfCornerCover(book.bookCoverImage)
        nameView.text = book.bookTitle
        authorView.text = book.bookAuthor
        countView.text =
            String.format(ResUtils.getString2(R.string.joy_reader_041), book.bookChapterNumber)
        // Only 1 counts as finished; any other value shows the ongoing style.
        if (book.bookIsFinished == 1) {
            statusView.text = ResUtils.getString2(R.string.joy_detail_010)
            statusView.setTextColor(Color.parseColor("#8E630A"))
            statusView.setBackgroundResource(R.drawable.shape_book_detail_chapter_completed)
        } else {
            statusView.text = ResUtils.getString2(R.string.joy_reader_050)
            statusView.setTextColor(Color.WHITE)
            statusView.setBackgroundResource(R.drawable.shape_book_chapter_ongoing)
        }
        // A book with a null chapter list gives an empty catalog.
        val chapters = book.chapters ?: listOf()
        unlockRanges = UnlockManager.getInstance().getUnlockChapterRanges2(book)
        unlockRangeIndex = 0
        chapters.forEach {
            it.isCurRead = it.chapterId == book.readChapterId
            // Order matters: unlockRangeIndex was reset just above, and the chapters are checked
            // in list order.
            it.isUnlocked = isInUnlockRange(it.chapterId.toInt())
        }
        unlockRanges = null

        adapter.setChapters(chapters, listener)
        bookChapterNumber = book.bookChapterNumber
    }

    override fun onClick(v: View) {
        // A tap on this view that DoubleClickChecker flags as a repeat within the 600 interval is
        // ignored.
        if (DoubleClickChecker.isDoubleClick(600, v))
            return

        when (v.id) {
            // The cover, description block, title and author all open book details. The route is
            // written into the book's ntuModel before the click is recorded, and a null title is
            // passed as an empty string.
            R.id.frag_catalogue_book_cover, R.id.frag_catalog_desc, R.id.frag_catalogue_book_name, R.id.frag_catalogue_book_author -> {
                book?.apply {
                    ReaderPageStats.setPageType("DETAIL")
                    ntuModel.route = NtuRoute.DETAIL.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, bookId, ntuModel)

                    ActivityLauncher.startBookDetail(
                        v.context,
                        BookDetailEntrance(bookId, bookTitle ?: "", ntuModel)
                    )
                }
            }

            // Reverses the list in place, then finds mChapterId again in the new order. With 50
            // chapters and the current one at index 3, position becomes 46. The list then jumps to
            // its top, not to the chapter.
            R.id.frag_catalogue_order -> {
                ascending = !ascending
                if (ascending) {
                    orderView.setImageResource(R.drawable.read_order_forward)
                } else {
                    orderView.setImageResource(R.drawable.read_order_reverse)
                }
                adapter.reverseChapters()
                reversed = !reversed
                position = 0
                for (chapter in adapter.chapters) {
                    if (chapter.chapterId == mChapterId) {
                        break
                    }
                    position++
                }
                listView.setSelection(0)
            }
        }
    }

    /**
     * Jumps without animation to the index found by the last selectChapter call or order tap.
     */
    fun scrollToSelected() {
        scrollToPosition(position, false)
    }

    /**
     * position is found before updateChapterState runs, which does not reorder the list, so the
     * index still matches afterwards.
     */
    fun selectChapter(chapterId: Long, vip: Boolean) {
        this.mChapterId = chapterId
        position = 0
        for (chapter in adapter.chapters) {
            if (chapter.chapterId == chapterId) {
                break
            }
            position++
        }
        scrollToPosition(position, true)
        adapter.updateChapterState(chapterId, vip)
    }

    /**
     * An animated scroll aims past the target by half the visible rows so the target lands near
     * the middle of the list. With rows 10 to 20 visible (center 15, middle 5), target 30 scrolls
     * to 35 and target 8 scrolls to 3. Without animation it selects the stored position field.
     */
    private fun scrollToPosition(position: Int, animate: Boolean) {
        if (animate) {
            var x = position
            Logger.logDebug(TAG, "ssPosition = $x, bookChapterNumber = $bookChapterNumber")
            Logger.logDebug(
                TAG,
                "last = ${listView.lastVisiblePosition}, first = ${listView.firstVisiblePosition}"
            )

            // In either order, a target at or above this center row moves up by scrollViewMiddle,
            // and one below it moves down.
            val visiblePosition = (listView.lastVisiblePosition + listView.firstVisiblePosition) / 2

            // In reverse order position already indexes the reversed list, so it is used as is.
            x = if (reversed) {// 逆序的可以看的部分终点位置
                if (x <= visiblePosition) {// 逆序
                    x - scrollViewMiddle
                } else {
                    x + scrollViewMiddle
                }
            } else {
                if (x > visiblePosition) {// 正序
                    x + scrollViewMiddle
                } else {
                    x - scrollViewMiddle
                }
            }

            Logger.logDebug(TAG, "x = $x")
            listView.smoothScrollToPosition(x)
        } else {
            listView.setSelection(this.position)
        }
    }

    /**
     * Night mode takes precedence over the WHITE style. Any other style takes all of its colors
     * from its pageColor.
     */
    fun refreshTheme() {
        val textColor: Int
        val settings = ReaderSettings.getInstance()
        if (settings.isNightMode) {
            findViewById<RelativeLayout>(R.id.root_view)
                .setBackgroundColor(ResUtils.getColor(R.color.read_black_16))

            val layout = findViewById<RelativeLayout>(R.id.frag_catalog_desc)
            layout.background =
                DrawableUtils.createColorDrawable(ResUtils.getColor(R.color.read_black_18))
            findViewById<ManropeBoldTextView>(R.id.frag_catalogue_book_name)
                .setTextColor(ResUtils.getColor(R.color.read_black_exp))
            textColor = ResUtils.getColor(R.color.read_black_exp_50)
        } else if (settings.pageStyle == PageStyle.WHITE) {
            findViewById<RelativeLayout>(R.id.root_view)
                .setBackgroundColor(ResUtils.getColor(PageStyle.WHITE.bgColor))

            val layout = findViewById<RelativeLayout>(R.id.frag_catalog_desc)
            layout.background =
                DrawableUtils.createColorDrawable(ResUtils.getColor(PageStyle.WHITE.pageColor.color13))
            findViewById<ManropeBoldTextView>(R.id.frag_catalogue_book_name)
                .setTextColor(ResUtils.getColor(R.color.read_white_exp))
            textColor = ResUtils.getColor(R.color.read_white_exp_50)
        } else {
            findViewById<RelativeLayout>(R.id.root_view)
                .setBackgroundColor(ResUtils.getColor(settings.pageStyle.pageColor.color2))

            val layout = findViewById<RelativeLayout>(R.id.frag_catalog_desc)
            layout.background =
                DrawableUtils.createColorDrawable(ResUtils.getColor(settings.pageStyle.pageColor.color4))
            findViewById<ManropeBoldTextView>(R.id.frag_catalogue_book_name)
                .setTextColor(ResUtils.getColor(settings.pageStyle.pageColor.colorexp))
            textColor = ResUtils.getColor(settings.pageStyle.pageColor.colorexp50)
        }

        findViewById<ManropeRegularTextView>(R.id.frag_catalogue_book_author).setTextColor(
            textColor
        )
        findViewById<ManropeRegularTextView>(R.id.frag_catalogue_chapter_count).setTextColor(
            textColor
        )

        // The icon is set again from ascending, so a theme change keeps the current order shown.
        if (ascending) {
            orderView.setImageResource(R.drawable.read_order_forward)
        } else {
            orderView.setImageResource(R.drawable.read_order_reverse)
        }
        val color = ResUtils.getColor(settings.pageStyle.pageColor.colorexp)
        orderView.setColorFilter(color)

        // Rebinds the rows, which read their colors from ReaderSettings in CatalogItem.bind.
        adapter.refresh()
    }

}
