/*
 * A shared item-click function that ignores both the view and the position.
 */
package com.daltedex.literaturemodule.utils.nightmode

import android.view.View

internal object OnItemClickLambda : Function2<View, Int, Unit> {
    override fun invoke(p1: View, p2: Int) {
        // no-op
    }

}
