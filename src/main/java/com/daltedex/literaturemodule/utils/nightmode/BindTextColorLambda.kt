/*
 * Sets the held TextView's text color from a color string parsed by Color.parseColor, which throws
 * on unparsable input.
 */
package com.daltedex.literaturemodule.utils.nightmode

import android.graphics.Color
import android.widget.TextView

class BindTextColorLambda(val textView: TextView) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        textView.setTextColor(Color.parseColor(p1))
    }
}
