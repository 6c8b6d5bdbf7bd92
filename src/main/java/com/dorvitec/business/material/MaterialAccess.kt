package com.dorvitec.business.material

import com.dorvitec.business.func.fluyt.getAdFactory
import com.dorvitec.business.wwkk

/** The app's material manager (AppMaterialManager), created and registered on first use. */
fun wwkk.getMaterialManager(): MaterialManager {
    wwkk.AppSdkRegistry.find(MaterialManager::class.java)?.let { return it }
    AppMaterialManager.register()
    return wwkk.AppSdkRegistry.find(MaterialManager::class.java)!!
}

/** Loads the ads of every slot the app config names, so the materials find them cached. */
class MaterialPreloader internal constructor() {
    fun preload() {
        val config = wwkk.getRemoteConfig().materialConfig ?: return
        val slots = listOfNotNull(config.enterSkipAd, config.enterAd, config.exitAd, config.resumeAd) +
            (config.otherAds ?: emptyList())
        val factory = wwkk.getAdFactory()
        slots.map { it.davinciId }.filter { it != 0 }.distinct().forEach { factory.requestMaterial(it) }
    }
}

private val materialPreloader = MaterialPreloader()

fun wwkk.getMaterialPreloader(): MaterialPreloader = materialPreloader
