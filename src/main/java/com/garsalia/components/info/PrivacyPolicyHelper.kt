/*
 * Keeps one helper per process that sends consent changes both to stored settings and to an
 * optional event tracker. It answers consent queries by pairing a stored flag with whether the
 * current country counts as a GDPR region. The country comes from settings first, then from
 * RegionResolver, else "OTHER". Until init attaches a tracker, consent writes still reach
 * settings, but tracker calls and event recording do nothing.
 */
package com.garsalia.components.info

import android.content.Context
import android.text.TextUtils
import com.garsalia.components.info.area.PrivacyCountryRegions
import com.garsalia.components.info.settings.PrivacyPolicySettings
import com.garsalia.components.info.util.RegionResolver

class PrivacyPolicyHelper private constructor(
    context: Context,
) {
    /**
     * The singleton keeps the application context rather than whatever context its first caller
     * passed.
     */
    private val appContext = context.applicationContext
    private var settings: PrivacyPolicySettings? = PrivacyPolicySettings(appContext)
    private var assist: PrivacyEventTracker? = null

    private object HOLDER {
        var INSTANCE: PrivacyPolicyHelper? = null
    }

    companion object {
        /**
         * Checks once without the lock and again inside it, so concurrent first calls build only
         * one helper; later calls ignore the context they pass.
         */
        fun getInstance(context: Context): PrivacyPolicyHelper =
            HOLDER.INSTANCE ?: synchronized(this) {
                HOLDER.INSTANCE ?: PrivacyPolicyHelper(context).also { HOLDER.INSTANCE = it }
            }

        /**
         * Calling init again swaps the tracker on the same instance.
         */
        fun init(context: Context, assist: PrivacyEventTracker) {
            val helper = getInstance(context)
            helper.setAssist(assist)
        }
    }

    private fun getSettings(): PrivacyPolicySettings =
        settings ?: PrivacyPolicySettings(appContext).also { settings = it }

    /**
     * Writes the advertisement-subscription flag that isPersonalizedAllowed reads;
     * isConsentAccepted reads the flag that setConsent writes instead.
     */
    fun updateConsent(consent: Boolean) {
        assist?.setAnalyticsEnabled(consent)
        getSettings().setSubscribeAdvertisement(consent)
    }

    fun isConsentAccepted(): Boolean {
        val isGDPR = isGdprRegion()
        return getSettings().isPrivacyDpCollectEnabled(isGDPR)
    }

    fun isPersonalizedAllowed(): Boolean {
        val isGDPR = isGdprRegion()
        return getSettings().isSubscribeAdvertisementEnabled(isGDPR)
    }

    /**
     * A country with no region entry counts as non-GDPR.
     */
    fun isGdprRegion(): Boolean =
        PrivacyCountryRegions.getPrivacyCountryRegions(getCountry())?.supportGDPR() ?: false

    // Stored region first, then the resolved one, else "OTHER".
    fun getCountry(): String {
        var country: String? = getSettings().getUserCurrentCountryRegions()
        if (!TextUtils.isEmpty(country)) {
            return country!!
        }

        // Example: with nothing stored and an empty resolver result, the country is "OTHER", which
        // isGdprRegion then looks up like any other code.
        country = RegionResolver.getServerRegion(appContext)
        return if (!TextUtils.isEmpty(country)) country!! else "OTHER"
    }

    fun getAssistName(): String? = assist?.getPolicyUrl()

    fun setConsent(consent: Boolean) {
        assist?.setPersonalizedAds(consent)
        getSettings().setPrivacyDpCollect(consent)
    }

    private fun setAssist(tracker: PrivacyEventTracker) {
        assist = tracker
    }

    /**
     * This method and recordEventValues do nothing until init has attached a tracker.
     */
    fun recordEvent(
        type: String,
        path: String,
        value: String,
    ) {
        assist?.trackEvent(type, path, value)
    }

    fun recordEventValues(
        type: String,
        path: String,
        values: Map<String, Any>,
    ) {
        assist?.trackEventWithParams(type, path, values)
    }
}
