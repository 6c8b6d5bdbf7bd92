/*
 * MixTextView subclass whose init sets the DDinPro medium font from TypefaceCache, after the
 * parent constructor has read XML, so it overrides any typeface there.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

/**
 * @description: DDinProMedium
 */
class DDinProMediumTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/DDinPro_Medium.otf")
    }
}
