package com.daltedex.literaturemodule.utils.keyboard

/**
 * Told when the soft keyboard's height changes (0 when it closes).
 */
interface KeyboardHeightListener {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
