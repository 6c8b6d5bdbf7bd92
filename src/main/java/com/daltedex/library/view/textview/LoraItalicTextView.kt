/*
 * MixTextView subclass whose init sets the Lora italic font from TypefaceCache, after XML
 * attributes are read, so it replaces any typeface given there.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

/**
 * @see [MixTextView]
 */
class LoraItalicTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/Lora_Italic.ttf")
    }
}
