/*
 * Implements PrivacyEventTracker by passing each call on. The ad consent flag goes to SdkState.
 * Analytics enablement and the policy URL go to wwkk.getPrivacyTracker(). Events go to
 * wwkk.getAnalytics().
 */
package com.dorvitec.business.policy

import com.android.fluyt.sdk.SdkState
import com.garsalia.components.info.PrivacyEventTracker
import com.dorvitec.business.wwkk

class PolicyBridge : PrivacyEventTracker {
    override fun setPersonalizedAds(enabled: Boolean) {
        SdkState.setConsent(enabled)
    }

    override fun setAnalyticsEnabled(enabled: Boolean) {
        wwkk.getPrivacyTracker().setAnalyticsEnabled(enabled)
    }

    override fun trackEvent(type: String, path: String, value: String) {
        wwkk.getAnalytics().trackEvent(type, path, value)
    }

    override fun trackEventWithParams(type: String, path: String, values: Map<String, *>) {
        // The values are copied into a HashMap<String, Any?>, the map type that trackEvent takes
        // here.
        wwkk.getAnalytics().trackEvent(type, path, HashMap<String, Any?>(values))
    }

    override fun getPolicyUrl(): String {
        // A null URL is returned as "".
        return wwkk.getPrivacyTracker().getPolicyUrl() ?: ""
    }
}
