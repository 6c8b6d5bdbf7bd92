/*
 * Grid of page background drawables in which the entry at selectedPosition gets a visible check
 * badge. Each drawable is loaded center-cropped through ImageLoader, with an ImageTransformOptions
 * built from 20dp.
 */
package com.daltedex.literaturemodule.book.read.readerpage.adapter

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.imageloader.transform.ImageTransformOptions
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.utils.DrawableUtils

class PageStyleAdapter(data: List<Drawable>) :
    BaseQuickAdapter<Drawable, BaseViewHolder>(R.layout.item_read_bg, data) {

    /**
     * Starts at 0, so the first background appears checked until told otherwise.
     */
    private var selectedPosition = 0;
    /**
     * No refresh is triggered here, so the caller must notify the adapter for the badge to move.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    override fun convert(holder: BaseViewHolder, item: Drawable) {
        val ivChecked = holder.getView<TextView>(R.id.read_bg_iv_checked)

        if (selectedPosition == holder.adapterPosition) {
            ivChecked.visibility = View.VISIBLE
            // The badge background is a rounded shape with a 15dp radius, in the current page
            // style's colorexp.
            ivChecked.background = DrawableUtils.getRoundDrawable(ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().colorexp), DensityUtils.dp2px(15f))
        } else {
            ivChecked.visibility = View.GONE
        }

        ImageLoader.with(mContext)
                .load(item)
                .centerCrop()
                .transform(ImageTransformOptions(mContext, DensityUtils.dp2px(20f)))
                .into(holder.getView<ImageView>(R.id.read_bg_view))
    }

}
