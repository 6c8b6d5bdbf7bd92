/*
 * Constrains a child's bottom to the top of the view whose id toLayoutId yields for value, and
 * clears bottomToBottom so that one bottom constraint remains.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class BottomToTopOfLambda(val value: String) : Function1<ConstraintLayout.LayoutParams, Unit>{

    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.let {
            it.bottomToTop = value.toLayoutId()
            it.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
