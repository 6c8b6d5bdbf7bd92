/*
 * A card view that shows one recommended Book (cover, title, summary, up to two tags, shelf icon)
 * and turns taps into reading or shelving. bind stores the book and tracker, fills children
 * through findCachedView and makes this view its own click listener. onClick tells the shelf icon
 * apart from other taps by view id and reports the choice to the tracker before acting.
 */
package com.daltedex.literaturemodule.shorts.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.shorts.utils.ShortsPlayTracker
import com.daltedex.literaturemodule.view.BookCoverView

class ShortsFinishRcdBook(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), View.OnClickListener {

    /**
     * Created on first use by findCachedView; maps a view id to the child found for it, so later
     * binds skip findViewById.
     */
    private var viewCache: HashMap<Int, View>? = null
    private var book: Book? = null
    private var listener: ShortsPlayTracker? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_shorts_finish_rcd_book, this)
    }

    /**
     * getOrNull keeps a list of fewer than two tags from throwing, and a missing tag hides its
     * slot. For example, tags [A] show A in the first slot and hide the second, which also hides
     * any tag left from an earlier bind.
     */
    private fun bindTags() {
        val tags = book?.getAllTags()
        val tag1 = tags?.getOrNull(0)
        val tag2 = tags?.getOrNull(1)
        findCachedView<ManropeRegularTextView>(R.id.tv_book_tag_1).apply {
            if (tag1 != null) {
                visibility = View.VISIBLE
                text = tag1
            } else {
                visibility = View.GONE
            }
        }
        findCachedView<ManropeRegularTextView>(R.id.tv_book_tag_2).apply {
            if (tag2 != null) {
                visibility = View.VISIBLE
                text = tag2
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Book and listener are stored first because bindTags, updateShelfIcon and onClick read them
     * from the fields.
     */
    fun bind(book: Book, listener: ShortsPlayTracker?) {
        this.book = book
        this.listener = listener
        findCachedView<BookCoverView>(R.id.bv_book_cover).loadHalfCornerCover(book.bookCoverImage)
        findCachedView<ManropeSemiBoldTextView>(R.id.tv_book_name).text = book.bookTitle
        findCachedView<ManropeRegularTextView>(R.id.tv_book_summarize).text = book.bookDesc
        bindTags()
        updateShelfIcon()
        setOnClickListener(this)
        // A null flag means this Book object has not been recorded yet; setting it true makes
        // later binds of the same object skip the SHOW record.
        if (book.showLongRecommend == null) {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
            book.showLongRecommend = true
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_add_shelf -> {
                book?.let {
                    listener?.reportEndPageWithBook("add", it.bookId)
                    BookShelfManager.addShelf(it)
                }
            }
            else -> {
                book?.let {
                    listener?.reportEndPageWithBook("book", it.bookId)
                    StoreReadHelper.toRead(it, context)
                }
            }
        }
    }

    private fun updateShelfIcon() {
        findCachedView<AppCompatImageView>(R.id.iv_add_shelf).apply {
            // A shelved book gets no listener on the icon, so the add branch runs only for books
            // not yet shelved.
            if (book?.shelfed == true) {
                setOnClickListener(null)
                setImageResource(R.drawable.shorts_rcd_like)
            } else {
                setOnClickListener(this@ShortsFinishRcdBook)
                setImageResource(R.drawable.shorts_rcd_unlike)
            }
        }
    }

    /**
     * The cast is unchecked: T must match the real view type for the id, or the caller gets a
     * ClassCastException.
     */
    fun <T : View> findCachedView(id: Int): T {
        val viewCache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        @Suppress("UNCHECKED_CAST")
        return (viewCache.getOrPut(id) { findViewById<View>(id) }) as T
    }

}
