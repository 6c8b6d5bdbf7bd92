/*
 * Serves as the empty ad service that SdkState answers slots with until the ad SDK starts. Every
 * slot reports not loaded and not showing, with no ad list and no interstitial, and load and
 * destroy requests are ignored. Only setListener writes shared state.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.AdErrorInfo
import com.gardavio.android.armada.api.AdService
import com.gardavio.android.armada.api.AdStateListener
import com.gardavio.android.armada.api.InterstitialAd
import com.gardavio.android.armada.api.NativeAdData

class AdModuleRegistry : AdService {

    /**
     * Keeps any earlier listener when listener is null. In both cases it resets the slot's
     * SdkState.timerRegistry entry to 0L.
     */
    override fun setListener(slot: Int, listener: AdStateListener?) {
        if (listener != null) {
            SdkState.listenerRegistry[slot] = listener
        }
        SdkState.timerRegistry[slot] = 0L
    }

    override fun getAdSlot(slot: Int): InterstitialAd? = null

    override fun destroySlot(slot: Int) = Unit

    /**
     * Returns a new non-null info per call whose error name is null.
     */
    override fun getAdInfo(slot: Int): AdErrorInfo? = NullNameProvider()

    override fun loadSlot(slot: Int) = Unit

    override fun isLoaded(slot: Int): Boolean = false

    override fun getAdList(slot: Int): List<NativeAdData>? = null

    override fun isShowing(slot: Int): Boolean = false
}
