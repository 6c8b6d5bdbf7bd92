/*
 * Constrains a child's end to the start of the view whose id toLayoutId yields for value, and
 * clears endToEnd so that one end constraint remains.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class EndToStartOfLambda(val value: String) : Function1<ConstraintLayout.LayoutParams, Unit>{

    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.let {
            it.endToStart = value.toLayoutId()
            it.endToEnd = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
