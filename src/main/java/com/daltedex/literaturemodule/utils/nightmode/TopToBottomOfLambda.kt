/*
 * Constrains a child's top to the bottom of the view whose id toLayoutId yields for value, and
 * clears topToTop so that one top constraint remains.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class TopToBottomOfLambda(val value: String) : Function1<ConstraintLayout.LayoutParams, Unit>{

    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.let {
            it.topToBottom = value.toLayoutId()
            it.topToTop = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
