/*
 * MixTextView subclass whose init sets the DDinPro bold font from TypefaceCache after attributes
 * are read, so XML typeface settings are replaced.
 */
package com.daltedex.library.view.textview

import android.content.Context
import android.util.AttributeSet

import com.daltedex.library.utils.TypefaceCache

class DDinProBoldTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : MixTextView(context, attrs, defStyleAttr) {
    init {
        this.typeface = TypefaceCache.getTypeface("fonts/DDinPro_Bold.otf")
    }
}
