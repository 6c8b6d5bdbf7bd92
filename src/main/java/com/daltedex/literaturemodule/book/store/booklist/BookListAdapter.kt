/*
 * Shows a list of DataWrapper items in a RecyclerView and picks one of two row layouts for each
 * item. Items of kind BookListImg get view type 1 and a BookListTopViewHolder. Every other kind
 * gets type 0 and a BookViewHolder, which reads the item's value as a list. setData replaces the
 * whole list and redraws all rows, so callers pass the full list each time.
 */
package com.daltedex.literaturemodule.book.store.booklist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.DataWrapperKind
import com.daltedex.literaturemodule.global.base.BaseViewHolder

class BookListAdapter : RecyclerView.Adapter<BaseViewHolder<DataWrapper>>() {

    private var items = mutableListOf<DataWrapper>()

    fun setData(datas: List<DataWrapper>) {
        this.items.clear()
        this.items.addAll(datas)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val data = items[position]
        // Only BookListImg maps to 1, so any kind that is not a header falls to type 0 and must
        // carry the row list that BookViewHolder expects.
        return if (data.kind == DataWrapperKind.BookListImg) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<DataWrapper> {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                BookViewHolder(inflater.inflate(R.layout.holder_book_list, parent, false))
            }
            1 -> {
                BookListTopViewHolder(inflater.inflate(R.layout.holder_book_list_top, parent, false))
            }
            else -> throw IllegalArgumentException("wrong holder type !!!")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<DataWrapper>, position: Int) {
        holder.bind(items[position])
    }

    /**
     * The return type is nullable, but an index outside 0 until itemCount throws from the list
     * lookup instead of returning null.
     */
    fun getItem(i: Int): DataWrapper?{
        return items[i]
    }

}
