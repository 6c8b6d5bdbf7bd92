/*
 * Reapplies the hide-navigation and immersive-sticky flags to the window's decor view on every
 * system UI visibility change, ignoring the new value, so bars the system reveals get hidden
 * again.
 */
package com.daltedex.literaturemodule.coin

import android.view.View
import android.view.Window

internal class FullscreenFlagsListener(private val window: Window) :
    View.OnSystemUiVisibilityChangeListener {

    companion object {
        private const val FLAGS_SYSTEM_UI = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        window.decorView.systemUiVisibility = FLAGS_SYSTEM_UI
    }
}
