/*
 * Sets the vertical bias on the given ConstraintLayout params to the stored value when invoked.
 */
package com.daltedex.literaturemodule.utils.nightmode

import androidx.constraintlayout.widget.ConstraintLayout

class VerticalBiasLambda(val value: Float) : Function1<ConstraintLayout.LayoutParams, Unit>{
    override fun invoke(p1: ConstraintLayout.LayoutParams) {
        p1.verticalBias = value
    }
}
