package com.dorvitec.business.core.material

import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.material.BaseMaterial
import com.dorvitec.business.wwkk

/**
 * The base screens' material: the slot preloaded for the screen, else the config's splash slot;
 * loaded through [checkAndRequestMaterial], shown through [checkAndShowMaterial].
 */
open class MaterialManager : BaseMaterial() {

    /** Told whether the material loaded (or showed). */
    interface MaterialCallback : BaseMaterial.MaterialCallback

    private var preloadSlot: RemoteConfig.AdSlotConfig? = null

    fun setPreloadSlot(slot: RemoteConfig.AdSlotConfig?) {
        preloadSlot = slot
    }

    fun setLoadCallback(callback: MaterialCallback?) {
        loadCallback = callback
    }

    override fun getMaterialInfo(): RemoteConfig.AdSlotConfig? =
        preloadSlot ?: wwkk.getConfig().getMaterialConfig()?.enterSkipAd
}
