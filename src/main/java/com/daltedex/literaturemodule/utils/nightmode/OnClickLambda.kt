/*
 * A shared click function that does nothing with the view it receives.
 */
package com.daltedex.literaturemodule.utils.nightmode

import android.view.View

internal object OnClickLambda : Function1<View, Unit> {
    override fun invoke(p1: View) {
        // no-op
    }
}
