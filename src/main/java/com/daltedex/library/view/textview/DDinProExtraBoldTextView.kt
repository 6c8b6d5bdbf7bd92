/*
 * MixTextView subclass whose init sets the DDinPro extra bold font from TypefaceCache, overriding
 * any XML typeface while keeping gradient and stroke support.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

class DDinProExtraBoldTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/DDinPro_ExtraBold.otf")
    }
}
