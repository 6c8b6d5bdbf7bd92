package com.daltedex.literaturemodule.commercial.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * Prefixes of the tracking codes (ntu / push id / commercial ids): the two-digit channel code
 * from the manifest's CHANNEL_CODE meta-data, "61" when the build names none.
 */
object CommercialUtil {
    private const val DEFAULT_CHANNEL_CODE = "61"

    /** The channel code the build declares, or null when it declares none. */
    @JvmStatic
    fun getChannelCode(context: Context): String? {
        return try {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            info.metaData?.get("CHANNEL_CODE")?.toString()
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getNtuPrefix(context: Context): String {
        val code = getChannelCode(context)
        return if (code.isNullOrEmpty() || code == "null") DEFAULT_CHANNEL_CODE else code
    }

    @JvmStatic
    fun getCommercialPrefix(context: Context): String = getNtuPrefix(context)

    @JvmStatic
    fun getPushIdPrefix(context: Context): String = getNtuPrefix(context)
}
