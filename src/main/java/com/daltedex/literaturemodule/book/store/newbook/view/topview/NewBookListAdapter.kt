/*
 * Fills a ranked grid cell with a book's cover, title, score with the "分" suffix, and an exclusive
 * label. The rank number is derived from the book's index in the adapter data, and the top three
 * ranks get a different colour.
 */
package com.daltedex.literaturemodule.book.store.newbook.view.topview

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.view.BookCoverView

class NewBookListAdapter : BaseQuickAdapter<Book, BaseViewHolder>(R.layout.holder_store_new_book_top_list_item, null) {

    override fun convert(helper: BaseViewHolder, item: Book) {
        val cover = helper.getView<BookCoverView>(R.id.bookCoverView)
        val rightLabel = helper.getView<TextView>(R.id.tv_right_label1)
        helper.setText(R.id.name, item.bookTitle)
        cover.loadCover(item.bookCoverImage)
        helper.setText(R.id.tv_score_book, item.rating.toString() + "分")

        val nameTv = helper.getView<TextView>(R.id.name)
        val numTv = helper.getView<TextView>(R.id.num)
        // indexOf returns the first matching entry, so a duplicated book shows the rank of its
        // first occurrence. A result of -1 leaves the number and colour the recycled view already
        // had.
        setRankLabel(nameTv, numTv, data.indexOf(item))

        // Only the value 1 shows the label. Using INVISIBLE instead of GONE keeps the label's
        // space in the layout.
        if (1 == item.isExclusive) {
            rightLabel.visibility = View.VISIBLE
        } else {
            rightLabel.visibility = View.INVISIBLE
        }
    }


    private fun setRankLabel(nameView: TextView, numView: TextView, position: Int) {
        if (position < 0) {
            return
        }

        (position + 1).let {
            numView.text = "$it"

            // Ranks 1 to 3 use the first colour and every rank from 4 up uses the second.
            val color = when (it) {
                1, 2, 3 -> Color.parseColor("#BD8516")
                else -> Color.parseColor("#999999")
            }

            numView.setTextColor(color)
        }
    }
}
