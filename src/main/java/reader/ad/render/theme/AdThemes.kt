package reader.ad.render.theme

import core.data.model.base.KeyedItem

/**
 * Themes of the views the reader draws into its pages. Every such theme is keyed by the page's
 * background colour resource (the chapter-unlock theme, the serial range, ...).
 */
typealias AdTheme = KeyedItem

/** Theme of the chapter-unlock block: its text colour is the highlight colour. */
class UnlockTheme(backgroundColor: Int) : ads.reader.core.theme.AdColorTheme(backgroundColor) {
    var textColor: Int
        get() = highlightColor ?: 0
        set(value) {
            highlightColor = value
        }
}
