/*
 * Constrains a child's top to the top of the view whose id toLayoutId yields for value, and clears
 * topToBottom so that one top constraint remains.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class TopToTopOfLambda(val value: String) : Function1<ConstraintLayout.LayoutParams, Unit>{

    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.let {
            it.topToTop = value.toLayoutId()
            it.topToBottom = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
