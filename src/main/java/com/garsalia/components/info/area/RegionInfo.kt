package com.garsalia.components.info.area

import android.content.Context
import com.garsalia.components.info.PrivacyTextSource
import com.garsalia.components.info.settings.PrivacySetting

/**
 * 区域
 */
interface RegionInfo {

    /**
     * 获取区域编码
     *
     * @return 区域编码
     */
    val id: String

    /**
     * 是否支持 GDPR
     *
     * @return 是否支持 GDPR
     */
    fun supportGDPR(): Boolean

    /**
     * 获取该区域内的国家或地区
     *
     * @return 该区域内的国家或地区
     */
    val countrys: Array<CountryInfo>?

    /** The setting that stores the country chosen in this region. */
    val countrySetting: PrivacySetting

    /** The region's display name. */
    fun getName(context: Context): String

    /** The region's privacy policy address, one field of the text source. */
    fun getRegionURL(regionURL: PrivacyTextSource): String

    /** The country preselected for this region on this device. */
    fun getDefaultCountryCode(context: Context): String
}
