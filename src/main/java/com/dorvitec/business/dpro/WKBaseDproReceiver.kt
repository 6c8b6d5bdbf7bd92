/*
 * Defines an internal broadcast receiver whose onReceive leaves every delivered intent and context
 * unused.
 */
package com.dorvitec.business.dpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class WKBaseDproReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Nothing to do on receive.
    }
}
