package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.AdService
import com.gardavio.android.armada.api.AdStateListener
import com.gardavio.android.armada.api.InterstitialAd
import com.gardavio.android.armada.api.NativeAdData

/**
 * The ad slots as the materials reach them (FluytAdManager): which placement strategy applies now,
 * loading, fetching and releasing a slot's ad. The strategy says why ads may not show: only under
 * the default one are they requested and shown.
 */
interface BootCallbacks {

    /** Something a slot's session holds for its caller. */
    interface FluytAd

    /** Told of a native material fetched for a slot. */
    interface MaterialCallback : FluytAd {
        fun onMaterial(material: NativeAdData)
        fun onFailed()
    }

    fun getPlacementStrategy(): String
    fun isReady(i: Int): Boolean
    fun getSdkManager(): AdService
    fun getAdInfo(i: Int): InterstitialAd?
    fun requestMaterial(i: Int)
    fun finish(i: Int)
    fun requestMaterialWithCallback(i: Int, listener: AdStateListener?)
    fun fetchMaterial(i: Int, fetchCallback: MaterialCallback)

    // the names the materials use
    fun isCached(davinciId: Int): Boolean = isReady(davinciId)
    fun getPlacement(): String = getPlacementStrategy()
    fun loadAd(davinciId: Int, listener: AdStateListener?) = requestMaterialWithCallback(davinciId, listener)
    fun createAd(davinciId: Int): InterstitialAd? = getAdInfo(davinciId)

    companion object {
        private const val DEFAULT = "default"
        private const val NO_NETWORK = "no_network"
        private const val NOT_INITIALIZED = "not_init"
        private const val NOT_ACTIVATED = "not_activate"
        private const val DISABLED = "disable"

        @JvmStatic fun defaultStrategy() = DEFAULT
        @JvmStatic fun noNetworkStrategy() = NO_NETWORK
        @JvmStatic fun notInitializedStrategy() = NOT_INITIALIZED
        @JvmStatic fun notActivatedStrategy() = NOT_ACTIVATED
        @JvmStatic fun disabledStrategy() = DISABLED

        /** The placement under which materials are requested and shown. */
        @JvmStatic fun getPlacementKey() = DEFAULT
        @JvmStatic fun getDefaultPlacement() = DEFAULT
        @JvmStatic fun getOfflinePlacement() = NO_NETWORK
        @JvmStatic fun getUninitPlacement() = NOT_INITIALIZED

        val defaultEndpoint: String get() = DEFAULT
        val offlineEndpoint: String get() = NO_NETWORK
        val fallbackEndpoint: String get() = NOT_INITIALIZED

        /** The app's main screen (its class name), where the exit material may follow a back press. */
        private var mainActivity = "com.daltedex.smartdialer.home.HomeActivity"

        @JvmStatic
        fun getMainActivityName(): String = mainActivity

        @JvmStatic
        fun setMainActivityName(name: String) {
            mainActivity = name
        }
    }
}
