/*
 * Glide target that draws a font preview image into the given ImageView, tinted to match the
 * reader's current theme.
 */
package com.daltedex.literaturemodule.book.read.readerpage.adapter

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.bean.Font
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.utils.DrawableUtils
import com.daltedex.literaturemodule.view.ProgressButton

class FontPreviewTarget(view: ImageView, adapter: FontSettingAdapter, private val ivFont: ImageView, private val tvSystemFont: TextView, private val tvFontSize: TextView, private val font: Font, private val btnFontLoad: ProgressButton) : DrawableImageViewTarget(view) {

    /**
     * super is not called, so the image reaches the view only through ivFont. A null resource
     * leaves the view unchanged.
     */
    override fun setResource(resource: Drawable?) {

        resource?.let {
            // Night mode wins over the page style. The WHITE style uses a fixed grey, and any
            // other style uses its color12.
            if (ReaderSettings.getInstance().isNightMode){
                ivFont.setImageDrawable(DrawableUtils.tint(resource, ResUtils.getColor(R.color.read_black_11)))
            }else if (ReaderSettings.getInstance().pageStyle == PageStyle.WHITE){
                ivFont.setImageDrawable(DrawableUtils.tint(resource, Color.parseColor("#676f76")))
            }else{
                ivFont.setImageDrawable(DrawableUtils.tint(resource, ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getPageColor().color12)))
            }

        }
    }
}
