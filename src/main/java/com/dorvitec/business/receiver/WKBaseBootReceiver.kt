/*
 * On any broadcast it receives, calls wwkk.instance.startBoot(null), and any exception is printed
 * rather than thrown out of onReceive.
 */
package com.dorvitec.business.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dorvitec.business.wwkk

class WKBaseBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            wwkk.instance.startBoot(null)
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }
}
