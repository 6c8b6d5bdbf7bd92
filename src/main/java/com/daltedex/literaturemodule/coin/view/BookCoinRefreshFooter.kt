/*
 * A pull-to-refresh footer built on the library's classic footer. It overrides the color setter so
 * the requested color is thrown away and a transparent style is applied instead.
 */
package com.daltedex.literaturemodule.coin.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.annotation.ColorInt
import com.scwang.smartrefresh.layout.footer.ClassicsFooter

class BookCoinRefreshFooter : ClassicsFooter {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The color argument is passed on but never used.
     */
    override fun c(color: Int): ClassicsFooter {
        return applyTransparentStyle(color)
    }

    // Always keeps a transparent background, whatever color is requested
    private fun applyTransparentStyle(@ColorInt color: Int): ClassicsFooter {
        l = Color.TRANSPARENT
        setBackgroundColor(Color.TRANSPARENT)
        g?.a(this, l)
        return this
    }
}
