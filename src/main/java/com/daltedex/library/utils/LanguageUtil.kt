package com.daltedex.library.utils

import java.util.Locale

/** The language the app shows, as a language code ("en", "es", "zh"), for reports and requests. */
object LanguageUtil {
    @JvmStatic
    fun getLanguage(): String {
        val type = LanguageManager.currentLanguageType
        // Following the system: the device's own language.
        return if (type == null || type == LanguageType.FOLLOW_SYSTEM) Locale.getDefault().language else type.language
    }

    @JvmStatic
    fun currentLanguage(): String = getLanguage()
}
