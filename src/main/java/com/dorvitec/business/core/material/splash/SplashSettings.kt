package com.dorvitec.business.core.material.splash

import com.dorvitec.business.func.material.enterskip.OnFinishListener
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.wwkk

/** The splash countdown screen with its ad (SplashCounterMaterial), as the launch screen drives it. */
class SplashSettings {
    var showCountdown = true

    /** The config names a splash ad slot. */
    fun isEnabled(): Boolean = (wwkk.getConfig().getMaterialConfig()?.enterSkipAd?.davinciId ?: 0) > 0

    /** The countdown screen's ad has loaded. */
    fun isReady(): Boolean = SplashCounterMaterial.getInstance().isLoaded()

    fun setSkipEnabled(enabled: Boolean) = SplashCounterMaterial.getInstance().setSkipVisible(enabled)

    fun setOnFinishListener(listener: OnFinishListener?) = SplashCounterMaterial.getInstance().setOnFinishListener(listener)

    /** Stops the countdown. */
    fun dismiss() = SplashCounterMaterial.getInstance().dismiss()
}
