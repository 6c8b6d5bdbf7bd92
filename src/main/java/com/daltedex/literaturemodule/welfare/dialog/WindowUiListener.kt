/*
 * Sets the hide-navigation immersive flags again on each system UI visibility change of the window
 * it holds.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.view.View
import android.view.Window

/**
 * 监听系统UI的变化
 */
internal class WindowUiListener internal constructor(private val window: Window) :
    View.OnSystemUiVisibilityChangeListener {

    /**
     * Ignores the visibility argument and always sets the same three flags that the reward dialog
     * set first.
     */
    override fun onSystemUiVisibilityChange(visibility: Int) {
        val decorView = this.window.decorView

        /* 隐藏虚拟按键 */
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    }
}
