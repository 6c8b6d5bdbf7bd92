/*
 * MixTextView subclass whose init sets the DDin condensed bold font from TypefaceCache, replacing
 * any typeface given in XML, while keeping gradient and stroke drawing.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

class DDinCondensedBoldTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/DDinCondensed_Bold.ttf")
    }
}
