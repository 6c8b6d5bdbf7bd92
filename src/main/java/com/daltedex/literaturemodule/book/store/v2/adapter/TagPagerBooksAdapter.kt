/*
 * Lists books as two row styles and keeps its own map from type to layout. Each book's itemType
 * picks the view type. Type 2 creates a RankBookStyle2Holder on the style 2 layout, and every
 * other type creates a RankBookStyle3Holder on the style 3 layout. Binding dispatches on the
 * holder class, and payload updates do a full bind.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.util.SparseIntArray
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.holder.RankBookStyle2Holder
import com.daltedex.literaturemodule.book.store.v2.holder.RankBookStyle3Holder
import com.daltedex.literaturemodule.data.db.entity.Book

/**
 * Starts with no data, so the list must be supplied later.
 */
class TagPagerBooksAdapter : BaseQuickAdapter<Book, BaseViewHolder>(null) {

    private val layoutIds = SparseIntArray()
    private fun addItemType(type: Int, @LayoutRes layoutResId: Int) {
        layoutIds.put(type, layoutResId)
    }

    /**
     * An unregistered type falls back to the style 3 layout, which matches the else branch that
     * creates a RankBookStyle3Holder.
     */
    private fun getLayoutId(type: Int) = layoutIds.get(type, R.layout.item_store_rec_list_book_3)

    init {
        addItemType(2, R.layout.item_store_rec_list_book_2)
        addItemType(0, R.layout.item_store_rec_list_book_3)
    }

    /**
     * The holder class was fixed by onCreateDefViewHolder from the view type, so the layout and
     * the bind method always match.
     */
    override fun convert(helper: BaseViewHolder, item: Book?) {
        when (helper) {
            is RankBookStyle2Holder -> {
                item?.let {
                    helper.bind(it)
                }
            }
            is RankBookStyle3Holder -> {
                item?.let {
                    helper.bind(it)
                }
            }
        }

    }

    /**
     * A null book at the position maps to type 0, the style 3 row.
     */
    override fun getDefItemViewType(position: Int) = mData[position]?.itemType ?: 0

    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        val view = getItemView(getLayoutId(viewType), parent)
        return when (viewType) {
            2 -> RankBookStyle2Holder(view)
            else -> RankBookStyle3Holder(view)
        }
    }

    override fun convertPayloads(helper: BaseViewHolder, item: Book?, payloads: MutableList<Any>) {
        // Payload contents are ignored, so a partial update costs the same as a full bind.
        convert(helper, item)
    }
}
