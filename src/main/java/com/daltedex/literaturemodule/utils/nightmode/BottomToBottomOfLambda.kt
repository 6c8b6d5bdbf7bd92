/*
 * Constrains a child's bottom to the bottom of the view whose id toLayoutId yields for value, and
 * clears bottomToTop so that one bottom constraint remains.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class BottomToBottomOfLambda(val value: String) : Function1<ConstraintLayout.LayoutParams, Unit>{

    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.let {
            it.bottomToBottom = value.toLayoutId()
            it.bottomToTop = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
