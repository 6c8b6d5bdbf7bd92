/*
 * Sets three reader settings on the shared ReaderSettings instance and then expects a second,
 * freshly constructed ReaderSettings to report the same values. ShadowMMKV stands in for the
 * native MMKV store under Robolectric, and the MMKV package is instrumented so the shadow can
 * apply.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ShadowMMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reader settings (font size, theme, night mode) chosen in one reader session are read back by the next. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMMKV::class], instrumentedPackages = ["com.tencent.mmkv"])
class ReaderSettingsTest {

    @Test
    fun fontSizeThemeAndNightModePersist() {
        val app = RuntimeEnvironment.getApplication()
        AppMaster.init(app)
        // A test-only preference file name keeps these values apart from those written by other
        // tests.
        PrefsManager.init(app, "reader_settings_test", 0)
        // the first-launch font-scale report has already run
        PrefsManager.getInstance().putBoolean("has_trigger_font_scale", true)

        val settings = ReaderSettings.instance
        settings.pageText = PageText.TEXT3
        settings.pageStyle = PageStyle.PINK
        settings.isNightMode = true

        // A new object rather than the shared instance, so the values below have to come from what
        // the first instance stored.
        val next = ReaderSettings()
        assertEquals(PageText.TEXT3, next.pageText)
        assertEquals(PageStyle.PINK, next.pageStyle)
        // lastPageStyle is expected to stay DEFAULT even though pageStyle was changed to PINK.
        assertEquals(PageStyle.DEFAULT, next.lastPageStyle)
        assertTrue(next.isNightMode)
    }
}
