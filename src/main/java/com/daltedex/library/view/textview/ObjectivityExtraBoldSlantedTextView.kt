/*
 * Sets a text view's typeface from cached asset fonts, choosing the slanted ExtraBold face when
 * LanguageManager reports English or Spanish and the upright ExtraBold face otherwise.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.TypefaceCache

class ObjectivityExtraBoldSlantedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {

    init {
        // Chosen once at construction, so views already created keep their face after a language
        // change.
        typeface = if (LanguageManager.isEnglishOrSpanish()) {
            TypefaceCache.getTypeface("fonts/Objectivity_ExtraBoldSlanted.otf")
        } else {
            TypefaceCache.getTypeface("fonts/Objectivity_ExtraBold.otf")
        }
    }
}
