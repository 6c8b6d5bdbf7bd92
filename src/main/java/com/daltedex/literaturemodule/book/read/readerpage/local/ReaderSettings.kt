/*
 * Stores the reader's preferences, such as brightness, page style, page mode, text size, font,
 * spacing, eye protection and night mode, in PrefsManager. Every property reads or writes the
 * preference on each access and keeps no copy in memory. Changing the page style also saves the
 * previous style. The default text size comes from the system font scale, which is captured and
 * reported to analytics on the first read of pageText. ReaderConfig, ReaderTheme and ToastManager
 * read these values through the shared instance.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local

import android.graphics.Typeface
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.TypefaceCache
import com.dalmeria.readerlib.page.PageMode

class ReaderSettings {

    var brightness: Int
        get() = PrefsManager.getInstance().getInt("custom_read_brightness", 40)
        set(brightness) {
            PrefsManager.getInstance().putInt("custom_read_brightness", brightness)
        }

    var pageStyle: PageStyle
        get() {
            val style = PrefsManager.getInstance().getInt("custom_read_bg", PageStyle.DEFAULT.ordinal)
            // A stored ordinal at or past the number of styles falls back to DEFAULT.
            return if (style >= PageStyle.values().size) {
                PageStyle.DEFAULT
            } else
                PageStyle.values()[style]
        }
        set(style) {
            // The getter still returns the old style here, so the previous style is saved only
            // when it really changes; setting the same style again keeps the earlier "last" value.
            if (pageStyle!= style) {
                PrefsManager.getInstance().putInt("custom_read_mode_last", pageStyle.ordinal)
            }
            PrefsManager.getInstance().putInt("custom_read_bg", style.ordinal)
        }

    /**
     * 获取上个阅读模式
     */
    val lastPageStyle: PageStyle
        get() {
            val style =
                PrefsManager.getInstance().getInt("custom_read_mode_last", PageStyle.DEFAULT.ordinal)
            // Returns DEFAULT when no style change has been recorded yet.
            return PageStyle.values()[style]
        }

    //屏幕常亮的持续时间
    var lockTime: Long
        get() = PrefsManager.getInstance().getLong("custom_read_lock_time", -1000L)
        set(lockTime) {
            PrefsManager.getInstance().putLong("custom_read_lock_time", lockTime)
        }


    //系统 息不息屏
    var sysLockTime: Long
        get() = PrefsManager.getInstance().getLong("custom_read_sys_lock_time", -1L)
        set(sysLockTime) {
            PrefsManager.getInstance().putLong("custom_read_sys_lock_time", sysLockTime)
        }

    //翻页方式
    var pageMode: PageMode
        get() {
            val mode =
                PrefsManager.getInstance().getInt("custom_read_mode", PageMode.SIMULATION.ordinal)
            // Returns SIMULATION until a mode has been saved.
            return PageMode.values()[mode]
        }
        set(pageMode) {
            PrefsManager.getInstance().putInt("custom_read_mode", pageMode.ordinal)
        }

    //文字大小
    var pageText: PageText
        get() {
            // The system font scale is captured on the first read only and a flag is set, so later
            // reads use the saved scale even if the system setting changes.
            if (!PrefsManager.getInstance().getBoolean("has_trigger_font_scale", false)) {
                trackFirstLaunchFontScale()
                PrefsManager.getInstance().putBoolean("has_trigger_font_scale", true)
            }
            val scale = PrefsManager.getInstance().getFloat("first_launch_font_scale", 1f)
            // The scale-based index is only the fallback: for example, scale 1.2 gives TEXT10
            // until the user saves a size, and after that the saved ordinal wins.
            val defaultIndex = textSizeIndexForScale(scale)
            val textSize = PrefsManager.getInstance().getInt("custom_read_text_size", defaultIndex)

            return PageText.values()[textSize]
        }
        set(pageText) {
            PrefsManager.getInstance().putInt("custom_read_text_size", pageText.ordinal)
        }

    //自定义字体
    val customTypeface: Typeface
        get() = FontCache.getInstance().getTypeface(fontName)

    //加粗字体
    val boldTypeface: Typeface
        get() = TypefaceCache.getTypeface("fonts/Libre_Bold.ttf")

    //非加粗字体
    val regularTypeface: Typeface
        get() = TypefaceCache.getTypeface("fonts/Libre_Regular.ttf")

    var fontName: String
        get() = PrefsManager.getInstance().getString("custom_read_font", "")
        set(fontName) {
            PrefsManager.getInstance().putString("custom_read_font", fontName)
        }

    //自动亮度
    var isBrightnessAuto: Boolean
        get() = PrefsManager.getInstance().getBoolean("custom_read_is_brightness_auto", true)
        set(autoBrightness) {
            PrefsManager.getInstance().putBoolean("custom_read_is_brightness_auto", autoBrightness)
        }

    //行间距
    var lineInterval: Float
        get() = PrefsManager.getInstance().getFloat("custom_read_interval", 1.0f)
        set(interval) {
            PrefsManager.getInstance().putFloat("custom_read_interval", interval)
        }

    //护眼模式
    var isEyeProtect: Boolean
        get() = PrefsManager.getInstance().getBoolean("custom_read_is_eye_protect", false)
        set(isEyeProtect) {
            PrefsManager.getInstance().putBoolean("custom_read_is_eye_protect", isEyeProtect)
        }

    //阅读器内的夜间模式开关
    var isNightMode: Boolean
        get() {
            val isNightMode =
                PrefsManager.getInstance().getBoolean("custom_night_mode", false)
            return isNightMode
        }
        set(isNightMode) {
            PrefsManager.getInstance().putBoolean("custom_night_mode", isNightMode)
        }

    /**
     * 根据系统字体缩放比例确定默认字体大小
     */
    private fun textSizeIndexForScale(scale: Float): Int {

        // A scale of 1.0 or less gives TEXT7, above 1.0 and below 1.15 gives TEXT8, exactly 1.15
        // gives TEXT9, above 1.15 up to 1.3 gives TEXT10, above 1.3 up to 1.45 gives TEXT11, and
        // above 1.45 gives TEXT12. Only NaN fails every test and reaches else.
        return when {
            scale <= 1f -> {
                PageText.TEXT7.ordinal
            }
            1f < scale && scale < 1.15f -> {
                PageText.TEXT8.ordinal
            }
            scale == 1.15f -> {
                PageText.TEXT9.ordinal
            }
            1.15f < scale && scale <= 1.3f -> {
                PageText.TEXT10.ordinal
            }
            1.3f < scale && scale <= 1.45f -> {
                PageText.TEXT11.ordinal
            }
            scale > 1.45f -> {
                PageText.TEXT12.ordinal
            }
            else -> {
                PageText.TEXT7.ordinal
            }
        }
    }

    /**
     * 第一次启动打点，记录系统默认的字体缩放比例
     */

    private fun trackFirstLaunchFontScale() {
        // A missing resources or configuration object gives scale 1, which maps to TEXT7.
        val scale =
            AppMaster.getInstance().context.resources?.configuration?.fontScale ?: 1f
        PrefsManager.getInstance().putFloat("first_launch_font_scale", scale)
        val index = textSizeIndexForScale(scale)
        // Sends both the derived size index and the raw scale, so the event shows the default size
        // chosen for this device.
        EventReporter.reportPath(
            "path_read_new_font_config",
            mapOf(
                "key_font_size" to index, "key_font_scale" to scale
            )
        )
    }

    companion object {
        private var sInstance: ReaderSettings? = null

        /** The shared instance as a property, for callers that read ReaderSettings.instance. */
        @get:JvmName("instance")
        val instance: ReaderSettings
            get() = getInstance()

        /**
         * The instance property and getInstance both come through here, so they return the same
         * object.
         */
        private fun ensureInstance(): ReaderSettings? {

            if (sInstance == null) {
                sInstance =
                    ReaderSettings()
            }

            return sInstance
        }

        fun getInstance(): ReaderSettings {
            return ensureInstance()!!
        }
    }

}
