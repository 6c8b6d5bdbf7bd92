/*
 * A single-choice tag list that shows one string per cell and marks the cell whose layout position
 * equals selectedPosition. Selecting a tag redraws every cell, so the previously checked tag is
 * repainted as unchecked.
 */
package com.daltedex.literaturemodule.book.store.newbook.view.sort

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class NewBookSortTagAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.frag_store_new_book_tag_item, null) {
    /**
     * Starts at 0, so the first tag appears checked even before any selection is made.
     */
    private var selectedPosition = 0

    fun setSelectedPosition(p: Int) {
        selectedPosition = p
        // The whole list is rebound because only the old and new cells change look, and neither
        // position is tracked separately.
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: String) {
        val tabTv = helper.getView<TextView>(R.id.tabTv)
        tabTv.apply {
            text = item
            // Both branches set both the background and the colour, so a recycled cell never keeps
            // the look of a tag it showed earlier.
            if (helper.layoutPosition == selectedPosition) {
                setBackgroundResource(R.drawable.tag_list_check)
                setTextColor(mContext.resources.getColor(R.color.new_book_tag_checked))
            } else {
                setBackgroundResource(R.drawable.tag_list_uncheck)
                setTextColor(mContext.resources.getColor(R.color.new_book_tag_unchecked))
            }
        }
    }

}
