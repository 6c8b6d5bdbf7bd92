/*
 * Keeps a view in sticky immersive fullscreen. Whenever the system reports a visibility change, it
 * ignores the reported value and reapplies the same five flags that BaseDialogFragment sets.
 */
package com.daltedex.literaturemodule.global.base

import android.view.View

internal class UiVisibilityListener(private val view: View) :
        View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        view.systemUiVisibility = SYSTEM_UI_FLAGS
    }

    companion object {
        private const val SYSTEM_UI_FLAGS = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
