/*
 * Shows one newly arrived book as a card: cover, title, description, a release line, up to two
 * tags and a shelf button. `bindBook` stores the book in `currentBook` and fills every child from
 * it. `onClick`, `onExposed` and the shelf and tag updates all read that field, so nothing reacts
 * until a book is bound. Taps on the shelf icon add the book to the shelf, and a tap anywhere else
 * opens preview reading. Child views are looked up once and kept in a map keyed by view id.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.utils.ResUtils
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class StoreNewArrivalsView(context: Context, attr: AttributeSet?) :
    ConstraintLayout(context, attr), View.OnClickListener, RecorderProvider, ExposureListener {

    /**
     * Map from view id to child view, created on first use by `findCachedView` and never cleared.
     */
    private var viewCache: HashMap<Int, View> ? = null

    /**
     * Null until `bindBook` runs, so clicks and exposure before binding do nothing.
     */
    private var currentBook: Book ?= null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_new_arrivals_book, this)
    }

    /**
     * `publishTime` is treated as seconds and multiplied by 1000 for `Date`'s milliseconds. Null
     * or 0 gives an empty string. For example, 86400 is 2 Jan 1970 at UTC and prints as 02/01/1970
     * where the default time zone is UTC. `Locale.US` keeps the pattern's output independent of
     * the device locale.
     */
    private fun formatPublishDate(time : Long ?) : String {
        if (time == null || time == 0L) return ""
        val date = Date(time * 1000)
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        return format.format(date)
    }

    fun bindBook(book : Book) {
        currentBook = book
        (findCachedView(R.id.bv_book_cover) as BookCoverView).loadHalfCornerCover(book.bookCoverImage)
        (findCachedView(R.id.tv_book_name) as ManropeBoldTextView).text = book.bookTitle
        (findCachedView(R.id.tv_book_summarize) as ManropeRegularTextView).text = book.bookDesc
        (findCachedView(R.id.tv_book_release) as ManropeRegularTextView).text =
            ResUtils.formatString(R.string.joy_store_015, formatPublishDate(book.publishTime))

        // Both helpers read `currentBook`, so they must run after it is assigned above.
        updateTags()
        updateShelfButton()
        // A tap on the card itself lands in `onClick`'s else branch and opens preview reading.
        setOnClickListener(this)
        // A SHOW action is recorded on every bind, in addition to any recorded by `onExposed`.
        currentBook?.let {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    /**
     * Builds a new `ViewRecordHelper` on each call, tracking the cover view with this view as its
     * `ExposureListener`.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        val cover = findCachedView(R.id.bv_book_cover) as BookCoverView
        return ViewRecordHelper(cover, this)
    }

    /**
     * The shelf icon only has this listener while the book is not shelved. Every other id,
     * including this card's, opens the preview.
     */
    override fun onClick(v: View ?) {
        when(v?.id) {
            R.id.iv_add_shelf -> {
                currentBook?.run {
                    BookShelfManager.addShelf(this)
                }
            }
            else -> {
                currentBook?.run {
                    StoreReadHelper.toPreviewRead(this, context)
                }
            }
        }
    }

    /**
     * A shelved book gets the filled icon and no click listener, so tapping it cannot add the book
     * again. An unshelved book gets the outline icon wired to `onClick`.
     */
    private fun updateShelfButton() {
        val like = findCachedView(R.id.iv_add_shelf) as AppCompatImageView
        if (currentBook?.shelfed == true) {
            like.setOnClickListener(null)
            like.setImageResource(R.drawable.search_like)
        } else {
            like.setOnClickListener(this)
            like.setImageResource(R.drawable.search_unlike)
        }
    }

    /**
     * At most two tags are shown. Three tags show the first two. One tag hides the second label.
     * Zero tags, or no book, hides both labels.
     */
    private fun updateTags() {
        val tags = currentBook?.getAllTags()
        val tagCount = tags?.size ?: 0
        val tag1 = tags?.getOrNull(0)?.run { StyledBookLabel(7, text = this) }
        val tag2 = tags?.getOrNull(1)?.run { StyledBookLabel(7, text = this) }
        if (tagCount >= 2) {
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).run {
                visibility = View.VISIBLE
            }
            (findCachedView(R.id.tv_book_tag_2) as BookLabelView).run {
                visibility = View.VISIBLE
            }
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).bindTag("store", tag1, false)
            (findCachedView(R.id.tv_book_tag_2) as BookLabelView).bindTag("store",tag2, false)
        } else if (tagCount == 1) {
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).run {
                visibility = View.VISIBLE
            }
            (findCachedView(R.id.tv_book_tag_2) as BookLabelView).run {
                visibility = View.GONE
            }
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).bindTag("store", tag1, false)
        } else {
            (findCachedView(R.id.tv_book_tag_1) as BookLabelView).run {
                visibility = View.GONE
            }
            (findCachedView(R.id.tv_book_tag_2) as BookLabelView).run {
                visibility = View.GONE
            }
        }
    }

    override fun onExposed() {
        currentBook?.let {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    /**
     * The first call for an id runs `findViewById` and stores the result, and later calls return
     * the stored view. An id absent from the layout makes the `!!` throw.
     */
    fun findCachedView(id: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view!!
    }

}
