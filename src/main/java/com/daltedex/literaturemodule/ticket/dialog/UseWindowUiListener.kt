/*
 * Keeps a window in sticky immersive mode by writing FULL_SCREEN_IMMERSIVE back on every system UI
 * visibility change.
 */
package com.daltedex.literaturemodule.ticket.dialog

import android.view.View
import android.view.Window

internal class UseWindowUiListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        window.decorView.systemUiVisibility = FULL_SCREEN_IMMERSIVE
    }
}
