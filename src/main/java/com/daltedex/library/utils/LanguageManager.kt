/*
 * Keeps the app's chosen display language in memory, stores it under a preference key, and applies
 * it to contexts. The stored type string is read once, when the object is first used. wrapContext
 * turns FOLLOW_SYSTEM into a concrete language and returns either the given context or one
 * configured with that language's locale. setLanguage and getLanguageKey convert between this
 * state and the "lang" keys. Because init reads PreferenceStore, the storage behind it must be
 * ready before this object is first touched.
 */
package com.daltedex.library.utils

import android.content.Context
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object LanguageManager {

    /**
     * Null only until init runs, because fromTypeString always returns a value; that is why the !!
     * reads below do not throw.
     */
    private var currentLanguage: LanguageType? = null

    /** Callers written against a singleton accessor reach the object through this. */
    val instance: LanguageManager
        get() = this

    init {
        currentLanguage = fromTypeString(PreferenceStore.getString("app_language_setting", LanguageType.FOLLOW_SYSTEM.type))
    }

    @JvmStatic
    fun wrapContext(context: Context): Context {
        val systemLocal = getLocale(context)
        // When following the system, resolve the system locale to one of the supported languages
        if (currentLanguage == LanguageType.FOLLOW_SYSTEM) {
            // The resolved language replaces FOLLOW_SYSTEM in memory only, so later calls skip
            // this branch and keep the first result, while the stored preference still says follow
            // system. Traditional Chinese is tested before simplified Chinese, so a locale that
            // matches both resolves to traditional. An unmatched locale, for example French,
            // becomes English.
            currentLanguage = when {
                LanguageType.TRADITIONAL_CHINESE.matchTraditionalChinese(systemLocal) -> {
                    LanguageType.TRADITIONAL_CHINESE
                }
                LanguageType.SIMPLE_CHINESE.matchLocale(systemLocal) -> {
                    LanguageType.SIMPLE_CHINESE
                }
                LanguageType.SPANISH.matchLocale(systemLocal) -> {
                    LanguageType.SPANISH
                }
                else -> {
                    LanguageType.ENGLISH
                }
            }
        }

        // If the chosen language already matches the context's locale, the same context is
        // returned and no configuration context is built.
        return if (currentLanguage!!.equalsLocale(systemLocal)) {
            context
        } else {
            createLocalizedContext(context, currentLanguage!!)
        }
    }

    val currentLanguageType: LanguageType?
        @JvmStatic
        get() = currentLanguage

    val languageUsage: String?
        @JvmStatic
        get() = currentLanguage!!.usage

    @Suppress("DEPRECATION")
    private fun getLocale(context: Context): Locale {
        val resources = context.resources
        val configuration = resources.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            configuration.locales.get(0)
        else
            configuration.locale
    }

    @JvmStatic
    fun isEnglish(): Boolean {
        return currentLanguage == LanguageType.ENGLISH
    }

    @JvmStatic
    fun isSpanish(): Boolean {
        return currentLanguage == LanguageType.SPANISH
    }

    fun isEnglishOrSpanish() = isEnglish() || isSpanish()

    /**
     * A missing or unknown string maps to FOLLOW_SYSTEM, and so does the FOLLOW_SYSTEM default
     * that init passes.
     */
    private fun fromTypeString(typeString: String?): LanguageType {
        return when (typeString) {
            LanguageType.TRADITIONAL_CHINESE.type -> {
                LanguageType.TRADITIONAL_CHINESE
            }
            LanguageType.SIMPLE_CHINESE.type -> {
                LanguageType.SIMPLE_CHINESE
            }
            LanguageType.SPANISH.type -> {
                LanguageType.SPANISH
            }
            LanguageType.ENGLISH.type -> {
                LanguageType.ENGLISH
            }
            else -> {
                LanguageType.FOLLOW_SYSTEM
            }
        }
    }

    private fun createLocalizedContext(context: Context, desiredLanguage: LanguageType): Context {
        val locale = Locale(desiredLanguage.language, desiredLanguage.country)
        // Keep the application context's resources in the same locale
        if (context.applicationContext != null) {
            overrideLocale(context.applicationContext, locale)
        }
        return overrideLocale(context, locale)
    }

    @Suppress("DEPRECATION")
    private fun overrideLocale(context: Context, locale: Locale): Context {
        val resources = context.resources
        val config = resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(LocaleList(locale))
        } else {
            config.setLocale(locale)
        }
        // updateConfiguration changes the shared Resources in place, so later lookups through them
        // also use the new locale; the returned context is a separate one built from the same
        // config.
        resources.updateConfiguration(config, null)
        return context.createConfigurationContext(config)
    }

    fun setLanguage(languageKey: String) {
        // Any key other than lang0, lang1 and lang3, including lang2, selects English; only
        // contexts wrapped after this call pick up the change.
        val desiredLanguage = when (languageKey) {
            "lang0" -> {
                LanguageType.TRADITIONAL_CHINESE
            }
            "lang1" -> {
                LanguageType.SIMPLE_CHINESE
            }
            "lang3" -> {
                LanguageType.SPANISH
            }
            else -> {
                LanguageType.ENGLISH
            }
        }
        currentLanguage = desiredLanguage
        PreferenceStore.putString("app_language_setting", desiredLanguage.type)
    }

    fun getLanguageKey(): String {
        // lang2 covers both English and FOLLOW_SYSTEM, so passing this key back to setLanguage
        // stores an explicit English setting.
        return when (currentLanguage) {
            LanguageType.SIMPLE_CHINESE -> {
                "lang1"
            }
            LanguageType.TRADITIONAL_CHINESE -> {
                "lang0"
            }
            LanguageType.SPANISH -> {
                "lang3"
            }
            else -> {
                "lang2"
            }
        }
    }
}
