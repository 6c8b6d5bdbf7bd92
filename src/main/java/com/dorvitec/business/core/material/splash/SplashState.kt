package com.dorvitec.business.core.material.splash

/** This start's splash: when its steps happened, whether it timed out or finished, its ad. */
class SplashState {
    val times = HashMap<String, Long>()
    var timedOut = false
    var isDone = false
    var adId = 0
    var placement: String? = null

    companion object {
        @JvmField
        val state = SplashState()
    }
}
