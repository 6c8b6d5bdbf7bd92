/*
 * Routes the three alarm broadcasts that AutoCacheManager sets back to its shared instance. A
 * start goes to setStopTime, a stop to handleStopTime and a check to checkAndRefill, each with the
 * ad space taken from the intent's extras.
 */
package com.gardavio.android.armada.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.gardavio.android.armada.utility.ArmadaLog

class AutoCacheReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        // A missing ad space reads as 0 and is dropped by the check below, as is any broadcast
        // that arrives before ArmadaManager is initialized.
        val adSpace = intent.getIntExtra(EXTRA_AD_SPACE, 0)
        if (ArmadaManager.isDebug) {
            ArmadaLog.info("onHandleIntent ---> intent: $intent adSpace: $adSpace")
        }
        if (!ArmadaManager.initialized || adSpace <= 0) {
            return
        }
        when (intent.action) {
            ACTION_START_CACHE -> {
                // This is the window end set by createStartIntent. If it is absent the value is 0,
                // and setStopTime then starts the checker without a stop.
                val endTime = intent.getLongExtra(EXTRA_STOP_TIME, 0)
                AutoCacheManager.getInstance().setStopTime(context, adSpace, endTime)
            }
            ACTION_STOP_CACHE -> {
                val startTime = intent.getLongExtra(EXTRA_STOP_TIME, 0)
                AutoCacheManager.getInstance().handleStopTime(context, adSpace, startTime)
            }
            ACTION_CHECK_CACHE -> {
                AutoCacheManager.getInstance().checkAndRefill(context, adSpace)
            }
        }
    }

    companion object {
        const val ACTION_START_CACHE = "com.gardavio.android.armada.ACTION_START_CACHE"
        const val ACTION_STOP_CACHE = "com.gardavio.android.armada.ACTION_STOP_CACHE"
        const val ACTION_CHECK_CACHE = "com.gardavio.android.armada.ACTION_CHECK_CACHE"
        const val EXTRA_AD_SPACE = "EXTRA_AD_SPACE"
        const val EXTRA_STOP_TIME = "EXTRA_STOP_TIME"
    }
}
