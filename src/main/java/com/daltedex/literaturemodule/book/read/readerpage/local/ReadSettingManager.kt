package com.daltedex.literaturemodule.book.read.readerpage.local

import android.graphics.Typeface
import com.dalmeria.readerlib.page.PageMode

/**
 * The reader screen's settings under the names it calls (getX/setX): every value is the one
 * [ReaderSettings] persists, so the screen, the setting panels and the catalog share one store.
 */
class ReadSettingManager private constructor(private val settings: ReaderSettings) {

    fun getPageStyle(): PageStyle = settings.pageStyle

    fun setPageStyle(style: PageStyle) {
        settings.pageStyle = style
    }

    fun getPageMode(): PageMode = settings.pageMode

    fun setPageMode(mode: PageMode) {
        settings.pageMode = mode
    }

    fun getPageText(): PageText = settings.pageText

    fun setPageText(text: PageText) {
        settings.pageText = text
    }

    fun isNightMode(): Boolean = settings.isNightMode

    fun setNightMode(night: Boolean) {
        settings.isNightMode = night
    }

    fun isEyeProtect(): Boolean = settings.isEyeProtect

    fun isBrightnessAuto(): Boolean = settings.isBrightnessAuto

    fun getBrightness(): Int = settings.brightness

    fun getLineSpacing(): Float = settings.lineInterval

    /** The chosen font's code; empty for the default font. */
    fun getFontCode(): String = settings.fontName

    fun setFontCode(code: String) {
        settings.fontName = code
    }

    /** The typeface of the chosen font. */
    fun getTypeface(): Typeface = settings.customTypeface

    /** The reader's screen-off timeout in ms; -1000 keeps the screen on. */
    fun getScreenTimeout(): Long = settings.lockTime

    fun setScreenTimeout(timeout: Long) {
        settings.lockTime = timeout
    }

    /** The system's screen-off timeout saved when the reader opened, restored when it leaves. */
    fun getSystemScreenTimeout(): Long = settings.sysLockTime

    fun setSystemScreenTimeout(timeout: Long) {
        settings.sysLockTime = timeout
    }

    companion object {
        @Volatile
        private var sInstance: ReadSettingManager? = null

        @JvmStatic
        fun getInstance(): ReadSettingManager =
                sInstance ?: synchronized(this) {
                    sInstance ?: ReadSettingManager(ReaderSettings.getInstance()).also { sInstance = it }
                }
    }
}
