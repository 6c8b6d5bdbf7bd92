package com.daltedex.literaturemodule.book.detail.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.holder.BookDetailHolder
import com.daltedex.literaturemodule.book.detail.holder.BookRecHolder
import com.daltedex.literaturemodule.book.detail.holder.FirstChapterViewHolder
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.MultiItemData

/**
 * Drives the book detail RecyclerView from a list of MultiItemData and picks the holder by each
 * item's type code: 0 for the detail header, 1 for the first chapter, 2 for recommendations.
 * Binding calls bindData, or bindDataWithPayload when a partial update carries payloads. Attach,
 * detach and recycle events are passed straight to the holder. setItems replaces the whole list
 * and refreshes every row.
 */
class DetailRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder<MultiItemData>>() {
    private val items = mutableListOf<MultiItemData>()

    override fun getItemViewType(position: Int): Int = items[position].getItemTypeCode()
    /**
     * Ids equal positions, so they describe slots rather than particular items.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getItemCount(): Int = items.size

    override fun onViewAttachedToWindow(holder: BaseViewHolder<MultiItemData>) {
        // This runs on every attach, so a holder that scrolls out and back in calls onBind again
        // without being rebound.
        holder.onBind()
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder<MultiItemData>) {
        holder.onViewDetached()
    }

    override fun onViewRecycled(holder: BaseViewHolder<MultiItemData>) {
        holder.onViewRecycled()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<MultiItemData> {
        val inflater = LayoutInflater.from(parent.context)
        val view: View
        val holder: BaseViewHolder<MultiItemData>
        when (viewType) {
            0 -> {
                view = inflater.inflate(R.layout.holder_book_detail, parent, false)
                holder = BookDetailHolder(view)
            }
            1 -> {
                view = inflater.inflate(R.layout.holder_book_detail_first_chapter, parent, false)
                holder = FirstChapterViewHolder(view)
            }
            2 -> {
                view = inflater.inflate(R.layout.holder_book_detail_recommend, parent, false)
                holder = BookRecHolder(view)
            }
            else -> {
                // Any type code other than 0, 1 or 2 fails here, when the holder is created.
                throw IllegalArgumentException("wrong holder type !!!")
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder<MultiItemData>, position: Int) {
        holder.bindData(items[position])
    }

    override fun onBindViewHolder(holder: BaseViewHolder<MultiItemData>, position: Int, payloads: MutableList<Any>) {
        // RecyclerView's default three-argument bind calls the two-argument overload, so bindData
        // has already run before the payload branch below.
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isNotEmpty())
            // Only the first payload is passed on, and any later ones are ignored.
            holder.bindDataWithPayload(items[position], payloads[0])
        else
            holder.bindData(items[position])
    }

    fun setItems(data: List<MultiItemData>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }
}
