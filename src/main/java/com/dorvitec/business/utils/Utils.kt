/*
 * Groups helpers for network state, screen size, assets, hashing, versions, processes and day
 * counts. Most return null, false, 0, -1 or an empty string instead of throwing. Several take
 * their Context from wwkk.instance.application() rather than from a parameter. Three fields carry
 * state across calls: cachedVersionCode memoizes getVersionCode, and calendarStart and calendarEnd
 * are reused and overwritten by every daysBetween call.
 */
package com.dorvitec.business.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

import com.cloud.sdk.device.DeviceIdentifier
import com.dorvitec.business.wwkk

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Calendar

object Utils {
    /**
     * Bound to the main Looper, so runnables posted through runOnMainThread run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val playStorePackage = "com.android.vending"
    /**
     * -1 means not yet read, and getVersionCode retries the lookup for as long as it stays -1.
     */
    private var cachedVersionCode = -1
    private val calendarStart = Calendar.getInstance()
    private val calendarEnd = Calendar.getInstance()
    /**
     * Returns the type name of the active network, or null when the service lookup fails, no
     * network is active, or the query throws.
     */
    fun getNetworkTypeName(): String? {
        val connMgr: ConnectivityManager =
            try {
                wwkk.instance.application()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            } catch (e: IllegalArgumentException) {
                return null
            }
        val networkInfo: NetworkInfo = try {
            connMgr.activeNetworkInfo
                ?: return null

        } catch (e: Exception) {
            return null
        }
        return networkInfo.typeName
    }


    /**
     * True only when an active network exists and its type is TYPE_WIFI; any failure gives false.
     */
    fun isWifiConnected(): Boolean {
        val connectivityManager: ConnectivityManager =
            try {
                wwkk.instance.application()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            } catch (e: Exception) {
                return false
            }
        val networkInfo: NetworkInfo = try {
            connectivityManager.activeNetworkInfo ?: return false
        } catch (e: Exception) {
            return false
        }

        return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Only the root of the assets folder is listed, so a name containing a folder path never
     * matches. The target is trimmed of characters <= ' ' before comparing, so " a.txt" finds
     * "a.txt".
     */
    fun assetExists(filename: String): Boolean {
        val assetManager = wwkk.instance.application().assets
        try {
            val strings = assetManager.list("") ?: return false
            val target = filename.trim { it <= ' ' }
            for (name in strings) {
                if (name == target) {
                    return true
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    fun getScreenHeight(context: Context):Int{
        val wm = context.applicationContext.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager
        val display = wm.defaultDisplay
        var screenHeight = 0
        val metrics = DisplayMetrics()
        // From API 17 getRealMetrics is called directly. Before that it is looked up by
        // reflection, and any failure leaves the result at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics)
            screenHeight = metrics.heightPixels
        } else {
            try {
                val realDisplay = Class.forName("android.view.Display")
                val method = realDisplay.getMethod(
                    "getRealMetrics",
                    DisplayMetrics::class.java
                )
                method.invoke(display, metrics)
                screenHeight = metrics.heightPixels
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return screenHeight
    }

    /**
     * Works the same way as getScreenHeight, but returns 0 early when there is no default display.
     */
    fun getScreenWidth(context: Context): Int {
        val wm = context.applicationContext.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager
        val display: Display = wm.defaultDisplay ?: return 0
        var screenWidth = 0
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics)
            screenWidth = metrics.widthPixels
        } else {
            try {
                val realDisplay = Class.forName("android.view.Display")
                val method = realDisplay.getMethod(
                    "getRealMetrics",
                    DisplayMetrics::class.java
                )
                method.invoke(display, metrics)
                screenWidth = metrics.widthPixels
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return screenWidth
    }

    fun getVersionCode(context: Context): Int {
        try {
            // The version code is read once per process. The package name comes from wwkk's
            // application, not from the context argument. A failed lookup is printed, -1 is
            // returned, and the next call tries again.
            if (cachedVersionCode == -1) {
                cachedVersionCode = context.packageManager.getPackageInfo(
                    wwkk.instance.application().packageName,
                    0
                ).versionCode

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cachedVersionCode
    }

    /**
     * Any non-null active network counts as available, without checking whether it is connected. A
     * failing service lookup gives false.
     */
    fun isNetworkAvailable(context: Context): Boolean {

        val manager: ConnectivityManager =
            try {
                context.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            } catch (e: Exception) {
                return false
            }
        var isAvailable = false
        try {
            if (manager.activeNetworkInfo != null) {
                isAvailable = true
            }
        } catch (e: Exception) {
        }

        return isAvailable
    }

    fun isDebuggable(context: Context): Boolean {
        val appInfo = context.applicationInfo
        return (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    fun dpToPx(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, so 5.
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Reads a whole asset as text, joining lines with no separator, so line breaks are dropped;
     * returns null if the asset cannot be opened or read.
     */
    fun getFromAssets(fileName: String): String? {
        var isf: InputStreamReader? = null
        var br: BufferedReader? = null
        try {
            isf = InputStreamReader(
                wwkk.instance.application()
                    .resources.assets.open(fileName)
            )
            br = BufferedReader(isf)
            val result = StringBuilder()
            br.forEachLine { s -> result.append(s) }
            return result.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                isf?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                br?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun getIdentifier(context: Context): String {
        return DeviceIdentifier.getIdentifier(context)
    }

    fun md5(content: String): String {
        var result = ""
        try {
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(content.toByteArray())
            // Signum 1 keeps the number positive. toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a yields 31 hex digits, and one '0' is prepended below.
            val num: BigInteger = BigInteger(1, md5.digest())
            result = num.toString(16)

            try {
                //保证结果长度是32位
                val len = 32 - result.length
                if (result.length < 32) {
                    val stringBuilder: StringBuilder = StringBuilder(result)
                    for (i in 0 until len) {
                        // insert(0, 0) inserts the Int 0, which is written as the character '0'.
                        stringBuilder.insert(0, 0)
                    }
                    result = stringBuilder.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If hashing fails, the input itself is returned rather than a hash.
        return content
    }

    fun runOnMainThread(runnable: Runnable) {
        // Always posts, so even a call made on the main thread runs the runnable later, after the
        // current message.
        mainHandler.post(runnable)
    }

    fun getNetworkOperator(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkOperator
    }

    /**
     * 根据进程id获取进程名
     */
    fun getProcessName(cxt: Context, pid: Int): String? {
        val am = cxt.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list, or no process with a matching pid, gives null.
        val runningApps = am.runningAppProcesses ?: return null
        for (procInfo in runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName
            }
        }
        return null
    }

    /**
     * Returns the versionName of the installed package named by playStorePackage, or "" when that
     * package is not found; MetaData.gp_version reports this value.
     */
    fun getAppVersionName(context: Context): String {

        val pm = context.packageManager
        try {
            val packageInfo = pm.getPackageInfo(playStorePackage, 0)
            if (packageInfo != null) return packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return ""
    }

    fun daysBetween(first: Long,next: Long): Int {
        // Both times are first cut to local midnight, so 23:00 on one day to 01:00 the next gives
        // 24h, which is 1 day, and two times on the same date give 0.
        calendarStart.timeInMillis = first
        calendarStart[Calendar.HOUR_OF_DAY] = 0
        calendarStart[Calendar.MINUTE] = 0
        calendarStart[Calendar.SECOND] = 0
        calendarStart[Calendar.MILLISECOND] = 0
        calendarEnd.timeInMillis = next
        calendarEnd[Calendar.HOUR_OF_DAY] = 0
        calendarEnd[Calendar.MINUTE] = 0
        calendarEnd[Calendar.SECOND] = 0
        calendarEnd[Calendar.MILLISECOND] = 0
        val timeStart: Long = calendarStart.timeInMillis
        val timeEnd: Long = calendarEnd.timeInMillis
        val diff = (timeEnd - timeStart) //时间差
        val day = diff * 1.0f / (1000 * 60 * 60 * 24)
        // Rounded, so a 23h or 25h day across a DST change still counts as one day; the result is
        // negative when next is earlier than first.
        return Math.round(day)
    }


}
