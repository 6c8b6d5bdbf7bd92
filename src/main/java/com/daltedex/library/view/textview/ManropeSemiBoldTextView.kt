/*
 * MixTextView subclass whose init sets the Manrope semi bold font from TypefaceCache; this runs
 * after XML attributes are read, so it replaces any typeface set there.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

/**
 * @description: ManropeSemiBold
 */
class ManropeSemiBoldTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/Manrope_SemiBold.ttf")
    }
}
