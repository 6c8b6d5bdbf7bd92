package ads.reader.core.theme

import core.data.model.base.KeyedItem

/** Colours of an ad view drawn into a reader page, keyed by the page's background colour resource. */
open class AdTheme(backgroundColor: Int) : KeyedItem(backgroundColor) {
    /** The background colour resource of the page; null when none was given. */
    fun backgroundColor(): Int? = key.takeIf { it != 0 }
}
