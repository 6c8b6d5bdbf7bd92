package com.daltedex.literaturemodule.utils

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.tabs.TabLayout

/** Styles a TabLayout's selection line and title colours in one go. */
object TabIndicatorHelper {

    /**
     * Collects the settings, then [build] applies them: a line of the given colour (or drawable,
     * tinted with the colour when one is set), of a fixed width centred under the selected tab when a
     * width is given, and the normal and selected title colours. A disabled indicator draws no line.
     */
    class TabIndicatorBuilder(private val tabLayout: TabLayout) {
        @ColorInt private var indicatorColor: Int? = null
        private var indicatorHeight = -1
        private var indicatorWidth = -1
        @DrawableRes private var indicatorDrawable = 0
        @ColorInt private var normalTextColor: Int? = null
        @ColorInt private var selectedTextColor: Int? = null
        private var indicatorEnabled = true

        fun setIndicatorColor(@ColorInt color: Int) = apply { indicatorColor = color }
        fun setIndicatorHeight(px: Int) = apply { indicatorHeight = px }
        fun setIndicatorWidth(px: Int) = apply { indicatorWidth = px }
        fun setIndicatorDrawable(@DrawableRes res: Int) = apply { indicatorDrawable = res }
        fun setNormalTextColor(@ColorInt color: Int) = apply { normalTextColor = color }
        fun setSelectedTextColor(@ColorInt color: Int) = apply { selectedTextColor = color }
        fun setIndicatorEnabled(enabled: Boolean) = apply { indicatorEnabled = enabled }

        fun build(): TabLayout {
            val normal = normalTextColor
            val selected = selectedTextColor
            if (normal != null && selected != null) {
                tabLayout.setTabTextColors(normal, selected)
            }
            if (!indicatorEnabled) {
                tabLayout.setSelectedTabIndicatorHeight(0)
                return tabLayout
            }
            var line: Drawable? = if (indicatorDrawable != 0) {
                ContextCompat.getDrawable(tabLayout.context, indicatorDrawable)?.mutate()
            } else null
            val color = indicatorColor
            if (line == null && color != null) line = ColorDrawable(color)
            if (line != null && color != null) DrawableCompat.setTint(line, color)
            if (line != null) {
                if (indicatorWidth > 0) {
                    val layer = LayerDrawable(arrayOf(line))
                    layer.setLayerGravity(0, Gravity.CENTER)
                    layer.setLayerSize(0, indicatorWidth, if (indicatorHeight > 0) indicatorHeight else -1)
                    line = layer
                }
                tabLayout.setSelectedTabIndicator(line)
            }
            if (color != null) tabLayout.setSelectedTabIndicatorColor(color)
            if (indicatorHeight >= 0) tabLayout.setSelectedTabIndicatorHeight(indicatorHeight)
            return tabLayout
        }
    }
}
