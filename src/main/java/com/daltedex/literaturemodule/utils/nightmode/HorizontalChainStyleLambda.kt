/*
 * Sets the horizontal chain style on the given ConstraintLayout params to the stored value when
 * invoked.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class HorizontalChainStyleLambda(val value: Int) : Function1<ConstraintLayout.LayoutParams, Unit>{
    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.horizontalChainStyle = value
    }
}
