/*
 * Sets the held TextView's text to the sequence it is invoked with.
 */
package com.daltedex.literaturemodule.utils.nightmode

import android.widget.TextView

class BindTextLambda(val textView: TextView) : Function1<CharSequence, Unit> {
    override fun invoke(p1: CharSequence) {
        textView.text = p1
    }
}
