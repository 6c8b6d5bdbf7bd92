/*
 * Answers device, network and telephony questions from system services, global settings and build
 * fields. Most lookups return empty, 0, false or "none" when the context or service is missing. It
 * also supplies a main-thread handler and shared background executors. checkRequestFrequency holds
 * the only mutable state: a per-network list of request times, guarded by the object's lock.
 * putCommonParams collects several of the lookups into a request map, and the md5 helpers turn
 * bytes or joined values into lowercase hex.
 */
package com.gardavio.android.armada.utility

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Device, network and threading helpers of the ad SDK. Reached both as an object
 * (DeviceUtils.x) and through instance / getInstance().
 */
object DeviceUtils {

    /**
     * Both accessors return the object itself, so Java callers can use instanceRef() or
     * getInstance().
     */
    @get:JvmName("instanceRef")
    val instance: DeviceUtils
        get() = this

    @JvmStatic
    fun getInstance(): DeviceUtils = this

    /**
     * Bound to the main looper whichever thread first uses it.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    @get:JvmName("singleThreadExecutorRef")
    val singleThreadExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    @JvmStatic
    fun getSingleThreadExecutor(): ExecutorService = singleThreadExecutor

    /**
     * Up to three tasks run at once, and the rest wait in the queue.
     */
    val fixedThreadPool: ExecutorService by lazy { Executors.newFixedThreadPool(3) }

    /** Request times per ad network, for checkRequestFrequency. */
    private val requestTimes = HashMap<String, ArrayList<Long>>()

    /**
     * With these limits, an 11th request within 60 s is reported as too many. A request less than
     * 1 s after the previous one is reported as too rapid.
     */
    private const val FREQ_WINDOW_MS = 60_000L
    private const val FREQ_MAX_IN_WINDOW = 10
    private const val FREQ_MIN_GAP_MS = 1_000L

    @JvmStatic
    fun isWifiOrNonCellular(context: Context?): Boolean {
        if (context == null) return false
        // Returns true for any connected active network, whatever its transport. It returns false
        // with no context, no service or no active network.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        @Suppress("DEPRECATION")
        val info = cm.activeNetworkInfo
        @Suppress("DEPRECATION")
        return info != null && info.isConnected
    }

    @JvmStatic
    fun runOnMainThread(block: () -> Unit) {
        // On the main thread the block runs before this returns; from any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    @JvmStatic
    fun createRequestId(adSpace: Int): String {
        // For example, space 5 at 1000 ms gives "5_1000_" followed by eight hex digits from a
        // random UUID.
        return "${adSpace}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().replace("-", "").substring(0, 8)}"
    }

    /**
     * Records one request of the network and answers (too many in the last minute, too soon after
     * the previous one).
     */
    @JvmStatic
    @Synchronized
    fun checkRequestFrequency(platform: String?): Pair<Boolean, Boolean> {
        val now = System.currentTimeMillis()
        // A null platform shares the bucket of the empty name.
        val times = requestTimes.getOrPut(platform ?: "") { ArrayList() }
        // Drops times older than 60 s first, so only the current window is counted.
        times.removeAll { now - it > FREQ_WINDOW_MS }
        // Compared with the previous request before now is added. For example, with times [0, 500]
        // and now 900, the gap is 400, so the request is too rapid.
        val tooRapid = times.isNotEmpty() && now - times.last() < FREQ_MIN_GAP_MS
        times.add(now)
        // The count includes the new request, so the first flag turns true at the 11th request in
        // the window.
        return Pair(times.size > FREQ_MAX_IN_WINDOW, tooRapid)
    }

    fun md5Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5").digest(bytes)
        // Each byte becomes two lowercase hex digits, so the result has 32 characters.
        return digest.joinToString("") { String.format("%02x", it) }
    }

    @JvmStatic
    fun md5(text: String?): String = md5Hex((text ?: "").toByteArray())

    /**
     * Nulls become the text "null" and parts are joined with no separator, so ("a","bc") and
     * ("ab","c") hash alike.
     */
    @JvmStatic
    fun md5OfJoined(vararg parts: Any?): String = md5(parts.joinToString("") { it?.toString() ?: "null" })

    private fun telephony(context: Context?): TelephonyManager? =
        context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    @JvmStatic
    fun getSimOperatorId(context: Context?): String = telephony(context)?.simOperator ?: ""

    @JvmStatic
    fun getSimOperator(context: Context?): String = telephony(context)?.simOperatorName ?: ""

    @JvmStatic
    fun getNetworkOperator(context: Context?): String = telephony(context)?.networkOperator ?: ""

    @JvmStatic
    fun getPhoneCount(context: Context?): Int = try {
        // An exception, a null context or a missing service gives 0.
        telephony(context)?.phoneCount ?: 0
    } catch (e: Exception) {
        0
    }

    @JvmStatic
    fun getCountryCode(context: Context?): String {
        val sim = telephony(context)?.simCountryIso
        // The SIM country is upper-cased; the locale fallback is returned as the locale gives it.
        return if (!sim.isNullOrEmpty()) sim.uppercase(Locale.US) else Locale.getDefault().country
    }

    @JvmStatic
    fun getLanguageCode(context: Context?): String = Locale.getDefault().language

    @JvmStatic
    fun getLocaleTag(context: Context?): String = Locale.getDefault().toLanguageTag()

    @JvmStatic
    fun getNetworkTypeName(context: Context?): String {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "none"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Without capabilities, falls back to the older type name in lower case.
        if (caps == null) {
            @Suppress("DEPRECATION")
            val info = cm.activeNetworkInfo ?: return "none"
            @Suppress("DEPRECATION")
            return info.typeName?.lowercase(Locale.US) ?: "none"
        }
        // Checks Wi-Fi first, then cellular, then ethernet, so a network with several transports
        // gets the first match.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    @JvmStatic
    fun getScreenWidth(context: Context?): Int = context?.resources?.displayMetrics?.widthPixels ?: 0

    @JvmStatic
    fun getScreenHeight(context: Context?): Int = context?.resources?.displayMetrics?.heightPixels ?: 0

    @JvmStatic
    fun getUserAgent(context: Context?): String = try {
        // A null context, or any failure to read the WebView agent, falls back to the http.agent
        // system property.
        if (context != null) WebSettings.getDefaultUserAgent(context) else System.getProperty("http.agent") ?: ""
    } catch (e: Throwable) {
        System.getProperty("http.agent") ?: ""
    }

    /** Adds the device fields every SDK request carries. */
    @JvmStatic
    fun putCommonParams(context: Context?, params: MutableMap<String, Any>) {
        // Keys already in the map are overwritten. pkg and country are added only when a context
        // is given.
        params["os"] = "android"
        params["os_version"] = Build.VERSION.RELEASE ?: ""
        params["sdk_int"] = Build.VERSION.SDK_INT
        params["model"] = Build.MODEL ?: ""
        params["brand"] = Build.BRAND ?: ""
        params["locale"] = getLocaleTag(context)
        if (context != null) {
            params["pkg"] = context.packageName
            params["country"] = getCountryCode(context) ?: ""
        }
    }

    /** The "err_code" field of a server answer, 0 when absent or unreadable. */
    @JvmStatic
    fun getErrorCode(response: String?): Int = try {
        // Null or non-JSON input throws inside and yields 0, as does a missing or non-numeric
        // err_code.
        JSONObject(response ?: "").optInt("err_code", 0)
    } catch (e: Exception) {
        0
    }

    @JvmStatic
    fun isScreenOn(context: Context?): Boolean {
        val pm = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isInteractive
    }

    @JvmStatic
    fun isKeyguardLocked(context: Context?): Boolean =
        (context?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked ?: false

    @JvmStatic
    fun isKeyguardSecure(context: Context?): Boolean =
        (context?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardSecure ?: false

    /**
     * A missing setting and any exception both give 0, so 0 cannot tell "off" from "unreadable".
     */
    private fun globalInt(context: Context?, name: String): Int = try {
        Settings.Global.getInt(context?.contentResolver, name, 0)
    } catch (e: Exception) {
        0
    }

    @JvmStatic
    fun getDevelopmentSettings(context: Context?): Int = globalInt(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)

    @JvmStatic
    fun getAdbEnabled(context: Context?): Int = globalInt(context, Settings.Global.ADB_ENABLED)

    @JvmStatic
    fun getAutoTime(context: Context?): Int = globalInt(context, Settings.Global.AUTO_TIME)

    @JvmStatic
    fun getAutoTimeZone(context: Context?): Int = globalInt(context, Settings.Global.AUTO_TIME_ZONE)

    @JvmStatic
    fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT ?: ""
        // Any single marker is enough: a generic or emulator fingerprint, an emulator model, or
        // goldfish or ranchu hardware.
        return fp.startsWith("generic") || fp.contains("emulator") || fp.contains("robolectric") ||
            (Build.MODEL ?: "").contains("Emulator") || (Build.HARDWARE ?: "").contains("goldfish") ||
            (Build.HARDWARE ?: "").contains("ranchu")
    }

    @JvmStatic
    fun getVpnState(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // Only the active network is checked; no capabilities counts as no VPN.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    @JvmStatic
    fun getWifiSsid(context: Context?): String = try {
        @Suppress("DEPRECATION")
        (context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.ssid ?: ""
    } catch (e: Exception) {
        ""
    }

    private fun isInstalled(context: Context?, pkg: String): Boolean = try {
        // Only NameNotFoundException is caught, and a null context gives false.
        context?.packageManager?.getPackageInfo(pkg, 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * True when the installer package is present or the bridge jar exists under /system/framework.
     */
    @JvmStatic
    fun getXposedState(context: Context?): Boolean =
        isInstalled(context, "de.robv.android.xposed.installer") || File("/system/framework/XposedBridge.jar").exists()

    @JvmStatic
    fun getSubstrateState(context: Context?): Boolean = isInstalled(context, "com.saurik.substrate")

    /** Whether the app runs debuggable. */
    @JvmStatic
    fun getFlagState(context: Context?): Boolean =
        ((context?.applicationInfo?.flags ?: 0) and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Reads the same setting as getAdbEnabled; any value other than 1 counts as false.
     */
    @JvmStatic
    fun getUsbAdbState(context: Context?): Boolean = getAdbEnabled(context) == 1

    @JvmStatic
    fun getSignatureHash(context: Context?): String? = try {
        // Hashes only the first signature. A null context, no signature or any exception gives
        // null, which the sgnt property stores as an empty string.
        @Suppress("DEPRECATION")
        val info = context?.packageManager?.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        info?.signatures?.firstOrNull()?.let { md5Hex(it.toByteArray()) }
    } catch (e: Exception) {
        null
    }
}
