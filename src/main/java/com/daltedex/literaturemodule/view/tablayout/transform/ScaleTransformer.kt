/*
 * Scales the tab title that matches each ViewPager page as it slides. Text tabs get a pixel text
 * size and icon tabs get a width, both interpolated between maxScale and minScale by the page
 * offset. The adapter maps the page view to a tab index, and the tab layout supplies that tab's
 * title view. Any extra transformers in the list then run with the same page and offset.
 */
package com.daltedex.literaturemodule.view.tablayout.transform

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.view.tablayout.SlidingScaleTabLayout
import com.daltedex.literaturemodule.view.tablayout.fragment.ViewFinder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * @description 滑动缩放的 page transformer
 */
class ScaleTransformer(
    private val slidingScaleTabLayout: SlidingScaleTabLayout,
    private val pagerAdapter: PagerAdapter,
    private val maxScale: Float,
    private val minScale: Float,
    private val hasIcon: Boolean
) : ViewPager.PageTransformer {

    /**
     * The smaller value is divided by the larger, so the ratio is at most 1; sizes 20 and 14 give
     * 0.7, the fraction of maxWidth used for icons.
     */
    private val scaleRatio = min(minScale, maxScale) / max(maxScale, minScale)
    var transformers: List<TabPageTransformer>? = null

    override fun transformPage(view: View, position: Float) {
        val tabIndex = pagerAdapter.getItemPosition(view)
        val titleView = slidingScaleTabLayout.getTitleView(tabIndex)
        if (titleView != null ) {
            titleView.let {
                if (hasIcon) {
                    val iconView = ViewFinder.findView(titleView, R.id.tv_tav_title_dmg, 3) as ImageView
                    // Icon scaling is posted to the view's message queue instead of running inside
                    // the transform callback.
                    iconView.post {
                        applyIconScale(iconView, position)
                    }
                } else {
                    applyTextScale(it, position)
                }
            }

            if (transformers != null && transformers?.isNotEmpty()!!) {
                transformers!!.forEach {
                    it.transformPage(view, position)
                }
            }
        }
    }

    private fun applyTextScale(textView: TextView, position: Float) {
        if (maxScale == minScale) return
        textView.post {
            when {
                // Offset 0 always gives maxScale and ±1 gives minScale; with max 20, min 14 and
                // offset 0.5, the size is 20 - 3 = 17 px.
                position >= -1 && position <= 1 -> {
                    if (maxScale > minScale) {
                        textView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            maxScale - abs((maxScale - minScale) * position)
                        )
                    } else {
                        textView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            maxScale + abs((minScale - maxScale) * position)
                        )
                    }
                }
                else -> {
                    // Pages more than one page away are set to minScale.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, minScale)
                }
            }
        }
    }

    private fun applyIconScale(view: ImageView, position: Float) {
        if (maxScale == minScale) return
        val params = view.layoutParams
        when {
            position >= -1 && position <= 1 -> {
                // [scaleRatio, 1]
                val scale = if (maxScale > minScale) 1 - abs((1 - scaleRatio) * position)
                else scaleRatio + abs((1 - scaleRatio) * position)
                // With ratio 0.7, maxScale above minScale and offset 0.5, scale is 1 - 0.15 =
                // 0.85, so a 100 px maxWidth becomes 85 px.
                params.width = (view.maxWidth * scale).toInt()
                view.layoutParams = params
            }
            else -> {
                // scaleRatio or 1
                val minWidth = if (maxScale > minScale) (view.maxWidth * scaleRatio).toInt() else view.maxWidth
                // Layout params are only reassigned when the width changes, so pages that stay
                // off-screen do not request a layout on every scroll frame.
                if (minWidth != params.width) {
                    params.width = minWidth
                    view.layoutParams = params
                }
            }
        }
    }
}
