/*
 * Constrains a child's start to the end of the view whose id toLayoutId yields for value, and
 * clears startToStart so that one start constraint remains.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class StartToEndOfLambda(val value: String) : Function1<ConstraintLayout.LayoutParams, Unit>{

    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.let {
            it.startToEnd = value.toLayoutId()
            it.startToStart = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
