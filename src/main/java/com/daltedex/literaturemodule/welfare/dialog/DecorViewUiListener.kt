/*
 * Whenever system UI visibility changes, sets the window's sticky immersive full-screen flags
 * again, so system bars that appear are hidden again.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.view.View
import android.view.Window

internal class DecorViewUiListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
