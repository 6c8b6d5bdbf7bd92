/*
 * Chooses a server region and returns that region's server and locale, keeping the LocatingAssist
 * set by setAssist as its only state. setAssist must run first: most entry points check this
 * through ensureInitialized, while getOperator and getLocale dereference assist directly.
 * getActiveRegion tries a saved region id, then the operator's country code, then the device
 * locale, and finally Region.US, and applies any region override last. getOperator and getLocale
 * read the region's RegionInfo and apply server or locale overrides. saveActiveRegion writes the
 * chosen region back through RegionStorage.
 */
package com.dorvitec.business.locating

import android.text.TextUtils
import java.util.Arrays

object ServerLocator {

    private var assist: LocatingAssist? = null

    @JvmStatic
    fun setAssist(assistIn: LocatingAssist?) {
        if (assistIn == null) {
            throw IllegalArgumentException("ServerLocator can't initialize with a null assist")
        } else {
            this.assist = assistIn
        }
    }

    @JvmStatic
    fun getActiveLocale(): String? {
        // Passing true makes a saved region id take priority.
        return this.getLocale(this.getActiveRegion(true))
    }

    private fun getDeviceLocale(): String? {
        ensureInitialized()
        var locale: String? = NetworkLocale.getLocaleTag(assist!!.getContext())
        // The override replaces the device value only when it is non-null.
        if (assist!!.isOverrideEnabled()) {
            locale =  firstNonNull(assist!!.getRegionCodeOverride(), locale) as String?
        }
        return locale
    }

    private fun getSimOperator(): String? {
        ensureInitialized()
        var simOperator: String? = NetworkLocale.getNetworkOperator(assist!!.getContext())
        if (assist!!.isOverrideEnabled()) {
            simOperator = firstNonNull(assist!!.getOperatorOverride(), simOperator) as String?
        }
        return simOperator
    }

    @JvmStatic
    fun getActiveOperator(): String? {
        return this.getOperator(this.getActiveRegion(true))
    }

    private fun resolveRegionByLocale(): Region? {
        if (!TextUtils.isEmpty(getDeviceLocale())) {
            // Any non-empty tag yields a region. For example, "de-at" is in euLocales and gives
            // EU, while "en-us" is in neither list and falls to US.
            return if (Arrays.binarySearch(
                    RegionCodes.getEuLocales(),
                    getDeviceLocale()
                ) >= 0
            ) {
                Region.EU

            } else if (Arrays.binarySearch(
                    RegionCodes.getApLocales(),
                    getDeviceLocale()
                ) >= 0
            ) {
                Region.AP
            } else
                Region.US
        } else
            return null
    }

    private fun resolveRegionByOperator(): Region? {
        if (!TextUtils.isEmpty(getSimOperator())) {
            // The regex requires a nonzero first digit. "26201" passes with five digits, and its
            // mcc "262" is found in euMccs, giving EU. "0123" fails the regex, and a seven-digit
            // string fails the length check, so both return null.
            if (getSimOperator()?.matches(Regex("[1-9][0-9]+")) == true
                && (getSimOperator()?.length ?: 0) in 5..6) {
                val mcc = getSimOperator()?.substring(0, 3)

                return if (Arrays.binarySearch(RegionCodes.getEuMccs(), mcc) >= 0) {
                    Region.EU
                } else if (Arrays.binarySearch(RegionCodes.getApMccs(), mcc) >= 0) {
                    Region.AP
                } else {
                    Region.US
                }

            } else {
                return null
            }
        }
        return null
    }

    private fun ensureInitialized() {
        if (assist == null) {
            throw IllegalArgumentException("ServerLocator is not initialized")
        }
    }

    @JvmStatic
    fun getOperator(region: Region): String? {
        // ensureInitialized is not called here; without setAssist, the !! throws
        // NullPointerException.
        val regionConfig = assist!!.getRegionConfig(region)
        var operator = regionConfig.getServer()
        if (assist!!.isOverrideEnabled()) {
            operator = firstNonNull(assist!!.getServerOverride(region), operator) as String?
        }
        return operator
    }

    @JvmStatic
    fun getLocale(region: Region): String? {
        val regionConfig = assist!!.getRegionConfig(region)

        var locale = regionConfig.getLocale()
        if (assist!!.isOverrideEnabled()) {
            locale = firstNonNull(assist!!.getLocaleOverride(region), locale) as String?
        }
        return locale
    }

    @JvmStatic
    fun saveActiveRegion(isOverwrite: Boolean) {
        ensureInitialized()
        // With isOverwrite true, the region is saved only when the stored id reads as 0. With
        // false, it is always saved, and getActiveRegion(false) skips the stored id, so the region
        // is recomputed from the operator and locale.
        if (RegionStorage.getSavedRegion(assist!!.getContext(), 0) == 0 || !isOverwrite) {
            val fromConfig = getActiveRegion(isOverwrite)
            RegionStorage.saveRegion(assist!!.getContext(), fromConfig.getRegion())
        }
    }

    @JvmStatic
    fun getActiveRegion(isRegisteredUser: Boolean): Region {
        ensureInitialized()
        var region: Region? = null
        if (isRegisteredUser) {
            // 0 is the default when nothing is stored. An id matching none of US, EU or AP gives
            // null and falls through to detection.
            region = regionFromId(RegionStorage.getSavedRegion(assist!!.getContext(), 0))
        }
        if (region == null) {
            region = resolveRegionByOperator()
            if (region == null) {
                region = resolveRegionByLocale()
                if (region == null) {
                    // This is reached only when the operator gave no region and the locale tag is
                    // empty.
                    region = Region.US
                }
            }
        }
        // The override wins over every source, including a saved id. A null override or an
        // unmatched id keeps the computed region, and the cast holds because region is non-null at
        // this point.
        if (assist!!.isOverrideEnabled()) {
            // The override is a region id, so map it to its Region first
            region = firstNonNull(assist!!.getRegionOverride()?.let { regionFromId(it) }, region) as Region
        }
        return region
    }

    private fun regionFromId(regionId: Int): Region? {
        // Ids are compared with each Region's getRegion() value, the same number RegionStorage
        // stores.
        return if (regionId == Region.US.getRegion()) {
            Region.US
        } else if (regionId == Region.EU.getRegion()) {
            Region.EU
        } else if (regionId == Region.AP.getRegion()) {
            Region.AP
        } else
            null
    }

    private fun firstNonNull(o1: Any?, o2: Any?): Any? {
        // Callers cast the result back to String or Region.
        return if (o1 != null) o1 else o2
    }
}
