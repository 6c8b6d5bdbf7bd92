package com.daltedex.library.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * Status bar colour, translucency and icon shade for the screens.
 * alpha (0..255, null = 0) darkens the colour as a translucent black overlay would.
 */
object StatusBarUtil {

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    @JvmOverloads
    fun setStatusBarColor(activity: Activity, color: Int, alpha: Int? = null) {
        val window = activity.window ?: return
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = mixAlpha(color, alpha ?: 0)
    }

    @JvmStatic
    @JvmOverloads
    fun setColor(activity: Activity, color: Int, alpha: Int? = null) = setStatusBarColor(activity, color, alpha)

    /** Lays the content under a transparent status bar; [topView], if given, gets the bar's height as top padding. */
    @JvmStatic
    @JvmOverloads
    fun setTranslucent(activity: Activity, alpha: Int = 0, topView: View? = null) {
        val window = activity.window ?: return
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setStatusBarColor(activity, Color.TRANSPARENT, alpha)
        topView?.let { it.setPadding(it.paddingLeft, getStatusBarHeight(activity), it.paddingRight, it.paddingBottom) }
    }

    @JvmStatic
    @JvmOverloads
    fun setTranslucentForView(activity: Activity, alpha: Int = 0, topView: View? = null) = setTranslucent(activity, alpha, topView)

    @JvmStatic
    @JvmOverloads
    fun applyStatusBarStyle(activity: Activity, color: Int = Color.TRANSPARENT, topView: View? = null) {
        setTranslucent(activity, 0, topView)
        setStatusBarColor(activity, color, 0)
        setLightMode(activity)
    }

    @JvmStatic
    fun initStatusBar(activity: Activity) = applyStatusBarStyle(activity)

    /** Dark icons, for light backgrounds. */
    @JvmStatic
    fun setLightMode(activity: Activity) = setIconShade(activity, true)

    /** Light icons, for dark backgrounds. */
    @JvmStatic
    fun setDarkMode(activity: Activity) = setIconShade(activity, false)

    /** Content under a fully transparent status bar. */
    @JvmStatic
    fun setStatusBarTransparent(activity: Activity) = setTranslucent(activity, 0, null)

    /** Content under the status bar, darkened by [alpha]; [topView] gets the bar's height as top padding. */
    @JvmStatic
    fun setStatusBarAlpha(activity: Activity?, alpha: Int, topView: View?) {
        activity ?: return
        setTranslucent(activity, alpha, topView)
    }

    @JvmStatic
    fun setLightStatusBar(activity: Activity?) { activity?.let { setLightMode(it) } }

    @JvmStatic
    fun setDarkStatusBar(activity: Activity?) { activity?.let { setDarkMode(it) } }

    private fun setIconShade(activity: Activity, darkIcons: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decor = activity.window?.decorView ?: return
        decor.systemUiVisibility = if (darkIcons) {
            decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    private fun mixAlpha(color: Int, alpha: Int): Int {
        if (alpha <= 0) return color
        val a = 1 - alpha.coerceAtMost(255) / 255f
        return Color.argb((alpha.coerceAtMost(255) + Color.alpha(color) * a + 0.5).toInt(), (Color.red(color) * a + 0.5).toInt(),
                (Color.green(color) * a + 0.5).toInt(), (Color.blue(color) * a + 0.5).toInt())
    }

    // Names other screens use for the same styles.
    fun applyStatusBar(activity: Activity) = applyStatusBarStyle(activity)
    fun fitStatusBar(activity: Activity) = applyStatusBarStyle(activity)
    fun setImmersive(activity: Activity) = setTranslucent(activity, 0, null)
    fun setTransparent(activity: Activity) = setStatusBarTransparent(activity)
    fun setStatusBar(activity: Activity, alpha: Int = 0, topView: View? = null) = setTranslucent(activity, alpha, topView)
    fun setTransparentStatusBar(activity: Activity, alpha: Int = 0, topView: View? = null) = setTranslucent(activity, alpha, topView)
    fun setTransparentForImageViewInFragment(activity: Activity, alpha: Int = 0, topView: View? = null) = setTranslucent(activity, alpha, topView)
    fun applyStyle(activity: Activity, alpha: Int = 0, topView: View? = null) = setTranslucent(activity, alpha, topView)

    /** Light (white) status bar text and icons, for dark headers. */
    fun setStatusBarLightText(activity: Activity) = setDarkMode(activity)

    /** Dark status bar text and icons, for light headers. */
    fun setStatusBarDarkText(activity: Activity) = setLightMode(activity)

    /** A light status bar (dark icons). */
    fun setStatusBarLight(activity: Activity) = setLightMode(activity)

    /** A dark status bar (light icons). */
    fun setStatusBarDark(activity: Activity) = setDarkMode(activity)

    fun setStatusBarTransparent(activity: Activity, alpha: Int, topView: View?) = setTranslucent(activity, alpha, topView)

    /** The colour, then [topView] padded below the status bar. */
    fun setStatusBarColor(activity: Activity, color: Int, alpha: Int?, topView: View?) {
        setStatusBarColor(activity, color, alpha)
        topView?.let { ScreenMatchUtils.addStatusBarPadding(activity, it) }
    }
}
