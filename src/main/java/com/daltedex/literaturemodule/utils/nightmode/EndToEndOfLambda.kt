/*
 * Constrains a child's end to the end of the view whose id toLayoutId yields for value, and clears
 * endToStart so that one end constraint remains.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class EndToEndOfLambda(val value: String) : Function1<ConstraintLayout.LayoutParams, Unit>{

    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.let {
            it.endToEnd = value.toLayoutId()
            it.endToStart = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
