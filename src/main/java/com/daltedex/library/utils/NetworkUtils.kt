/*
 * Answers whether the device currently has a usable network connection. Every public entry point
 * leads to checkNetworkAvailable, which queries the connectivity system service. That service is
 * obtained from DeviceInfoHolder's context on first use and cached for later calls.
 */
package com.daltedex.library.utils

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresPermission
import com.daltedex.library.core2.DeviceInfoHolder

object NetworkUtils {
    /** Callers written against a singleton accessor reach the object through this. */
    val instance: NetworkUtils
        get() = this

    fun isNetworkAvailable(): Boolean = networkAvailable()

    @JvmStatic
    fun isConnected(): Boolean = networkAvailable()


    private var cachedConnectivityManager: ConnectivityManager? = null

    private val connectivityManager: ConnectivityManager?
        get() {
            if (cachedConnectivityManager == null) {
                cachedConnectivityManager = DeviceInfoHolder.getInstance()
                    .getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }
            return cachedConnectivityManager
        }

    var timestamp: Long = 0

    @JvmStatic
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun networkAvailable(): Boolean {
        return checkNetworkAvailable()
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun checkNetworkAvailable(): Boolean {
        try {
            // From API 23, a network counts only if the system has validated it, so a connected
            // network that has not passed validation, such as one behind a captive portal, returns
            // false. Older versions accept any active network that reports itself available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager?.activeNetwork
                val capabilities = connectivityManager?.getNetworkCapabilities(network)
                return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                val networkInfo = connectivityManager?.activeNetworkInfo
                return networkInfo != null && networkInfo.isAvailable
            }
        } catch (t: Exception) {

        }
        // Any exception from the service, such as a missing permission, also ends here and returns
        // false.
        return false
    }
}
