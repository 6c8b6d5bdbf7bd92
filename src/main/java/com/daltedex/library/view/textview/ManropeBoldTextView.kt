/*
 * MixTextView subclass whose init sets the Manrope bold font from TypefaceCache, replacing any XML
 * typeface and keeping gradient and stroke drawing.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

class ManropeBoldTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")
    }
}
