package com.daltedex.literaturemodule.utils

import android.app.Activity
import android.content.Context
import android.provider.Settings
import com.daltedex.library.app.AppMaster

/**
 * Screen brightness of the reader. Values are on the reader's seek bar scale (0..100, the
 * SeekBar default max): the system's 0..255 setting is mapped onto it and back.
 */
object BrightnessUtils {
    private const val SYSTEM_MAX = 255f
    private const val SCALE_MAX = 100f

    /** The system brightness setting on the 0..100 scale (50 if it cannot be read). */
    @JvmStatic
    fun getSystemBrightness(context: Context): Int {
        val raw = try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Settings.SettingNotFoundException) {
            return (SCALE_MAX / 2).toInt()
        }
        return Math.round(raw / SYSTEM_MAX * SCALE_MAX)
    }

    /** Sets this activity's window brightness (0..100); the system setting stays unchanged. */
    @JvmStatic
    fun setBrightness(activity: Activity, brightness: Int) {
        val window = activity.window ?: return
        val lp = window.attributes
        // 0 would turn the screen dark on some devices: keep a small floor
        lp.screenBrightness = (brightness.coerceIn(1, SCALE_MAX.toInt()) / SCALE_MAX)
        window.attributes = lp
    }

    /** The system brightness setting as the system keeps it (0..255; 127 if it cannot be read). */
    @JvmStatic
    fun getBrightness(context: Context): Int = try {
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    } catch (e: Settings.SettingNotFoundException) {
        (SYSTEM_MAX / 2).toInt()
    }

    /** The system's screen-off timeout in ms (-1 if it cannot be read). */
    @JvmStatic
    fun getScreenOffTimeout(): Long = try {
        Settings.System.getInt(AppMaster.getInstance().mainAppContext.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT).toLong()
    } catch (e: Settings.SettingNotFoundException) {
        -1L
    }

    /**
     * Sets the system's screen-off timeout in ms. Only done while the app may write system settings;
     * otherwise (or for a value below 1) nothing changes.
     */
    @JvmStatic
    fun setScreenOffTimeout(timeoutMs: Int) {
        val context = AppMaster.getInstance().mainAppContext
        if (timeoutMs <= 0 || !Settings.System.canWrite(context)) return
        try {
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeoutMs)
        } catch (e: SecurityException) {
            // The permission was withdrawn meanwhile: the timeout stays as it was.
        }
    }
}
