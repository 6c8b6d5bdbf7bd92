/*
 * Re-applies the immersive-sticky and hide-navigation flags to the window's decor view whenever
 * the system bar visibility changes, ignoring the reported value, so the bars hide again.
 */
package com.daltedex.literaturemodule.book.serial

import android.view.View
import android.view.Window

internal class FullscreenUiListener(private val window: Window) :
    View.OnSystemUiVisibilityChangeListener {

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // 系统栏可见性变化时重新应用沉浸式标志
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}
