/*
 * MixTextView subclass whose init sets the DDinPro semi bold font from TypefaceCache; this runs
 * after the parent reads XML attributes, so it replaces any typeface given there.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

/**
 * @description:DDinProSemiBold
 */
class DDinProSemiBoldTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/DDinPro_SemiBold.otf")
    }
}
