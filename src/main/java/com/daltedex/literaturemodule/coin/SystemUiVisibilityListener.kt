/*
 * Reapplies immersive-sticky mode with hidden navigation on the given window whenever its decor
 * view reports a system UI visibility change, so bars the system shows are hidden again.
 */
package com.daltedex.literaturemodule.coin

import android.view.View
import android.view.Window

/**
 * @Description:     隐藏系统导航条监听
 */
internal class SystemUiVisibilityListener constructor(val window: Window) : View.OnSystemUiVisibilityChangeListener {

    override fun onSystemUiVisibilityChange(visibility: Int) {
        window?.run {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }
}
