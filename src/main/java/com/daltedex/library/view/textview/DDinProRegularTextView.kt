/*
 * MixTextView subclass whose init sets the DDinPro regular font from TypefaceCache; this runs
 * after the parent reads XML attributes, so any typeface set there is replaced.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

/**
 * @description: DDinProRegular
 */
class DDinProRegularTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/DDinPro_Regular.otf")
    }
}
