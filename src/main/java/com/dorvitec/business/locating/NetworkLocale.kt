/*
 * Reads two device signals for ServerLocator: the configured locale as a lowercase
 * language-country tag, and the network operator string. Both return an empty string for a null
 * context.
 */
package com.dorvitec.business.locating

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * 用来获取 locale, 获取地区的
 */
object NetworkLocale {

    @JvmStatic
    fun getLocaleTag(context: Context?): String {
        if (context == null) return ""
        val resources = context.resources
        if (resources == null) return ""

        val locale = resources.configuration.locale
        // A locale of de_AT gives "de-at", the same form the RegionCodes locale lists use. An
        // empty country gives "de-".
        return (locale.language + "-" + locale.country).lowercase(Locale.getDefault())
    }

    @JvmStatic
    fun getNetworkOperator(context: Context?): String {
        if (context == null) {
            return ""
        } else {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return tm.getNetworkOperator()
        }
    }
}
