/*
 * Reports network connect and disconnect events to a NetworkStateListener for as long as it stays
 * registered. On Android 7.0 and later it registers a default-network callback with
 * ConnectivityManager. On older versions it registers itself as a receiver for the connectivity
 * broadcast. Registration happens in the constructor, so each instance must be paired with one
 * unregister call.
 */
package com.daltedex.library.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

class NetworkReceiver(activity: Activity, private val mNetworkCallback: NetworkStateListener) : BroadcastReceiver() {
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    interface NetworkStateListener {
        /**
         * Defaults to onAvailable, so a listener may override either name and still be told of
         * connections.
         */
        fun onConnected() = onAvailable()

        /** The name some listeners give [onConnected]. */
        fun onAvailable() {}

        fun onDisconnected()
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    mNetworkCallback.onConnected()
                }

                override fun onLost(network: Network) {
                    mNetworkCallback.onDisconnected()
                }
            }
            networkCallback?.let { connectivityManager?.registerDefaultNetworkCallback(it) }
        } else {
            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            activity.registerReceiver(this, filter)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            // Only reached on the broadcast path. A network type of -1 counts as no connection,
            // and only this path shows a toast.
            if (NetworkUtil.getNetworkType(context) == -1) {
                //网络断开
                mNetworkCallback.onDisconnected()
                ToastUtils.showToast("当前网络不可用")
            } else {
                //网络连接
                mNetworkCallback.onConnected()
            }
        }
    }

    /**
     * Undoes whichever registration the constructor chose. On the broadcast path the activity
     * should be the one given to the constructor.
     */
    fun unregister(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        } else {
            activity.unregisterReceiver(this)
        }
    }
}
