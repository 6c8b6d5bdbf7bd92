/*
 * Feeds a RecyclerView from one list of MultiItemData rows that setBooks replaces wholesale,
 * picking a holder layout from each row's itemType. Type 0 becomes a title header showing the
 * current rankId. Type 2 becomes a bottom more-books holder, and any other type becomes a
 * RankBookViewHolder built with the rankTitle given at construction. getBook and updateSids read
 * the same list but check itemTypeCode, treating code 1 rows as carrying a Book.
 */
package com.daltedex.literaturemodule.book.store.rankv3.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.holder.MoreBooksViewHolder
import com.daltedex.literaturemodule.book.store.holder.TitleViewHolder
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.utils.Ntu

class RankAdapter(private val rankTitle: String) : RecyclerView.Adapter<BaseViewHolder<MultiItemData>>() {

    companion object {
        /**
         * View type of the bottom more-books row; the title row is matched by the literal 0 in
         * onCreateViewHolder.
         */
        const val ITEM_TYPE_STORE_MAN_MORE = 2
    }

    private var rankId: String? = null

    private val items = ArrayList<MultiItemData>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<MultiItemData> {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder = if (viewType == ITEM_TYPE_STORE_MAN_MORE) {
            val view = inflater.inflate(R.layout.holder_store_bottom_v2, parent, false)
            MoreBooksViewHolder(view)
        } else if (viewType == 0) {
            val view = inflater.inflate(R.layout.head_item_rank_v2, parent, false)
            TitleViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.holder_store_rank_v2, parent, false)
            RankBookViewHolder(rankTitle, view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: BaseViewHolder<MultiItemData>, position: Int) {
        val item = items[position]
        if (holder is TitleViewHolder) {
            holder.showText(rankId ?: "")
        } else if (holder is RankBookViewHolder) {
            holder.bindData(item)
        } else if (holder is MoreBooksViewHolder) {
            holder.bindData(item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].itemType
    }

    /**
     * Replaces the rank id and every row, then rebinds everything, so the header text and the rows
     * change together; an empty list leaves no rows.
     */
    fun setBooks(books: List<MultiItemData>, pagePosition: Int, rankId: String?) {
        this.rankId = rankId
        items.clear()
        items.addAll(books)
        notifyDataSetChanged()
    }

    /**
     * Rows whose itemTypeCode is not 1 yield a blank Book, so header and footer positions still
     * give a non-null value.
     */
    fun getBook(position: Int): Book {
        val item = items[position]
        return if (item.itemTypeCode == 1) {
            item.data as Book
        } else {
            Book()
        }
    }

    /**
     * Rewrites each book row's sid in place from its ntu; other rows are skipped.
     */
    fun updateSids() {
        items.forEach {
            if (it.itemTypeCode == 1) {
                val book = it.data as Book
                book.ntuModel.sid = Ntu.generateHashedId(book.ntuModel.ntu)
            }
        }
    }
}
