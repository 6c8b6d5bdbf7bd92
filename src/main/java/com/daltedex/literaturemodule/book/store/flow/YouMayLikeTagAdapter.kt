/*
 * Binds each TagInfo to a tag cell that shows its name and switches between the selected and
 * unselected background and text colors. The mode is fixed at construction: single-selection
 * compares the bound row's position with selectedPosition, and the other mode compares the item
 * with selectedTag by equality. The setters only store state, so the caller must notify the
 * adapter for the cells to redraw.
 */
package com.daltedex.literaturemodule.book.store.flow

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.TagInfo

internal class YouMayLikeTagAdapter(rec: ArrayList<TagInfo>, private val singleSelection: Boolean) : BaseQuickAdapter<TagInfo, BaseViewHolder>(R.layout.item_you_may_like_tag, rec) {
    /**
     * Read only in single-selection mode and starts at the first row.
     */
    private var selectedPosition: Int = 0
    /**
     * Read only when singleSelection is false. Null highlights no cell.
     */
    private var selectedTag: TagInfo? = null

    fun isSingleSelection(): Boolean {
        return singleSelection
    }

    fun setSelectedPosition(pos: Int) {
        selectedPosition = pos
    }

    fun setSelectedTag(tag: TagInfo?) {
        selectedTag = tag
    }

    override fun convert(helper: BaseViewHolder, item: TagInfo?) {
        item?.let {
            val tvTag = helper.getView<TextView>(R.id.tv_tag)
            tvTag.text = item.name

            // Example: with selectedPosition 2 in single mode, only the cell bound at adapter
            // position 2 gets the selected style.
            val matchedSelectedTag = if (singleSelection) {
                selectedPosition == helper.bindingAdapterPosition
            } else {
                selectedTag == item
            }

            if (matchedSelectedTag) {
                tvTag.setBackgroundResource(R.drawable.shape_you_may_like_tag_selected)
                tvTag.setTextColor(Color.parseColor("#FF7900"))
            } else {
                tvTag.setBackgroundResource(R.drawable.shape_you_may_like_tag)
                tvTag.setTextColor(Color.parseColor("#1A1A1A"))
            }
        }
    }
}
