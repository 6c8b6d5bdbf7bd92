/*
 * Keeps the latest level from ACTION_BATTERY_CHANGED broadcasts in BatteryLevel, and reads the
 * sticky broadcast directly when no value has arrived yet.
 */
package com.dorvitec.business.anticheat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.dorvitec.business.wwkk

class WKBaseBatteryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent?.let {
            // 当前剩余电量
            val current = it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            BatteryLevel.setLevel(current)
        }
    }
    object BatteryLevel{
        private var level = -1
        fun setLevel(_level: Int) {
            level = _level
        }
        fun getLevel(): Int {
            if(level == -1){
                // A null receiver returns the last sticky battery intent without registering
                // anything. If that intent is null the level stays -1, and a missing extra gives
                // 0.
                val batteryStatus =
                    wwkk.app().applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                batteryStatus?.let {
                    level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                }
            }
            return level
        }
    }
}
