package com.dorvitec.business.core

import com.dorvitec.business.core.material.MaterialManager
import com.dorvitec.business.core.material.StayTracker
import com.dorvitec.business.core.material.splash.SplashSettings

/** The base screens' ads: the material they load and show, the splash settings, the main screen's stay. */
class AdManager private constructor() {
    private val materialManager = MaterialManager()
    private val splashSettings = SplashSettings()
    private val stayTracker = StayTracker()

    fun getMaterialManager(): MaterialManager = materialManager

    fun getSplashSettings(): SplashSettings = splashSettings

    fun getStayTracker(): StayTracker = stayTracker

    fun setShowCountdown(show: Boolean) {
        splashSettings.showCountdown = show
    }

    /** A splash ad is there to show: the countdown screen's, or a cached material. */
    fun isSplashLoaded(): Boolean = splashSettings.isReady() || materialManager.isAvailable()

    companion object {
        @JvmStatic
        val instance: AdManager by lazy { AdManager() }
    }
}
