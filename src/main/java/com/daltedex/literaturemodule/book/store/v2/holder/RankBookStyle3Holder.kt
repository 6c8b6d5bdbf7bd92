/*
 * Binds a ranked book row: its 1-based rank, cover, title and one tag, and opens the reader on
 * tap. The listener in init looks up currentBook at tap time rather than capturing a book. Because
 * of this, each bind only has to swap currentBook for taps to follow the row's new content.
 */
package com.daltedex.literaturemodule.book.store.v2.holder

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.view.BookCoverView

class RankBookStyle3Holder(itemView: View) : BaseViewHolder(itemView) {
    private val indexView: TextView = itemView.findViewById(R.id.tvIndex)
    private val coverView: BookCoverView = itemView.findViewById(R.id.vBookCover)
    private val nameView: TextView = itemView.findViewById(R.id.tvBookName)
    private val tagView: TextView = itemView.findViewById(R.id.tvTag)
    private var currentBook: Book? = null

    init {
        itemView.setOnClickListener {
            currentBook?.let { book ->
                val ntuModel = book.ntuModel
                ntuModel.route = NtuRoute.READER.value
                // Setting the reader route first means the click is recorded with that route
                // already on the book's model.
                ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, ntuModel)
                ActivityLauncher
                    .startReader(it.context, BookReadEntrance(book.bookId, ntuModel = book
                            .ntuModel))
            }
        }
    }

    fun bind(storeBook: Book) {
        this.currentBook = storeBook
        // Ranks follow layout position, so the same book shows a different number and badge if the
        // list order changes; a resource id of 0 in the else branch removes the background.
        val position = layoutPosition
        // Positions 0–2 get a rank image. Later positions have their background cleared.
        when (position) {
            0 -> indexView.setBackgroundResource(R.drawable.ic_rank_rec_1)
            1 -> indexView.setBackgroundResource(R.drawable.ic_rank_rec_2)
            2 -> indexView.setBackgroundResource(R.drawable.ic_rank_rec_3)
            else -> indexView.setBackgroundResource(0)
        }
        indexView.text = (position + 1).toString()
        coverView.loadCover(storeBook.bookCoverImage)
        nameView.text = storeBook.bookTitle
        // The first non-blank source wins: the recommendation reason, then the name of tag 0, then
        // the classification name; with no reason and no tags, the classification name is used.
        val tag = if (!storeBook.rcdReasion.isNullOrBlank()) {
            storeBook.rcdReasion
        } else {
            if (storeBook.bookTags.isNullOrEmpty()) storeBook.bookBClassificationName else storeBook.bookTags!![0]
                    .name
        }
        // The tag is hidden when the chosen text is null or blank, and shown again explicitly so a
        // recycled row does not stay hidden.
        if (tag.isNullOrBlank()) {
            tagView.visibility = View.GONE
        } else {
            tagView.visibility = View.VISIBLE
            tagView.text = tag
        }
    }
}
