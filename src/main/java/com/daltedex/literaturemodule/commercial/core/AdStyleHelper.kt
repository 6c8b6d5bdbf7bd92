/*
 * Builds theme objects for the two reader ad views, keyed by the strings "VIRTUAL_SERIAL" and
 * "Unlock", from the page style currently set in ReaderSettings, and hands them to ThemeManager.
 * createAdView maps a page style to a background, an icon resource and a text colour. releaseAd,
 * get and releaseAll all go through it, so every theme reflects the style at the moment of the
 * call.
 */
package com.daltedex.literaturemodule.commercial.core

import android.graphics.Color
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.book.serial.SerialRange
import reader.ad.render.theme.AdTheme
import reader.ad.render.theme.UnlockTheme
import reader.ad.render.theme.manager.ThemeManager

class AdStyleHelper {
    companion object AdStyleFactory {
        /**
         * Returns null for any other type. The result is cast unchecked to T, so the caller's T
         * must match the built object; because of erasure, a mismatch only fails where the caller
         * uses the value.
         */
        fun <T> createAdView(type: String): T? {
            val pageStyle = ReaderSettings.getInstance().pageStyle
            when (type) {
                "VIRTUAL_SERIAL" -> {
                    val serialRange = SerialRange(pageStyle.bgColor)
                    // start carries a drawable resource id and end a parsed colour int; the night
                    // style gets its own icon.
                    serialRange.start = if (pageStyle == PageStyle.NIGHT) R.drawable.ic_virtual_serial_night else R.drawable.ic_virtual_serial
                    when (pageStyle) {
                        PageStyle.GREEN -> serialRange.end = Color.parseColor("#202521")
                        PageStyle.BLUE -> serialRange.end = Color.parseColor("#284061")
                        PageStyle.PINK -> serialRange.end = Color.parseColor("#73323E")
                        PageStyle.WHITE -> serialRange.end = Color.parseColor("#303132")
                        PageStyle.NIGHT -> serialRange.end = Color.parseColor("#FFFFFF")
                        else -> serialRange.end = Color.parseColor("#5B3C24")
                    }
                    return serialRange as T
                }
                "Unlock" -> {
                    val chapterUnlock = UnlockTheme(pageStyle.bgColor)
                    var textColor = 0
                    // Uses the same style-to-colour table as the VIRTUAL_SERIAL branch. The else
                    // arm covers every other style, so the 0 above is always replaced.
                    when (pageStyle) {
                        PageStyle.GREEN -> textColor = Color.parseColor("#202521")
                        PageStyle.BLUE -> textColor = Color.parseColor("#284061")
                        PageStyle.PINK -> textColor = Color.parseColor("#73323E")
                        PageStyle.WHITE -> textColor = Color.parseColor("#303132")
                        PageStyle.NIGHT -> textColor = Color.parseColor("#FFFFFF")
                        else -> textColor = Color.parseColor("#5B3C24")
                    }
                    chapterUnlock.textColor = textColor
                    return chapterUnlock as T
                }
                else -> return null
            }
        }

        fun releaseAd(type: String) {
            // Unknown types yield null, and nothing is applied.
            val contract: AdTheme? = when (type) {
                "VIRTUAL_SERIAL" -> createAdView("VIRTUAL_SERIAL")
                "Unlock" -> createAdView("Unlock")
                else -> null
            }
            if (null != contract) {
                ThemeManager.getInstance().applyTheme(contract)
            }
        }

        /** The theme of the view drawn for [type] ("Unlock", "VIRTUAL_SERIAL") in the current page style. */
        fun get(type: String): ads.reader.core.theme.AdTheme? = createAdView(type)

        /**
         * Applies Unlock first, then VIRTUAL_SERIAL, each rebuilt from the current style.
         */
        fun releaseAll() {
            releaseAd("Unlock")
            releaseAd("VIRTUAL_SERIAL")
        }
    }
}
