/*
 * Works out how far content must be pushed down to clear a notch or the status bar.
 * getCutoutHeight picks a vendor check by Build.MANUFACTURER, using reflection on vendor classes
 * or system features, and otherwise uses the platform display cutout from Android P on.
 * getStatusBarHeight reads the status bar dimension once and caches it in shared fields under a
 * lock. addStatusBarPadding adds the cutout height to a view's top padding, or the status bar
 * height when there is no cutout.
 */
package com.daltedex.library.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import com.cloud.basic.log.SdkLog

object ScreenMatchUtils {
    private const val TAG = "ScreenMatchUtils"

    /**
     * Set only after the system dimension lookup succeeds; until then, each call retries the
     * lookup.
     */
    private var heightResolved = false
    /**
     * Starts at 50 and stays 50 if the identifier is not found, because the reflection fallback
     * runs only when the value is negative.
     */
    private var statusBarHeight = 50

    private fun getNotchSize(context: Context): IntArray {
        // Returned as zeros if the vendor class or its method is missing or fails.
        val ret = intArrayOf(0, 0)
        try {
            val cl =
                context.classLoader.loadClass(
                    "com.huawei.android.util.HwNotchSizeUtil"
                )
            val result = cl.getMethod("getNotchSize").invoke(cl)
            // A result that is not an IntArray throws ClassCastException, which is caught below
            // and gives zeros.
            return result as IntArray
        } catch (e: ClassNotFoundException) {
            SdkLog.debug(TAG, "getNotchSize ClassNotFoundException")
        } catch (e: NoSuchMethodException) {
            SdkLog.debug(TAG, "getNotchSize NoSuchMethodException")
        } catch (e: Exception) {
            SdkLog.debug(TAG, "getNotchSize Exception")
        } catch (e: Throwable) {
        }

        return ret
    }

    /**
     * 检测 oppo 是否有刘海屏
     */
    private fun hasOppoNotch(context: Context): Boolean {
        return context.packageManager
            .hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }

    /**
     * 判断是否 vivo 是否有刘海屏
     */
    private fun isVivoNotch(context: Context): Boolean {
        if (!Build.MANUFACTURER.equals("VIVO", ignoreCase = true)) {
            return false
        }
        try {
            val cl = context.classLoader.loadClass("android.util.FtFeature")
            if (cl != null) {
                val get = cl.getMethod("isFeatureSupport", Int::class.javaPrimitiveType)
                // Either of two feature flags passed to isFeatureSupport counts as a notch.
                val result =
                    get.invoke(cl, 0x00000020) as Boolean || get.invoke(cl, 0x00000008) as Boolean
                return result
            }
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * 判断小米是否有刘海屏
     */
    private fun isXiaomiNotch(context: Context): Boolean {
        if (!Build.MANUFACTURER.equals("XIAOMI", ignoreCase = true)) {
            return false
        }
        try {
            val cl = context.classLoader.loadClass("android.os.SystemProperties")
            val get =
                cl.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            val result = get.invoke(cl, "ro.miui.notch", 0)
            // The property is read with a default of 0, and only the value 1 means a notch.
            return result == 1
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * 判断华为是否有刘海屏
     */
    private fun isHuaweiNotch(context: Context): Boolean {
        SdkLog.warn(TAG, "phone is ${Build.MANUFACTURER}")
        if (!Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)) {
            SdkLog.warn(TAG, "phone is not hawei")
            return false
        }
        try {
            val cl = context.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            if (cl != null) {
                val get = cl.getMethod("hasNotchInScreen")
                val result = get.invoke(cl)
                return result as Boolean
            }
        } catch (e: Exception) {
            SdkLog.warn(TAG, "hawei is ${e.message}")
        }

        return false
    }


    fun getCutoutHeight(context: Activity):Int {
        var cutoutHeight = 0
        // Each vendor branch runs only its own check; the platform cutout API is consulted only
        // for other manufacturers.
        if (Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)) {
            if (isHuaweiNotch(context)) {
                val notchSize = getNotchSize(context)
                // Index 1 of the vendor array is used as the height; a shorter array leaves the
                // height at 0.
                if (notchSize.size > 1) {
                    cutoutHeight = notchSize[1]
                }
            }
        } else if (Build.MANUFACTURER.equals("OPPO", ignoreCase = true)) {
            if (hasOppoNotch(context)) {
                // Uses the status bar height when it is positive, otherwise 27 dp converted to
                // pixels.
                cutoutHeight = if (getStatusBarHeight(context) > 0)  getStatusBarHeight(context)else  DensityUtils.dpToPx(27f)
            }
        } else if (Build.MANUFACTURER.equals("VIVO", ignoreCase = true)) {
            if (isVivoNotch(context)) {
                cutoutHeight = if (getStatusBarHeight(context) > 0) getStatusBarHeight(context) else DensityUtils.dpToPx(27f)
            }
        } else if (Build.MANUFACTURER.equals("XIAOMI", ignoreCase = true)) {
            if (isXiaomiNotch(context)) {
                cutoutHeight = getStatusBarHeight(context)
            }
        } else if (Build.MANUFACTURER.equals("ONEPLUS", ignoreCase = true)) {
            // OnePlus counts as notched only for the listed model strings; other OnePlus models
            // yield 0.
            if (isOnePlus()) {
                cutoutHeight = getStatusBarHeight(context)
            }
        } else if (hasDisplayCutout(context)) { // android p 以上
            cutoutHeight = getSafeInsetTop(context)
        }
        return cutoutHeight
    }

    private fun hasDisplayCutout(activity: Activity): Boolean {
        var displayCutout: MutableCollection<Rect>? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Any null along the insets chain, such as before the view is attached, leaves the
            // collection null and the result false.
            displayCutout = activity.window.decorView?.rootWindowInsets?.displayCutout?.boundingRects
        }
        return displayCutout != null && displayCutout.isNotEmpty()
    }

    private fun getSafeInsetTop(activity: Activity): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val displayCutout = activity.window.decorView?.rootWindowInsets?.displayCutout
            displayCutout?.let {
                // safeInsetTop is the top inset, in pixels, needed to avoid the cutout.
                return it.safeInsetTop
            }
        }
        return 0
    }

    fun isOnePlus(): Boolean {
        val model = Build.MODEL
        // Substring match on Build.MODEL, so any model string containing one of these codes
        // counts.
        return model.contains("ONEPLUS A6000") || model.contains("ONEPLUS A6010")
                || model.contains("GM1900") || model.contains("HD1900")
                || model.contains("KB2000") || model.contains("IN2010")
                || model.contains("IN2020")
    }

    /**
     * Synchronized because it reads and writes the shared cached fields.
     */
    @Synchronized
    fun getStatusBarHeight(context: Context): Int {
        if (!heightResolved) {
            val statusBarHeightId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarHeightId > 0) {
                statusBarHeight = context.resources.getDimensionPixelSize(statusBarHeightId)
                heightResolved = true
                SdkLog.warn(TAG, "Get status bar height $statusBarHeight")
            }
            // Reached only if the resolved dimension is negative. The fallback reads the internal
            // resource id by reflection and resolves it, using 0 if an exception occurs; any other
            // Throwable also zeroes the height and is rethrown.
            if (statusBarHeight < 0) {
                try {
                    val clazz = Class.forName("com.android.internal.R\$dimen")
                    val obj = clazz.newInstance()
                    val field = clazz.getField("status_bar_height")
                    val x = field.get(obj).toString().toInt()
                    statusBarHeight = context.resources.getDimensionPixelSize(x)
                } catch (e: Exception) {
                    statusBarHeight = 0
                } catch (e: Throwable) {
                    statusBarHeight = 0
                    throw e
                }
            }
        }
        return statusBarHeight
    }

    fun addStatusBarPadding(activity: Activity, contentLayout: View?) {
        if (contentLayout != null) {
            val height = getCutoutHeight(activity)
            // A cutout height replaces the status bar height rather than adding to it. Each call
            // adds again on top of the current padding.
            if (height > 0) {
                contentLayout.setPadding(contentLayout.paddingLeft,
                    contentLayout.paddingTop + height,
                    contentLayout.paddingRight,
                    contentLayout.paddingBottom)
            } else {
                contentLayout.setPadding(contentLayout.paddingLeft,
                    contentLayout.paddingTop + getStatusBarHeight(activity),
                    contentLayout.paddingRight,
                    contentLayout.paddingBottom)
            }
        }
    }
}
