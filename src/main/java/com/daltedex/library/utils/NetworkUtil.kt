package com.daltedex.library.utils

import android.content.Context
import android.net.ConnectivityManager

/** The active network's type (ConnectivityManager.TYPE_*), or -1 when there is no connected network. */
object NetworkUtil {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return -1
        val info = cm.activeNetworkInfo ?: return -1
        return if (info.isConnected) info.type else -1
    }

    /** Whether a usable network is up (same as [NetworkUtils.isConnected]). */
    fun isConnected(): Boolean = NetworkUtils.isConnected()
}
