/*
 * Triggers a background ad request for an ad space, either right away or through a delayed handler
 * message. `scheduleCache` loads at once when `ArmadaManager.enabled` is false, and otherwise
 * posts a message with a random delay. That message replaces any earlier one still pending.
 * `loadAd` gives up when there is no host context, memory is low or
 * `DeviceUtils.isWifiOrNonCellular` is false, and otherwise hands a tracker to the ad source.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceUtils
import java.util.Random

/**
 * The no-argument Handler binds to the looper of the constructing thread.
 */
internal class AdCacheHandler : Handler() {
    private companion object {
        /**
         * Bundle key for the ad space id.
         */
        private const val MSG_CACHE = "AD_SPACE"

        private const val MSG_LOAD = 1
    }

    private fun loadAd(adSpaceId: Int) {
        val context = ArmadaManager.hostContext ?: return
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Skips the request while the system reports low memory.
        if (memoryInfo.lowMemory) {
            return
        }

        val tracker = AdRequestTracker(adSpaceId)
        tracker.isPersonalized = true
        tracker.requestType = MaterialRequestType.AT
        // Checked after the tracker is built; no request is made when this returns false.
        if (!DeviceUtils.isWifiOrNonCellular(context)) {
            return
        }
        val adSource = ArmadaManager.instance.getAdSource(adSpaceId)
        if (adSource != null) {
            adSource.attachRequest(context, tracker)
        } else {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.debugFromSource(AdConfig(adSpaceId), "ad source cannot be found")
            }
        }
    }

    fun scheduleCache(adSpaceId: Int) {
        if (ArmadaManager.enabled) {
            // nextInt(300) gives 0 to 299, so the delay spans 0 to 299000 ms; 42 gives 42000 ms.
            val delay = (Random().nextInt(300) * 1000).toLong()
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.debugFromSource(
                    AdConfig(adSpaceId),
                    "auto cache random delay $delay"
                )
            }
            // Only one load waits at a time: scheduling a second ad space before the first fires
            // drops the first.
            removeMessages(MSG_LOAD)
            val message = Message()
            message.what = MSG_LOAD

            val bundle = Bundle()
            bundle.putInt(MSG_CACHE, adSpaceId)
            message.data = bundle
            sendMessageDelayed(message, delay)
        } else {
            loadAd(adSpaceId)
        }
    }

    override fun handleMessage(msg: Message) {
        val bundle = msg.data
        if (bundle != null) {
            // A missing key reads as 0, and ids of 0 or less are ignored.
            val adSpace = bundle.getInt(MSG_CACHE, 0)
            if (adSpace > 0) {
                loadAd(adSpace)
            }
        }
    }
}
