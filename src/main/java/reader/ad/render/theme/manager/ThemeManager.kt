package reader.ad.render.theme.manager

import com.daltedex.library.utils.rxbus.RxEventBus
import core.data.model.base.KeyedItem

/**
 * Hands a new theme to the views in the reader's pages: the theme goes out on the event bus, where
 * each ad contract listens for its own theme class.
 */
class ThemeManager private constructor() {

    fun applyTheme(theme: KeyedItem) {
        RxEventBus.getInstance().post(theme)
    }

    companion object {
        private val INSTANCE = ThemeManager()

        @JvmStatic
        fun getInstance(): ThemeManager = INSTANCE
    }
}
