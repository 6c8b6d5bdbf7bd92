package com.daltedex.library.utils

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.WindowManager

/** Screen sizes in pixels. */
object ScreenUtil {

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** The same sizes read from the system resources, for callers without a context. */
    @JvmStatic
    fun getScreenWidth(): Int = android.content.res.Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = android.content.res.Resources.getSystem().displayMetrics.heightPixels

    /** A short screen (under 640dp high), where tall layouts tighten their spacing. */
    fun isCompactLayout(): Boolean {
        val metrics = android.content.res.Resources.getSystem().displayMetrics
        return metrics.heightPixels / metrics.density < 640f
    }

    /** [width, height] of the area the app draws in. */
    @JvmStatic
    fun getScreenSize(context: Context): IntArray {
        val dm = context.resources.displayMetrics
        return intArrayOf(dm.widthPixels, dm.heightPixels)
    }

    /** [width, height] of the whole display, system bars included. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getRealScreenSize(context: Context): IntArray {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return getScreenSize(context)
        val size = Point()
        wm.defaultDisplay.getRealSize(size)
        return intArrayOf(size.x, size.y)
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = StatusBarUtil.getStatusBarHeight(context)

    /** A screen narrower than 360dp. */
    @JvmStatic
    fun isSmallScreen(context: Context): Boolean {
        val dm: DisplayMetrics = context.resources.displayMetrics
        return dm.widthPixels / dm.density < 360f
    }

    @JvmStatic
    fun getScreenWidth(activity: Activity): Int = getScreenWidth(activity as Context)
}
