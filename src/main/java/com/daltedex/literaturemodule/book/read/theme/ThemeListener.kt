package com.daltedex.literaturemodule.book.read.theme

/** A view that follows the reader's theme while it is attached (registered with ThemeManager). */
interface ThemeListener {
    fun onThemeChanged() {}
}
