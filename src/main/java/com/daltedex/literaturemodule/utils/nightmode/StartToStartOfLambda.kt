/*
 * Constrains a child's start to the start of the view whose id toLayoutId yields for value, and
 * clears startToEnd so that one start constraint remains.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class StartToStartOfLambda(val value: String) : Function1<ConstraintLayout.LayoutParams, Unit>{

    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.let {
            it.startToStart = value.toLayoutId()
            it.startToEnd = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
