package com.daltedex.literaturemodule.commercial.core

import android.view.View
import com.daltedex.literaturemodule.book.read.theme.ThemeListener
import com.daltedex.literaturemodule.book.read.theme.ThemeManager

/**
 * The reader's commercial views (unlock view, ad views) kept by tag while the reader is open, so
 * a page can be redrawn without inflating them again.
 */
object CommercialViewCache {
    private val views = HashMap<String, View>()

    @JvmStatic
    fun putView(tag: String, view: View) {
        views[tag] = view
    }

    @JvmStatic
    fun getView(tag: String): View? = views[tag]

    @JvmStatic
    fun clear() = views.clear()

    /** The page style changed: cached views that follow the theme restyle, and so do attached theme listeners. */
    @JvmStatic
    fun onThemeChanged() {
        views.values.forEach { (it as? ThemeListener)?.onThemeChanged() }
        ThemeManager.getInstance().notifyThemeChanged()
    }
}
