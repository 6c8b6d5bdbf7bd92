/*
 * Open MixTextView subclass whose init sets the Manrope regular font from TypefaceCache;
 * subclasses inherit the font, and it replaces any typeface given in XML.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

/**
 * @description: Manrope字体
 */
open class ManropeRegularTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
    }
}
