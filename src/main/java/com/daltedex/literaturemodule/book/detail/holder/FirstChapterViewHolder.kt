package com.daltedex.literaturemodule.book.detail.holder

import android.view.View
import android.widget.TextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.MultiItemData

/**
 * Fills the first chapter card. When the item's data is a Book, it shows the title of the book's
 * first chapter and its firstChapterContent, and wires the read button to open the reader for that
 * book. Data that is not a Book leaves the views and the listener as they were.
 */
class FirstChapterViewHolder(view: View) : BaseViewHolder<MultiItemData>(view) {
    /**
     * The click handler reads this field when tapped, so it opens whichever Book was bound most
     * recently.
     */
    private var book: Book? = null

    override fun bindData(t: MultiItemData) {
        (t.getData() as? Book)?.apply {
            book = this
            val name = this@FirstChapterViewHolder.itemView.findViewById<TextView>(R.id.chapterName)
            val content = this@FirstChapterViewHolder.itemView.findViewById<TextView>(R.id.chapterContent)
            // The title is empty when chapters is null or has no entries.
            name.text = chapters?.let {
                if (it.isNotEmpty()) it[0].title else ""
            } ?: ""
            content.text = firstChapterContent

            val read = this@FirstChapterViewHolder.itemView.findViewById<View>(R.id.chapterRead)
            read.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    this@FirstChapterViewHolder.book?.let {
                        // No chapterId is passed here, unlike the chapter rows in CatalogAdapter.
                        ActivityLauncher.startReader(v.context, BookReadEntrance(bookId = it.bookId, ntuModel = it.ntuModel), "BOOK_FROM_DETAIL")
                    }
                }

            })
        }
    }
}
