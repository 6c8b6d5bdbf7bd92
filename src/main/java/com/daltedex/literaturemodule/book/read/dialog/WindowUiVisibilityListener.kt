/*
 * Reapplies the immersive-sticky and hidden-navigation flags to the window's decor view on every
 * system visibility change, whatever the new value is.
 */
package com.daltedex.literaturemodule.book.read.dialog

import android.view.View
import android.view.Window

internal class WindowUiVisibilityListener(
    private val window: Window
) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}
