/*
 * Implements ConfigProvider with inert answers: each getter returns null, an empty string or
 * false, and setDebug does nothing.
 */
package com.dorvitec.business.base

import com.dorvitec.business.config.ConfigProvider
import com.dorvitec.business.dpro.DproPolicy
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.RegionInfo

class NoopConfig : ConfigProvider {
    class EmptyRegionInfo : RegionInfo {
        override val regionCode = ""
        override val regionName = ""
    }

    /**
     * Builds a new EmptyRegionInfo on each call, whatever the region, so its code and name are
     * always empty strings.
     */
    override fun resolveRegionInfo(region: Region): RegionInfo {
        return EmptyRegionInfo()
    }

    override fun getBaseUrl(): String? = null
    override fun setDebug(debug: Boolean) = Unit
    override fun getAllowedDomains(): ArrayList<String>? = null
    override fun getPolicy(): DproPolicy? = null
    override fun getPrivacyUrl(): String? = null
    override fun getAppName(): String = ""
    override fun getEnabled(): Boolean = false
}
