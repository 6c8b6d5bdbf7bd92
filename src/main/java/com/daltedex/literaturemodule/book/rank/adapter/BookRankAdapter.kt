/*
 * Adapter that keeps its own copy of the book list and shows each book with one of two layouts. A
 * book whose bookDesc is "bottom" uses the bottom layout with a base holder. Every other book uses
 * the total-rank holder. setBooks replaces the whole list and redraws it.
 */
package com.daltedex.literaturemodule.book.rank.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.holder.BookBaseHolder
import com.daltedex.literaturemodule.book.holder.BookTotalRankHolder
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.BaseViewHolder

class BookRankAdapter : RecyclerView.Adapter<BaseViewHolder<Book>>() {
    /**
     * Changes to the caller's list do not show up here until setBooks is called again.
     */
    private val books = mutableListOf<Book>()

    fun setBooks(datas: List<Book>) {
        // The list is cleared first so that repeated calls replace the books rather than append to
        // them. An empty input clears the view.
        books.clear()
        books.addAll(datas)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return books.size
    }

    override fun getItemViewType(position: Int): Int {
        // For example, bookDesc "bottom" gives type 1, while null or any other value gives type 0.
        return when (books[position].bookDesc) {
            "bottom" -> 1
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Book> {
        return LayoutInflater.from(parent.context).run {
            when (viewType) {
                0 -> {
                    val rankView = inflate(R.layout.holder_book_total_rank, parent, false)
                    BookTotalRankHolder(rankView)
                }
                // Unknown types throw, but getItemViewType only ever returns 0 or 1.
                1 -> BookBaseHolder(inflate(R.layout.holder_book_total_rank_bottom, parent, false))
                else -> throw IllegalArgumentException("wrong holder type !!!")
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<Book>, position: Int) {
        // Each holder type fills its own views from the book.
        holder.bindData(books[position])
    }
}
