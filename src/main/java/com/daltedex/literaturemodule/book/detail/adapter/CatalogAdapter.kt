/*
 * Backs the book detail chapter list: setChapters copies the given chapters into an internal list,
 * reverseChapters flips that list in place, and getView reuses or creates a DetailCatalogItem for
 * each row. A tap on a row opens the reader at that row's chapter, but only if a book has been set
 * with setBook by the time of the tap. The tap then reports an analytics event and passes the view
 * on to the optional callback and catalogClick listeners.
 */
package com.daltedex.literaturemodule.book.detail.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.app.AppMaster
import com.daltedex.literaturemodule.book.detail.BookDetailClickListener
import com.daltedex.literaturemodule.book.detail.CatalogClickListener
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.global.ActivityLauncher

class CatalogAdapter : BaseAdapter() {
    private var callback: BookDetailClickListener? = null
    var catalogClick: CatalogClickListener? = null
    private val chapters = mutableListOf<Chapter>()
    private var book: Book? = null

    fun reverseChapters() {
        // An empty list returns early, which skips both the reversal and the refresh.
        if (chapters.isEmpty()) return

        chapters.reverse()
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any = chapters[position]
    /**
     * Ids are just positions, so after reverseChapters the same id refers to a different chapter.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = chapters.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item: DetailCatalogItem = if (convertView == null) {
            // New rows are built with the application context from AppMaster, not with the
            // parent's context.
            DetailCatalogItem(AppMaster.getInstance().mainAppContext)
        } else {
            // This cast assumes every recycled view was created by this adapter.
            convertView as DetailCatalogItem
        }
        val c = chapters[position]
        // A new listener is set on each bind, replacing the item's own listener and any listener
        // left from the row's previous position.
        item.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no book set, the reader is not started, but the analytics event and both
                // listeners still fire.
                getBook()?.let {
                    ActivityLauncher.startReader(item.context,
                            BookReadEntrance(bookId = c.bookId, chapterId = c.chapterId, ntuModel = it.ntuModel), "BOOK_FROM_DETAIL")
                }
                EventReporter.reportValue("path_book_detail", "key_book_detail", "click_book_detail_catalog_item")
                callback?.onClick(v)
                catalogClick?.onCatalogClick(v)
            }

        })
        item.setChapter(chapters[position])
        return item
    }

    fun getBook(): Book? = book
    fun setBook(value: Book?) {
        this.book = value
    }

    fun setCallback(callback: BookDetailClickListener) {
        this.callback = callback
    }

    fun setChapters(chapters: List<Chapter>) {
        this.chapters.clear()
        // The chapters are copied, so later changes to the caller's list do not reach the adapter
        // until setChapters is called again.
        this.chapters.addAll(chapters)
        notifyDataSetChanged()
    }
}
