/*
 * Broadcast receiver whose onReceive does nothing with the context or intent it gets, so
 * deliveries have no effect here.
 */
package com.daltedex.literature.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class EventReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = EventReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
