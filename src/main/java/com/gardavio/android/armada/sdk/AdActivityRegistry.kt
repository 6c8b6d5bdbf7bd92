/*
 * Holds a fixed set of fully qualified activity class names and answers whether a given name is
 * one of them. The set is filled once by the constructor and never changed afterwards. The single
 * shared instance is created lazily under synchronization, so every caller reads the same list.
 */
package com.gardavio.android.armada.sdk

import kotlin.LazyThreadSafetyMode

class AdActivityRegistry private constructor() {

    /**
     * Written only in init. Lookups compare whole strings, so callers must pass the exact fully
     * qualified class name, such as the value of Class.name, and not a simple name.
     */
    private val activityNames: ArrayList<String>

    init {
        activityNames = arrayListOf()
        activityNames.add("com.facebook.ads.InterstitialAdActivity")
        activityNames.add("com.google.android.gms.ads.AdActivity")
        activityNames.add("com.mopub.mobileads.MoPubActivity")
        activityNames.add("com.mopub.mobileads.MraidVideoPlayerActivity")
        activityNames.add("com.mopub.common.privacy.ConsentDialogActivity")
        activityNames.add("com.mopub.mobileads.MraidActivity")
        activityNames.add("com.applovin.adview.AppLovinInterstitialActivity")
        activityNames.add("com.applovin.adview.AppLovinConfirmationActivity")
        activityNames.add("com.gardavio.android.armada.impl.MaterialPopupActivity")
        activityNames.add("com.gardavio.android.armada.impl.ExternalMaterialPopupActivity")
        activityNames.add("com.unity3d.ads.adunit.AdUnitActivity")
        activityNames.add("com.unity3d.ads.adunit.AdUnitTransparentActivity")
        activityNames.add("com.unity3d.ads.adunit.AdUnitTransparentSoftwareActivity")
        activityNames.add("com.unity3d.ads.adunit.AdUnitSoftwareActivity")
        activityNames.add("com.gardavio.android.armada.impl.unity.UnityEntryActivity")
        activityNames.add("com.gardavio.android.armada.impl.ZoomMaterialPopupActivity")
        activityNames.add("com.gardavio.android.armada.impl.SwipeLeftMaterialPopupActivity")
    }

    /**
     * Linear scan with exact, case-sensitive equality, so a simple name like "AdActivity" returns
     * false even though a full name ending in it is present.
     */
    fun isAdActivity(fullActivityName: String): Boolean {
        return activityNames.contains(fullActivityName)
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdActivityRegistry() }

    }

}
