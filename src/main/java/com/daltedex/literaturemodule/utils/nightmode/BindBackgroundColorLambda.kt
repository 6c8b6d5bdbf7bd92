/*
 * Sets the held view's background to a color string parsed by Color.parseColor, which throws on
 * unparsable input.
 */
package com.daltedex.literaturemodule.utils.nightmode

import android.graphics.Color
import android.view.View

class BindBackgroundColorLambda(val view: View) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        view.setBackgroundColor(Color.parseColor(p1))
    }

}
