/*
 * Decides whether a switch request may be sent now, using the network type and the times and
 * failure count stored in ArmadaManager.remoteConfig. The checks run in order: a non-cellular
 * network, the 3-hour wait after longStat, the 5-minute wait after lastRequestTime, and then a
 * backoff chosen by the failure count.
 */
package com.gardavio.android.armada.sdk.switches

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.TimeUnit

class SwitchRequestPolicy {

    private fun isNetworkConnected(): Boolean {
        return DeviceUtils.isWifiOrNonCellular(ArmadaManager.hostContext)
    }

    fun canRequestSwitch(): Boolean {
        // WiFi/非蜂窝网络下，才可请求
        if (!isNetworkConnected()) {
            return false
        }

        // 3H内已经请求到过一次
        val time = TimeUtils.getTimeMillis()
        // When remoteConfig is null this reads as 0, which passes the time check.
        val lastSucceedTime = ArmadaManager.remoteConfig?.longStat ?: 0L
        if (time - lastSucceedTime < WAIT_INTERVAL_MILLIS) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.debug("switch request success last time, waiting for 3hr")
            }
            return false
        }

        // 5min内已经触发过一次
        val lastTime = ArmadaManager.remoteConfig?.lastRequestTime ?: 0L
        val failCount = ArmadaManager.remoteConfig?.intStat ?: 0
        // A lastRequestTime of 0 means no request has been recorded, so this wait is skipped.
        if (lastTime > 0 && TimeUtils.getTimeMillis() - lastTime < 5 * 60 * 1000) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.info("switch request just fired, waiting at least for 5min")
            }
            return false
        }

        if (failCount == 0) {
            return true
        }

        // The failure count picks the wait from a 7-step cycle: remainders 1, 2, 3 and 5 wait 5
        // minutes, 4 and 6 wait 20 minutes, and 0 waits an hour. For example, 4 failures need 20
        // minutes since lastRequestTime, and 7 failures need an hour.
        when (failCount % RETRY_CYCLE) {
            0 -> {
                if (time - lastTime < 1 * 60 * 60 * 1000) {
                    if (ArmadaManager.debugEnabled) {
                        ArmadaLog.info("switch request failed last time, waiting for 1hour")
                    }
                    return false
                }
                return true
            }
            1, 2, 3, 5 -> {
                if (time - lastTime < 5 * 60 * 1000) {
                    if (ArmadaManager.debugEnabled) {
                        ArmadaLog.info("switch request failed last time, waiting for 5min")
                    }
                    return false
                }
                return true
            }
            4, 6 -> {
                if (time - lastTime < 20 * 60 * 1000) {
                    if (ArmadaManager.debugEnabled) {
                        ArmadaLog.info("switch request failed last time, waiting for 20min")
                    }
                    return false
                }
                return true
            }
        }

        // This is reached only when the remainder is negative, which happens only for a negative
        // failure count.
        return false
    }

    companion object {
        private val WAIT_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(3)
        private const val RETRY_CYCLE = 7
    }
}
