package com.daltedex.library.utils

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chosen language is stored and applied to the contexts the screens wrap. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMMKV::class], instrumentedPackages = ["com.tencent.mmkv"])
class LanguagePrefsTest {

    @Test
    fun chosenLanguageIsStoredAndWrapsContexts() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        LanguageManager.setLanguage("lang3")

        assertEquals(LanguageType.SPANISH.type, PreferenceStore.getString("app_language_setting"))
        assertEquals("lang3", LanguageManager.getLanguageKey())
        assertEquals("es", LanguageManager.wrapContext(context).resources.configuration.locales[0].language)
    }
}
