/*
 * A card that shows one book in a tag listing. bindBook stores the tag title and the book, fills
 * the cover, name and summary, refreshes up to two tag labels and the shelf icon, and makes the
 * whole card clickable. A click on the shelf icon adds the book to the shelf; any other click
 * reports an event carrying the tag title and book id, then opens the book for reading. A SHOW
 * reading action is recorded on bind and again from onExposed, with exposure tracked on the cover
 * view. View lookups go through a per-instance id cache.
 */
package com.daltedex.literaturemodule.book.category.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.model.StyledBookLabel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.ViewRecordHelper
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.BookLabelView

class BookCategoryView(context: Context, attr: AttributeSet?) :
    ConstraintLayout(context, attr), View.OnClickListener, RecorderProvider, ExposureListener {

    /**
     * Sent as the "tag" field of the click event; stays empty until bindBook runs.
     */
    private var title: String = ""
    /**
     * Stays null until bindBook; while it is null, the click and exposure handlers do nothing.
     */
    private var book: Book? = null

    init {
        // The layout is inflated with this view as parent, so the ids given to findCachedView
        // resolve against its children.
        LayoutInflater.from(context).inflate(R.layout.layout_book_category_book, this)
    }

    /**
     * Shows labels only for the first two tags. With three or more tags, the rest are dropped;
     * with none, or no book, both labels are hidden. For example, tags ["A"] show label 1 as "A"
     * and hide label 2.
     */
    private fun updateTags() {
        val book = book
        val tags = book?.getAllTags()
        // A null tag list counts as zero, so it falls through to the branch that hides both
        // labels.
        val size = tags?.size ?: 0

        val tag1 = tags?.getOrNull(0)?.let {
            StyledBookLabel(7, text = it)
        }
        val tag2 = tags?.getOrNull(1)?.let {
            StyledBookLabel(7, text = it)
        }

        if (size >= 2) {
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).apply {
                visibility = VISIBLE
            }
            (findCachedView(R.id.tv_book_tag_2) as BookLabelView).apply {
                visibility = VISIBLE
            }
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).bindTag("store", tag1, false)
            (findCachedView(R.id.tv_book_tag_2) as BookLabelView).bindTag("store", tag2, false)
        } else if (size == 1) {
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).apply {
                visibility = VISIBLE
            }
            (findCachedView(R.id.tv_book_tag_2) as BookLabelView).apply {
                visibility = GONE
            }
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).bindTag("store", tag1, false)
        }else{
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).apply {
                visibility = GONE
            }
            (findCachedView(R.id.tv_book_tag_2) as BookLabelView).apply {
                visibility = GONE
            }
        }
    }

    /**
     * The fields are set before the helpers run, because updateTags and updateShelfButton read
     * this.book rather than the argument.
     */
    fun bindBook(title: String, book: Book) {
        this.title = title
        this.book = book
        (findCachedView(R.id.bv_book_cover) as BookCoverView).loadCover(book.bookCoverImage)
        (findCachedView(R.id.tv_book_name) as ManropeBoldTextView).text = book.bookTitle
        (findCachedView(R.id.tv_book_summarize) as ManropeRegularTextView).text = book.bookDesc
        updateTags()
        updateShelfButton()
        // The whole card uses this listener; onClick tells the shelf icon apart by its id.
        setOnClickListener(this)
        this.book?.let {
            // This SHOW record comes from binding and is separate from the one onExposed records.
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    /**
     * Only R.id.iv_add_shelf adds to the shelf; every other view, including the card itself,
     * reports the click and opens reading.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_add_shelf -> {
                book?.let {
                    BookShelfManager.addShelf(it)
                }
            }
            else -> {
                book?.let {
                    EventReporter.reportPath(
                        "tag_detail_book_click",
                        mapOf(
                            "tag" to title,
                            "bookid" to it.bookId
                        )
                    )
                    StoreReadHelper.toRead(it, context)
                }
            }
        }

    }

    /**
     * A shelved book gets the liked icon and no listener, so it cannot be added twice. Otherwise
     * the icon routes clicks to onClick. The icon changes only on the next bindBook, not after
     * addShelf.
     */
    private fun updateShelfButton() {
        (findCachedView(R.id.iv_add_shelf) as AppCompatImageView).apply {
            if (book?.shelfed == true) {
                setOnClickListener(null)
                setImageResource(R.drawable.search_like)
            } else {
                // The qualified this is needed because inside apply, a plain this is the image
                // view.
                setOnClickListener(this@BookCategoryView)
                setImageResource(R.drawable.search_unlike)
            }
        }
    }

    override fun onExposed() {
        book?.let {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    /**
     * Exposure is measured on the cover view, and this card receives the onExposed callback.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        return ViewRecordHelper(findCachedView(R.id.bv_book_cover) as BookCoverView, this)
    }

    /**
     * This is initialised after the init block, so the init block must not call findCachedView.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    fun findCachedView(id: Int): View? {
        // Kotlin's getOrPut treats a stored null as absent, so an id that isn't found is looked up
        // again on every call.
        return viewCache.getOrPut(id) {
            findViewById(id)
        }
    }
}
