/*
 * Listens for connectivity changes and, whenever the system reports an available active network,
 * asks ActivateHelper whether the app is activated and logs the answer through wwkk.instance.log.
 * The receiver is registered at runtime by register. onReceive does nothing when there is no
 * usable network, and it prints any exception instead of rethrowing it.
 */
package com.dorvitec.business.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.dorvitec.business.wwkk
import com.dorvitec.business.func.record.activate.ActivateHelper

class WKBaseNetworkConnectChangedReceiver : BroadcastReceiver() {
    companion object {
        /**
         * 注册网络变化监听
         */
        fun register(context: Context) {
            // Each call builds and registers a fresh receiver, so calling register twice makes
            // every change get handled twice.
            val networkRecv = WKBaseNetworkConnectChangedReceiver()
            val filter = IntentFilter()
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            try {
                context.registerReceiver(networkRecv, filter)
                wwkk.instance.log("WKBaseNetworkConnectChangedReceiver->register")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = manager.activeNetworkInfo
            // With no active network, or one that is not available, nothing is logged and
            // isActivated is not called.
            if (networkInfo != null && networkInfo.isAvailable) {
                wwkk.instance.log("WKBaseNetworkConnectChangedReceiver->wifi receive->${intent.action}")
                val result = ActivateHelper.instance.isActivated(context)
                wwkk.instance.log("WKBaseNetworkConnectChangedReceiver->${result}")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
