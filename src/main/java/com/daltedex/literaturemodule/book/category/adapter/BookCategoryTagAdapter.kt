/*
 * Shows tag strings as chips and highlights the one equal to selectedTag with a selected
 * background and white text, while every other tag gets a neutral background and dark text.
 */
package com.daltedex.literaturemodule.book.category.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class BookCategoryTagAdapter(list: ArrayList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_book_category_tag, list) {

    /**
     * Setting this does not redraw anything by itself, so rows only change once the adapter is
     * notified and convert runs again.
     */
    var selectedTag: String? = null

    override fun convert(helper: BaseViewHolder, tag: String?) {
        tag?.let {
            val tvTag = helper.getView<TextView>(R.id.tvTag)
            tvTag.text = it
            // Matching is plain string equality, so duplicate tags all highlight together, and a
            // null selectedTag highlights none.
            if (selectedTag == it) {
                tvTag.setBackgroundResource(R.drawable.shape_book_category_tag_selected)
                tvTag.setTextColor(Color.WHITE)
            } else {
                tvTag.setBackgroundResource(R.drawable.shape_you_may_like_tag)
                tvTag.setTextColor(Color.parseColor("#1A1A1A"))
            }
        }

    }
}
