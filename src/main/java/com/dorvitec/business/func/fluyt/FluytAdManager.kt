/*
 * Single shared bridge between the app's ad slots and the ad SDK registry. Construction reads slot
 * configs from remote settings, keys them by id and registers each slot with ArmadaManager. The
 * BootCallbacks overrides pass readiness checks, slot lookups, listeners and loading on to
 * SdkState.moduleRegistry() for the given slot id. fetchMaterial keeps its callback in an
 * AdSession keyed by slot id, and finish removes and releases that session.
 */
package com.dorvitec.business.func.fluyt

import com.android.fluyt.sdk.SdkState
import com.gardavio.android.armada.api.AdService
import com.gardavio.android.armada.api.AdStateListener
import com.gardavio.android.armada.api.InterstitialAd
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.api.ShowCallback
import com.gardavio.android.armada.api.AdChoicesPlacement
import com.gardavio.android.armada.api.AdSize
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.InterstitialAdFetcher
import com.gardavio.android.armada.sdk.NativeAdFetcher
import com.gardavio.android.armada.standin.StandInNetwork
import com.dorvitec.business.base.RemoteConfig.AdSlotConfig
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

class FluytAdManager private constructor() :BootCallbacks {
    /**
     * Sessions are keyed by slot id. createSession overwrites any entry for the same id, and
     * within this class only finish releases a session.
     */
    private val sessions =
        ConcurrentHashMap<Int, AdSession>()
    private var adsById: HashMap<Int, AdSlotConfig>
    private var ads: MutableList<AdSlotConfig>

    private fun <T : BootCallbacks.FluytAd> findAd(link: Int): T? {
        return sessions[link]?.getAd()
    }

    /**
     * The checks run in order and each match overwrites the previous one, so the last applicable
     * one wins: disabled over not activated over not initialized over no network. Example: offline
     * and not activated returns notActivatedStrategy.
     */
    override fun getPlacementStrategy(): String {
        var strategy = BootCallbacks.defaultStrategy()
        if (!Utils.isNetworkAvailable(wwkk.app().applicationContext)) {
            strategy = BootCallbacks.noNetworkStrategy()
        }

        if(wwkk.initStatus()==null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE){
            strategy = BootCallbacks.notInitializedStrategy()
        }

        if (!ActivateHelper.isActivated(wwkk.app())) {
            strategy = BootCallbacks.notActivatedStrategy()
        }
        if (isMonetizationDisabled()) {
            strategy = BootCallbacks.disabledStrategy()
        }
        return strategy
    }

    override fun isReady(i: Int): Boolean {
        return SdkState.moduleRegistry().isLoaded(i)
    }

    override fun getSdkManager(): AdService {
        return SdkState.moduleRegistry()
    }

    override fun getAdInfo(i: Int): InterstitialAd? {
        return SdkState.moduleRegistry().getAdSlot(i)
    }

    override fun requestMaterial(i: Int) {
        requestMaterialWithCallback(i, null)
    }

    /**
     * The slot is handed back to the registry to load. The session then leaves the map before it
     * is released, so findAd for this id returns null from then on.
     */
    override fun finish(i: Int) {
        wwkk.logD("finish->$i")
        SdkState.moduleRegistry().loadSlot(i)
        val session = sessions[i] ?: null
        sessions.remove(i)
        session?.release()
    }

    fun getFirstMaterial(i: Int): NativeAdData? {
        val list = SdkState.moduleRegistry().getAdList(i)
        return if (list != null && list.size > 0) {
            list[0]
        } else {
            null
        }
    }

    /**
     * Only the exact value 1 disables monetization. "0", "2" or the default give false, and a
     * non-numeric string such as "yes" throws NumberFormatException, which is swallowed and also
     * gives false.
     */
    private fun isMonetizationDisabled(): Boolean {
        var isDisable = false
        try {
            val config =
                wwkk.configProvider()
                    .getString("disable_monetization_strategy", "0").toInt()
            isDisable = config == 1
        } catch (e: NumberFormatException) {
        }
        return isDisable
    }

    /**
     * Registers the listener for the slot with the registry; a null listener is passed on as is.
     * Any exception is printed and never thrown to the caller.
     */
    override fun requestMaterialWithCallback(i: Int, listener: AdStateListener?) {
        try {
            wwkk.logI("requestMaterialBySourceName->$i")
            if (SdkState.moduleRegistry()!= null) {
                SdkState.moduleRegistry().setListener(i,listener)
            } else {
                wwkk.logW("Fluyt.armadaManager is initializing!!!")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A material that is already loaded is delivered at once, and no session is made. Otherwise
     * the callback is looked up by id on each event, so after finish releases the session, later
     * events find nothing to call. On close, the first material is delivered, or onFailed is
     * called when there is none.
     */
    override fun fetchMaterial(i: Int, fetchCallback: BootCallbacks.MaterialCallback) {
        val first = getFirstMaterial(i)
        if(first!=null){
            fetchCallback.onMaterial(first)
            return
        }
        createSession(i, null, null, fetchCallback)
        requestMaterialWithCallback(i, object : AdStateListener {
            override fun onAdLoaded() {
                findAd<BootCallbacks.MaterialCallback>(i)?.onFailed()
            }

            override fun onAdClosed() {
                val callback = findAd<BootCallbacks.MaterialCallback>(i)
                val material = getFirstMaterial(i)
                if(material!=null){
                    callback?.onMaterial(material)
                }else{
                    callback?.onFailed()
                }

            }
        })
    }

    private fun createSession(
        i: Int,
        loadCallback: LoadCallback?,
        showCallback: ShowCallback?,
        ad: BootCallbacks.FluytAd?
    ): AdSession {
        val session = AdSession(
            i,
            ResettableAdCallback(loadCallback),
            ResettableAdLoadCallback(showCallback),
            ad
        )
        sessions[i] = this.let { session }
        return session
    }

    companion object {

        @Volatile
        private var instance: FluytAdManager? = null

        // Creates the shared instance on first use and registers it.
        fun ensureInstance() {
            // The volatile field and the second null check inside the lock make concurrent first
            // calls build one instance. Registration itself runs on every call, not only the
            // first.
            wwkk.AppSdkRegistry.register(instance ?: synchronized(this) {
                instance ?: FluytAdManager().also { instance = it }
            })
        }
    }

    /**
     * Each config field is read in its own try, so an exception on one, such as exitAd, still
     * keeps enterSkipAd, enterAd, resumeAd and otherAds.
     */
    init{
        val list = ArrayList<AdSlotConfig>()
        try {
            val ads = wwkk.remoteSettings().materialConfig ?: null
            ads?.enterSkipAd?.let { list.add(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val ads = wwkk.remoteSettings().materialConfig ?: null
            ads?.exitAd?.let { list.add(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val ads = wwkk.remoteSettings().materialConfig ?: null
            ads?.enterAd?.let { list.add(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val ads = wwkk.remoteSettings().materialConfig ?: null
            ads?.resumeAd?.let { list.add(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val ads = wwkk.remoteSettings().materialConfig ?: null
            ads?.otherAds?.let { list.addAll(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        adsById = HashMap()
        ads = ArrayList()
        // init slot maps
        try {
            // Ids of 0 are skipped, and a repeated id keeps the config that comes last in list
            // order. Example: an exitAd and an otherAds entry both with id 5 leave only the
            // otherAds one. The whole registration shares one try, so an exception stops the slots
            // after it.
            list.forEach { cfg ->
                if(cfg.davinciId!=0) adsById[cfg.davinciId]=cfg
            }
            ads.addAll(adsById.values)
            // hand each slot to the ad SDK: a popup slot shows one full-screen ad, any other slot
            // lists native ads
            ads.forEach { cfg ->
                val popup = cfg.type == "popup"
                ArmadaManager.getInstance().registerSpace(
                    AdConfig(cfg.davinciId, cfg.type, 1, AdSize.Banner, AdChoicesPlacement.TR),
                    if (popup) InterstitialAdFetcher() else NativeAdFetcher(),
                    setOf(if (popup) StandInNetwork.INTERSTITIAL else StandInNetwork.NATIVE)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
