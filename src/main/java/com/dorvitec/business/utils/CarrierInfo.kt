/*
 * Reads locale facts from a Context's resource configuration and operator codes from
 * TelephonyManager. Locale reads return an empty string on a null context or resources.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.res.Resources
import android.telephony.TelephonyManager
import java.util.Locale

object CarrierInfo {
    fun getCountry(context: Context?): String {
        if (context == null) {
            return ""
        }
        val resources: Resources? = context.resources
        if (resources == null) {
            return ""
        }
        // The locale country can itself be empty, and it is returned as is.
        return resources.configuration.locale.country
    }

    fun getLanguageTag(context: Context?): String {
        if (context == null) {
            return ""
        }
        val resources: Resources? = context.resources
        if (resources == null) {
            return ""
        }
        val loc: Locale = resources.configuration.locale
        // Language and country are joined with a hyphen and lowercased, so en and US give en-us.
        return "${loc.language}-${loc.country}".lowercase(Locale.getDefault())
    }

    fun getNetworkOperator(context: Context): String {
        val tm =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkOperator
    }

    fun getSimOperator(context: Context): String {
        val tm =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            // Any SIM state other than ready, or an exception from these calls, yields an empty
            // string.
            if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                return tm.simOperator
            }
        } catch (e: Exception) {
        }
        return ""
    }

}
