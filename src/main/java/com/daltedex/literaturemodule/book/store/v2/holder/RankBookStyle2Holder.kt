/*
 * Shows one ranked book row and opens the reader when it is tapped. The click listener is set once
 * in init and reads currentBook when the tap happens. bind replaces currentBook each time the
 * holder is reused, so a tap acts on the last bound book and does nothing before the first bind.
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

class RankBookStyle2Holder(itemView: View) : BaseViewHolder(itemView) {
    private val indexView: TextView = itemView.findViewById(R.id.tvIndex)
    private val coverView: BookCoverView = itemView.findViewById(R.id.vBookCover)
    private val nameView: TextView = itemView.findViewById(R.id.tvBookName)
    private val tagView: TextView = itemView.findViewById(R.id.tvTag)
    private var currentBook: Book? = null

    init {
        itemView.setOnClickListener {
            currentBook?.let { book ->
                val ntuModel = book.ntuModel
                // The route is written onto the book's model before the click is recorded, so the
                // recorded action carries the reader route.
                ntuModel.route = NtuRoute.READER.value
                ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, ntuModel)
                ActivityLauncher
                    .startReader(it.context, BookReadEntrance(book.bookId, ntuModel = book
                            .ntuModel))
            }
        }
    }

    fun bind(storeBook: Book) {
        this.currentBook = storeBook
        // The rank comes from where the row sits in the list, not from any field of the book;
        // position 4 shows "5" with no background.
        val position = layoutPosition
        // Only the top three ranks get a medal background. Other positions clear it.
        when (position) {
            0 -> indexView.setBackgroundResource(R.drawable.ic_rank_rec_1)
            1 -> indexView.setBackgroundResource(R.drawable.ic_rank_rec_2)
            2 -> indexView.setBackgroundResource(R.drawable.ic_rank_rec_3)
            else -> indexView.background = null
        }
        indexView.text = (position + 1).toString()
        coverView.loadCover(storeBook.bookCoverImage)
        nameView.text = storeBook.bookTitle
        // Tag priority is a non-blank recommendation reason, else the first tag's name, else the
        // classification name; a blank reason with tags [A, B] gives A.
        val tag = if (!storeBook.rcdReasion.isNullOrBlank()) {
            storeBook.rcdReasion
        } else {
            if (storeBook.bookTags.isNullOrEmpty()) storeBook.bookBClassificationName else storeBook.bookTags!![0]
                    .name
        }
        // Visibility is set in both branches because a reused holder may still show the tag state
        // of an earlier book.
        if (tag.isNullOrBlank()) {
            tagView.visibility = View.GONE
        } else {
            tagView.visibility = View.VISIBLE
            tagView.text = tag
        }
    }
}
