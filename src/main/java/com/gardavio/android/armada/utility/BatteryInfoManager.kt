/*
 * Keeps one cached battery snapshot for the process and refreshes it at most once every two
 * minutes from the sticky battery-changed broadcast. getBatteryInfo checks the age of the last
 * successful refresh, and a stale one copies the extras of the current sticky Intent into the same
 * BatteryInfo object, so every caller holds the one instance that later refreshes overwrite.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.gardavio.android.armada.sdk.ArmadaManager
import com.google.gson.Gson
import java.io.Serializable
import kotlin.LazyThreadSafetyMode

class BatteryInfoManager private constructor() {
    private val batteryFilter: IntentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    private val batteryInfo = BatteryInfo()
    /**
     * Starts at 0, so the first getBatteryInfo always refreshes; it only advances after a
     * successful read.
     */
    private var lastUpdateTime: Long = 0

    companion object {
        val instance: BatteryInfoManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BatteryInfoManager() }
        private val GSON = Gson()
        private const val UNKNOWN = -1
        /**
         * Two minutes: 2 * 60 * 1000 = 120000 ms.
         */
        private const val REFRESH_INTERVAL_MS = 2 * 60 * 1000L
    }


    fun getBatteryInfo(context: Context): BatteryInfo {
        refreshIfStale(context)
        return batteryInfo
    }

    private fun refreshIfStale(context: Context) {
        val now = System.currentTimeMillis()
        // With the last refresh at 1000 ms, a call at 100000 ms returns early, while one at 121000
        // ms reaches the 120000 ms gap and refreshes.
        if (now - lastUpdateTime < REFRESH_INTERVAL_MS) {
            return
        }
        refresh(context)
    }

    private fun refresh(context: Context) {
        // Registering a null receiver only returns the sticky Intent; if there is none, the old
        // values stay and the timestamp is not touched, so the next call tries again.
        val batteryStatus = context.registerReceiver(null, batteryFilter) ?: return
        updateFromIntent(batteryStatus)
        lastUpdateTime = System.currentTimeMillis()
    }

    private fun updateFromIntent(intent: Intent) {
        // A missing integer extra becomes -1, a missing present flag becomes true, and technology
        // stays null when absent.
        batteryInfo.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, UNKNOWN)
        batteryInfo.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, UNKNOWN)
        batteryInfo.present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
        batteryInfo.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, UNKNOWN)
        batteryInfo.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, UNKNOWN)
        batteryInfo.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, UNKNOWN)
        batteryInfo.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, UNKNOWN)
        batteryInfo.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, UNKNOWN)
        batteryInfo.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.info("${batteryInfo}")
        }
    }

    inner class BatteryInfo : Serializable {
        internal var status: Int? = null
        internal var health: Int? = null
        internal var present: Boolean? = null
        internal var level: Int? = null
        internal var scale: Int? = null
        internal var plugged: Int? = null
        internal var voltage: Int? = null
        internal var temperature: Int? = null
        internal var technology: String? = null

        fun toJsonString(): String {
            return GSON.toJson(this)
        }

        override fun toString(): String {
            return "BatteryInfo{" +
                    "status=" + status +
                    ", health=" + health +
                    ", present=" + present +
                    ", level=" + level +
                    ", scale=" + scale +
                    ", plugged=" + plugged +
                    ", voltage=" + voltage +
                    ", temperature=" + temperature +
                    ", technology='" + technology + '\''.toString() +
                    '}'.toString()
        }
    }
}
