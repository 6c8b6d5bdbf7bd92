/*
 * Manages one enter-type popup ad on top of BaseMaterial. Its slot config comes from setMaterial
 * or, when none has been set, lazily from the remote material config's enterAd, and the result is
 * kept for later calls. popupShown becomes true when the base class reports a shown material and
 * false after each checkAndRequestMaterial, so it tracks the current request cycle. The placement
 * depends on whether the ad factory has the slot's ad cached.
 */
package com.dorvitec.business.popup.fluyt

import com.android.fluyt.sdk.SdkState
import com.gardavio.android.armada.api.InterstitialAd
import com.dorvitec.business.wwkk
import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.func.fluyt.BootCallbacks
import com.dorvitec.business.func.fluyt.getAdFactory
import com.dorvitec.business.material.BaseMaterial
import com.dorvitec.business.utils.Utils

class FluytPopupController private constructor() : BaseMaterial() {

    private var slotConfig: RemoteConfig.AdSlotConfig? = null

    fun setMaterial(material: RemoteConfig.AdSlotConfig?) {
        slotConfig = material
    }

    private var popupShown = false

    fun hasActiveMaterial(): Boolean {
        val config = getMaterialInfo() ?: return false
        return wwkk.getAdFactory().isCached(config.davinciId)
    }

    fun isPopupShown(): Boolean {
        return popupShown
    }

    companion object {
        @Volatile
        private var instance: FluytPopupController? = null

        /**
         * Built while the companion initialises, when instance is still null, so one controller is
         * created up front and getInstance returns it without locking.
         */
        private val sharedInstance = instance ?: synchronized(this) {
            instance ?: FluytPopupController().also { instance = it }
        }

        fun getInstance(): FluytPopupController {
            return sharedInstance
        }
    }

    override fun onMaterialShown(popupMaterial: InterstitialAd) {
        super.onMaterialShown(popupMaterial)
        this.popupShown = true
    }

    /**
     * With the slot's ad cached, the placement comes from resolveEndpoint; otherwise it comes from
     * the ad factory.
     */
    override fun getPlacement(): String {
        return if(hasActiveMaterial()) {
            return resolveEndpoint()
        }else wwkk.getAdFactory().getPlacement()
    }

    override fun checkAndRequestMaterial() {
        // When the tracker's adspace is 0, the slot's davinciId becomes its payload before the
        // base request runs.
        if (FluytPopupTracker.getTracker().adspace == 0) {
            FluytPopupTracker.getTracker().payload = getMaterialInfo()!!.davinciId
        }
        super.checkAndRequestMaterial()
        this.popupShown = false
    }

    /**
     * The type key is written first, so a raw usage map holding the same key replaces "enter".
     */
    override fun getUsageMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        map[materialTypeKey] = "enter"
        if (this.getRawUsageMap() != null) {
            map.putAll(this.getRawUsageMap()!!)
        }
        return map
    }

    override fun getMaterialInfo(): RemoteConfig.AdSlotConfig? {
        if (slotConfig == null) {
            val materialConfig = wwkk.remoteConfig().materialConfig
            slotConfig = materialConfig?.enterAd
        }
        return slotConfig
    }

    /**
     * The network check picks the default or offline endpoint, but the init status overrides it: a
     * null or NONE base init status returns the fallback endpoint whatever the network state.
     */
    private fun resolveEndpoint(): String {
        var s = BootCallbacks.defaultEndpoint
        if (!Utils.isNetworkAvailable(wwkk.app().applicationContext)) {
            s = BootCallbacks.offlineEndpoint
        }
        return if (wwkk.baseInitStatus() == null || wwkk.baseInitStatus() == wwkk.WKBaseInitStatus.NONE) {
            BootCallbacks.fallbackEndpoint
        } else s
    }

}
