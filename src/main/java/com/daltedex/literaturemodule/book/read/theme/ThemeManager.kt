package com.daltedex.literaturemodule.book.read.theme

import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the attached ThemeListeners and tells them when the reader's theme changes. */
class ThemeManager private constructor() {
    private val listeners = CopyOnWriteArrayList<ThemeListener>()

    fun addListener(listener: ThemeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: ThemeListener) {
        listeners.remove(listener)
    }

    fun notifyThemeChanged() {
        listeners.forEach { it.onThemeChanged() }
    }

    companion object {
        private val INSTANCE = ThemeManager()

        @JvmStatic
        fun getInstance(): ThemeManager = INSTANCE
    }
}
