/*
 * Renders a list of labels as rounded tag chips and keeps one of them marked as selected. convert
 * picks each chip's background by comparing the row's adapter position with selectedPosition.
 * setSelectedPosition moves that mark and asks the adapter to rebind only the old and new rows, so
 * their backgrounds swap.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.BookLabel

class BookStoreHotLabelAdapter:BaseQuickAdapter<BookLabel, BaseViewHolder>(R.layout.layout_book_store_recommend_hot_labels_item) {

    /**
     * Starts at 0, so the first label is drawn as selected before any call to setSelectedPosition;
     * no range check is made against the data size.
     */
    private var selectedPosition = 0

    override fun convert(helper: BaseViewHolder, item: BookLabel?) {
        if (item != null) {
            val tvTag = helper.getView<TextView>(R.id.tv_tag_name)
            tvTag.text = item.name
            // Both branches set the same text colour and a 4 dp corner radius; only the chip fill
            // colour differs.
            if (helper.adapterPosition == selectedPosition) {
                tvTag.setTextColor(ResUtils.getColor(R.color.color_content_first_level))
                tvTag.background = GradientDrawable().apply {
                    cornerRadius = DensityUtils.dpToPx(4f).toFloat()
                    setColor(ResUtils.getColor(R.color.color_first_level))
                }
            } else {
                tvTag.setTextColor(ResUtils.getColor(R.color.color_content_first_level))
                tvTag.background = GradientDrawable().apply {
                    cornerRadius = DensityUtils.dpToPx(4f).toFloat()
                    setColor(Color.parseColor("#40FFDE1C"))
                }
            }
        }
    }

    /**
     * Moving from 0 to 3 rebinds rows 0 and 3; passing the current value does nothing.
     */
    fun setSelectedPosition(position:Int){
        if (position != selectedPosition){
            val oldSelectedPosition = selectedPosition
            notifyItemChanged(oldSelectedPosition)
            selectedPosition = position
            notifyItemChanged(position)
        }
    }

    fun getSelectedPosition():Int{
        return selectedPosition
    }
}
