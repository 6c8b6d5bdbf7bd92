/*
 * Shows one drawable tab image, centered in a horizontal LinearLayout, with its selected flag and
 * scale set by the four d_2 overrides. The two-argument overrides set fixed end states: a clears
 * selection at scale 1, and b selects at 1.25 by 1.268. The four-argument overrides change only
 * scale from percent, so the drawable selector swaps image only when a two-argument override runs.
 */
package com.daltedex.literaturemodule.book.store.v3.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

import com.daltedex.library.utils.DensityUtils
import com.daltedex.literaturemodule.R

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d_2

/**
 * @Description:     书城tabView
 */
class StoreTabV3ImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), d_2 {

    var minScale = 0.75f
    private val imageView: ImageView

    init {
        gravity = Gravity.CENTER
        imageView = ImageView(context)
        // The image is a fixed 38 by 16 dp with 7.5 dp side margins, converted to pixels once at
        // construction.
        var layoutParams = MarginLayoutParams(DensityUtils.dpToPx(38f), DensityUtils.dpToPx(16f))
        var margin = DensityUtils.dpToPx(7.5f)
        layoutParams.setMargins(margin, 0, margin, 0)
        imageView.setImageResource(R.drawable.selector_store_child_bidu_tab)
        addView(imageView, layoutParams)

    }


    override fun a(index: Int, totalCount: Int) {
        imageView.setSelected(false)
        imageView.setScaleX(1.0f)
        imageView.setScaleY(1.0f)
    }

    override fun b(index: Int, totalCount: Int) {
        imageView.setSelected(true)
        imageView.setScaleX(1.25f)
        imageView.setScaleY(1.268f)

    }

    override fun a(index: Int, totalCount: Int, percent: Float, leftToRight: Boolean) {
        // Percent 0 gives 1 by 1, and percent 1 gives 1.25 by 1.268.
        imageView.setScaleX(1 + 0.25f * percent)
        imageView.setScaleY(1 + 0.268f * percent)
    }

    override fun b(index: Int, totalCount: Int, percent: Float, leftToRight: Boolean) {
        // Percent 0 gives 1.22 by 1.238, and percent 1 gives 0.97 by 0.97.
        imageView.setScaleX(1.22f - 0.25f * percent)
        imageView.setScaleY(1.238f - 0.268f * percent)
    }
}
