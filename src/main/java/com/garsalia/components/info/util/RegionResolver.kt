/*
 * Resolves a server region by trying three sources in order: the network operator code, the
 * configuration locale tag, and then the default locale's country. Each source is mapped through
 * PrivacyCountryRegions. The first non-empty result wins, and an empty string means nothing
 * matched. Debug logs are written only while ConsentHolder reports consent.
 */
package com.garsalia.components.info.util

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.garsalia.components.info.area.PrivacyCountryRegions
import java.util.Locale

/**
 * 获取服务器区域信息
 */
object RegionResolver {
    private val TAG = RegionResolver::class.java.simpleName

    /**
     * @return 已配置的服务器区域  否则为空
     */
    fun getServerRegion(context: Context): String {
        var serverRegion: String
        // get server region  as first
        serverRegion = regionFromMnc(context)

        // Each fallback runs only if the previous source gave an empty string. For example, with
        // no operator and an unmapped locale tag, the default country is looked up.
        if (TextUtils.isEmpty(serverRegion)) {
            // get server region  as second
            serverRegion = regionFromLocale(context)
        }

        if (TextUtils.isEmpty(serverRegion)) {
            // get server region  as third
            serverRegion = regionFromLocaleCountry(context)
        }

        return serverRegion
    }

    /**
     * @return 获取系统区域
     */
    fun getLocaleTag(context: Context?): String {
        // A null context or missing resources give an empty string, which regionFromLocale treats
        // as having no locale.
        if (context == null) {
            return ""
        }
        val res = context.resources
        if (res != null) {
            val locale = res.configuration.locale
            // The language and country are joined with a hyphen and lowercased, so en and US
            // become en-us. A locale with no country yields a trailing hyphen, as in en-.
            return (locale.language + "-" + locale.country).lowercase(Locale.getDefault())
        }
        return ""
    }

    /**
     * 获取服务器区域
     */
    private fun regionFromMnc(context: Context): String {
        // getMncCode can return the raw operator string when it is not in the expected form, so
        // the lookup key is not always three digits.
        val mnc = getMncCode(context)
        if (ConsentHolder.instance.isConsented()) {
            Log.d(TAG, "get server region by mnc mcc: $mnc")
        }

        if (TextUtils.isEmpty(mnc)) {
            return ""
        }

        // A null lookup result becomes empty so that getServerRegion moves on to the next source.
        val serverRegion = PrivacyCountryRegions.getCountryRegionsByMcc(mnc) ?: ""

        if (ConsentHolder.instance.isConsented()) {
            Log.d(TAG, "get server region by mnc result server region : $serverRegion")
        }

        return serverRegion
    }


    /**
     * 通过系统Locale来获取
     * en-us
     */
    private fun regionFromLocale(context: Context): String {
        val localeTag: String = getLocaleTag(context).lowercase(Locale.getDefault())

        var serverRegion = if (TextUtils.isEmpty(localeTag)) "" else {
            if (ConsentHolder.instance.isConsented()) {
                Log.d(TAG, "get server region by locale: locale = $localeTag")
            }
            PrivacyCountryRegions.getCountryRegionsByLocale(localeTag)
        }

        if (ConsentHolder.instance.isConsented()) {
            Log.d(TAG, "get server region by locale result server region : $serverRegion")
        }

        if (serverRegion == null) {
            serverRegion = ""
        }
        return serverRegion
    }

    /**
     * 通过locale.country来获取
     */
    private fun regionFromLocaleCountry(context: Context): String {
        // This reads the JVM default locale rather than the context's configuration, so context is
        // not used here.
        val currentLocale = Locale.getDefault()
        val country: String = currentLocale.country

        var serverRegion = if (TextUtils.isEmpty(country)) "" else {
            if (ConsentHolder.instance.isConsented()) {
                Log.d(TAG, "get server region by locale country = $country")
            }
            PrivacyCountryRegions.getCountryRegionsByCountryCode(country)
        }

        if (ConsentHolder.instance.isConsented()) {
            Log.d(TAG, "get server region by locale country result server region : $serverRegion")
        }

        if (serverRegion == null) {
            serverRegion = ""
        }
        return serverRegion
    }

    /**
     * 返回网络运营商代码的前三位, 无效时返回原值
     */
    fun getMncCode(context: Context): String {
        // If the TelephonyManager is missing, the result is an empty string, which falls through
        // and is returned unchanged.
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val networkOperator: String = if (manager != null) manager.networkOperator else ""

        if (!TextUtils.isEmpty(networkOperator)) {
            // Only 5- or 6-digit strings that do not start with 0 are accepted: 123456 gives 123.
            // Anything else is returned unchanged.
            if (networkOperator.matches(Regex("[1-9][0-9]+")) && networkOperator.length >= 5 && networkOperator.length <= 6) {
                return networkOperator.substring(0, 3)
            }
        }

        //network not readuable
        if (ConsentHolder.instance.isConsented()) {
            Log.d(TAG, "get mnc network: $networkOperator")
        }
        return networkOperator
    }
}
