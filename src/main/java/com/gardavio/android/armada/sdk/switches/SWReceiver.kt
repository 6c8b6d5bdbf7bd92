/*
 * Starts a switch update when a broadcast with the ACTION_SW_UPDATE action arrives, but only after
 * ArmadaManager is initialized. SwitchUpdater's policy still decides whether a request is actually
 * sent.
 */
package com.gardavio.android.armada.sdk.switches

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.gardavio.android.armada.sdk.ArmadaManager

internal class SWReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != null && action == ACTION_SW_UPDATE) {
            if (ArmadaManager.initialized) {
                SwitchUpdater.requestUpdate()
            }
        }
    }

    companion object {
        private const val ACTION_SW_UPDATE = "com.gardavio.android.armada.ACTION_SW_UPDATE"
    }
}
