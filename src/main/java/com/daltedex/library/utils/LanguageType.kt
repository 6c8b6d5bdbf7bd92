/*
 * Lists the selectable app languages with their locale language and country codes, and
 * FOLLOW_SYSTEM holds empty codes. The three matchers run from strict to loose: zh-HK fails
 * equalsLocale for TRADITIONAL_CHINESE yet passes matchTraditionalChinese, and matchLocale ignores
 * the country entirely.
 */
package com.daltedex.library.utils

import java.util.Locale

enum class LanguageType(val type: String, val language: String, val country: String, val usage: String?) {
    FOLLOW_SYSTEM("default", "", "", ""),
    ENGLISH("enUS", "en", "US", "EN"),
    SPANISH("esUS", "es", "US", "ES"),
    SIMPLE_CHINESE("zhCN", "zh", "CN", "CN"),
    TRADITIONAL_CHINESE("zhTW", "zh", "TW", "TC");

    fun equalsLocale(locale: Locale): Boolean {
        return locale.language == language && locale.country == country
    }

    fun matchLocale(locale: Locale): Boolean {
        return locale.language == language
    }

    fun matchTraditionalChinese(locale: Locale): Boolean {
        return locale.language == language
                && (locale.country == country
                || locale.country == "HK"
                || locale.country == "MO")
    }
}
