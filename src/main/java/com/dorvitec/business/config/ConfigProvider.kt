package com.dorvitec.business.config

import com.dorvitec.business.dpro.DproPolicy
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.RegionInfo

/** The app's settings for the business layer (NoopConfig when the app gives none). */
interface ConfigProvider {
    fun resolveRegionInfo(region: Region): RegionInfo
    fun getBaseUrl(): String?
    fun setDebug(debug: Boolean)
    fun getAllowedDomains(): ArrayList<String>?
    fun getPolicy(): DproPolicy?
    fun getPrivacyUrl(): String?
    fun getAppName(): String
    fun getEnabled(): Boolean

    /** A server parameter by name (the remote settings), [def] when it was not sent. */
    fun getString(key: String, def: String): String = com.dorvitec.business.wwkk.getConfig().getString(key, def)
}
