package com.daltedex.literaturemodule.welfare.festival.dialog

import android.view.View
import android.view.Window

/**
 * Re-applies the immersive system UI flags whenever the system UI visibility changes.
 */
class FullscreenListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
    /**
     * The visibility argument is ignored; the immersive flags are reapplied after every change.
     */
    override fun onSystemUiVisibilityChange(visibility: Int) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
