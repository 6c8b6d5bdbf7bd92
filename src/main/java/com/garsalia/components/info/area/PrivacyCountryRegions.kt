/*
 * Defines three privacy regions, each tying a settings entry, a display string, an optional
 * country list, a GDPR flag and one field of a PrivacyTextSource. getDefaultCountryCode narrows a
 * region's country list to one country code by trying, in order, a single-entry list, a match on
 * the value from RegionResolver.getMncCode, a match on RegionResolver.getLocaleTag and finally the
 * default Locale country. The companion maps a country code, locale or mcc string to a region id
 * by scanning the regions in declaration order. It also maps an id back to its constant through a
 * map filled once when the companion is initialized.
 */
package com.garsalia.components.info.area

import android.content.Context
import android.text.TextUtils
import com.garsalia.components.info.PrivacyTextSource
import com.garsalia.components.info.R
import com.garsalia.components.info.settings.PrivacySetting
import com.garsalia.components.info.settings.SettingEntry
import com.garsalia.components.info.util.CountryGroups
import com.garsalia.components.info.util.RegionResolver
import java.util.Arrays
import java.util.HashMap
import java.util.Locale

/**
 * 地区区域类型。
 */
enum class PrivacyCountryRegions : RegionInfo {
    US {
        /**
         * 国家设置
         */
        override val countrySetting: PrivacySetting
            get() = SettingEntry.COUNTRY_REGIONS_US_LOCALE_COUNTRY

        /**
         * 地区对应国家。
         */
        override val countrys: Array<CountryInfo>?
            get() = CountryGroups.instance.getUnitedStatesCountries()

        /**
         * 地区展示的名称。
         */
        override fun getName(context: Context): String {
            return context.getString(R.string.country_region_us)
        }

        override val id: String
            get() = "US"

        /**
         * 地区对应地址。
         */
        override fun getRegionURL(regionURL: PrivacyTextSource): String {
            // US picks the title field of the source, while EEA picks content and OTHER picks
            // actionLabel. The same source therefore yields a different string for each region.
            return regionURL.title
        }

        /**
         * 是否支持GDPR。
         */
        override fun supportGDPR(): Boolean {
            return true
        }
    },

    EEA {
        /**
         * 国家设置
         */
        override val countrySetting: PrivacySetting
            get() = SettingEntry.COUNTRY_REGIONS_EEA_LOCALE_COUNTRY

        /**
         * 地区对应国家。
         */
        override val countrys: Array<CountryInfo>?
            get() = CountryGroups.instance.getEuropeanCountries()

        /**
         * 地区展示的名称。
         */
        override fun getName(context: Context): String {
            return context.getString(R.string.country_region_eu)
        }

        override val id: String
            get() = "EEA"

        /**
         * 地区对应地址。
         */
        override fun getRegionURL(regionURL: PrivacyTextSource): String {
            return regionURL.content
        }

        /**
         * 是否支持GDPR。
         */
        override fun supportGDPR(): Boolean {
            return true
        }
    },

    OTHER {
        /**
         * 国家设置
         */
        override val countrySetting: PrivacySetting
            get() = SettingEntry.COUNTRY_REGIONS_OTHER_LOCALE_COUNTRY

        /**
         * 地区展示的名称。
         */
        override fun getName(context: Context): String {
            return context.getString(R.string.country_region_other)
        }

        /**
         * 地区对应地址。
         */
        override fun getRegionURL(regionURL: PrivacyTextSource): String {
            return regionURL.actionLabel
        }

        /**
         * 地区对应国家。
         */
        override val countrys: Array<CountryInfo>?
            get() = null

        // OTHER has a null country list, so getDefaultCountryCode returns "" for it. The
        // companion's country code, locale and mcc scans also never return "OTHER".
        override val id: String
            get() = "OTHER"

        /**
         * 是否支持GDPR。
         */
        override fun supportGDPR(): Boolean {
            // OTHER is the only region that reports no GDPR support.
            return false
        }
    };

    /**
     * Returns "" when the region has no country list, the list is empty, or no step finds a match.
     * Each later step runs only when every earlier one found nothing, and within a step the first
     * matching country in list order wins.
     */
    override fun getDefaultCountryCode(context: Context): String {
        val countrys = countrys ?: return ""
        if (countrys.isEmpty()) {
            return ""
        }
        var defaultCounrty: CountryInfo? = null
        // A one-country list returns that country at once, without reading any device value.
        if (countrys.size == 1) {
            defaultCounrty = countrys[0]
        }
        if (defaultCounrty != null) {
            return defaultCounrty.countryCode
        }
        // 尝试从mcc中查找地区。
        val mcc: String = RegionResolver.getMncCode(context)
        if (!TextUtils.isEmpty(mcc)) {
            for (country in countrys) {
                // Arrays.binarySearch gives a defined answer only when each country's countryMcc
                // array is sorted ascending; a negative result means the value is absent.
                if (Arrays.binarySearch(country.countryMcc, mcc) >= 0) {
                    defaultCounrty = country
                    break
                }
            }
        }
        if (defaultCounrty != null) {
            return defaultCounrty.countryCode
        }
        // 使用LOCALE再查找一次。
        val locale: String = RegionResolver.getLocaleTag(context).lowercase(Locale.getDefault())
        if (!TextUtils.isEmpty(locale)) {
            for (country in countrys) {
                if (locale.equals(country.locale, ignoreCase = true)) {
                    defaultCounrty = country
                    break
                }
            }
        }
        if (defaultCounrty != null) {
            return defaultCounrty.countryCode
        }

        // COUNTRY
        val countryCode: String = Locale.getDefault().country
        if (!TextUtils.isEmpty(countryCode)) {
            for (country in countrys) {
                if (countryCode.equals(country.countryCode, ignoreCase = true)) {
                    defaultCounrty = country
                    break
                }
            }
        }
        return defaultCounrty?.countryCode ?: ""
    }

    companion object {
        /**
         * Maps each id to its region, with one entry per constant added in init; nothing shown
         * writes to it afterwards.
         */
        private val sLeagueHashMap = HashMap<String, PrivacyCountryRegions>()

        init {
            for (region in PrivacyCountryRegions.values()) {
                sLeagueHashMap[region.id] = region
            }
        }

        /**
         * 根据国家码，查找对应地区。
         */
        @JvmStatic
        fun getCountryRegionsByCountryCode(countryCode: String): String? {
            if (TextUtils.isEmpty(countryCode)) {
                return null
            }
            // Scans US, then EEA, then OTHER, so a code present in two lists resolves to the
            // earlier region. Matching ignores case, so "us" and "US" find the same region.
            val regions: Array<out PrivacyCountryRegions> =
                PrivacyCountryRegions.values()
            for (region in regions) {
                val countrys: Array<CountryInfo>? = region.countrys
                if (countrys != null) {
                    for (country in countrys) {
                        if (countryCode.equals(country.countryCode, ignoreCase = true)) {
                            return region.id
                        }
                    }
                }
            }
            return null
        }

        /**
         * 根据Locale，查找对应地区。
         */
        @JvmStatic
        fun getCountryRegionsByLocale(locale: String): String? {
            if (TextUtils.isEmpty(locale)) {
                return null
            }
            // Same scan as the lookup by country code, but it compares the whole locale string
            // with each country's locale, ignoring case.
            val regions: Array<out PrivacyCountryRegions> =
                PrivacyCountryRegions.values()
            for (region in regions) {
                val countrys: Array<CountryInfo>? = region.countrys
                if (countrys != null) {
                    for (country in countrys) {
                        if (locale.equals(country.locale, ignoreCase = true)) {
                            return region.id
                        }
                    }
                }
            }
            return null
        }

        /**
         * 根据Mcc，查找对应地区。
         */
        @JvmStatic
        fun getCountryRegionsByMcc(mcc: String?): String? {
            if (TextUtils.isEmpty(mcc)) {
                return null
            }
            // A null or empty mcc has already returned null, so binarySearch only ever receives a
            // non-empty key.
            val regions: Array<out PrivacyCountryRegions> =
                PrivacyCountryRegions.values()
            for (region in regions) {
                val countrys: Array<CountryInfo>? = region.countrys
                if (countrys != null) {
                    for (country in countrys) {
                        if (Arrays.binarySearch(country.countryMcc, mcc) >= 0) {
                            return region.id
                        }
                    }
                }
            }
            return null
        }

        /**
         * 根据地区标识符，查找对应地区。
         */
        @JvmStatic
        fun getPrivacyCountryRegions(id: String): PrivacyCountryRegions? {
            if (TextUtils.isEmpty(id)) {
                return null
            }
            // Unlike the scans above, this lookup is exact and case-sensitive: "EEA" finds a
            // region but "eea" returns null.
            return sLeagueHashMap[id]
        }

        /**
         * 返回全部地区。
         */
        @JvmStatic
        fun getPrivacyCountryRegions(): Array<RegionInfo> {
            // Builds a new array on each call, in declaration order US, EEA, OTHER.
            val regions: MutableList<RegionInfo> = java.util.ArrayList()
            val values: Array<out PrivacyCountryRegions> =
                PrivacyCountryRegions.values()
            for (r in values) {
                regions.add(r)
            }
            return regions.toTypedArray<RegionInfo>()
        }
    }
}
