package com.gardavio.android.armada.api

/**
 * Ad sources (AdLoader) that need special handling in a native layout: the one whose ads must not
 * have their views registered for clicks, and the ones that bring their own ad-choice view, opt-out
 * icon or brand logo. The host registers them with the networks it brings; unset, no source is
 * special.
 */
object AdTypes {
    private var noRegisterType: AdLoader? = null
    private var adChoiceType: AdLoader? = null
    private var optOutType: AdLoader? = null
    private var flurryType: AdLoader? = null

    @JvmStatic
    fun register(noRegister: AdLoader?, adChoice: AdLoader?, optOut: AdLoader?, brandLogo: AdLoader?) {
        noRegisterType = noRegister
        adChoiceType = adChoice
        optOutType = optOut
        flurryType = brandLogo
    }

    @JvmStatic
    fun getNoRegisterType(): AdLoader? = noRegisterType

    @JvmStatic
    fun getAdChoiceType(): AdLoader? = adChoiceType

    @JvmStatic
    fun getOptOutType(): AdLoader? = optOutType

    @JvmStatic
    fun getFlurryType(): AdLoader? = flurryType
}
