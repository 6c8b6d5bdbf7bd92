/*
 * Holds process-wide ad configuration in a singleton: per-ad-type lists of load configs, primary
 * and secondary switches keyed by integer ad type, SDK request options and named string settings.
 * Callers look values up by ad type or name, and each lookup gives null or false when nothing is
 * stored for that key. The init block seeds elements with every MaterialViewElement constant and
 * creates an empty keys set.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.AdRequestOptions
import com.gardavio.android.armada.api.LoadAdSortWay
import com.gardavio.android.armada.api.MaterialViewElement

object AdConfigStore {
    var isInitialized: Boolean = false
        private set

    var isDebugMode: Boolean = false
        private set

    var elements: MutableList<MaterialViewElement>
        private set

    val keys: HashSet<String>

    var sdkMap: HashMap<Int, AdRequestOptions> = HashMap()
        private set

    private var adItems: HashMap<Int, ArrayList<AdLoadConfig>> = HashMap()

    private val primaryMap: HashMap<Int, Boolean> = HashMap()

    private var secondaryMap: HashMap<Int, Boolean> = HashMap()

    private val mapKSParams: HashMap<String, String> = HashMap()

    init {
        keys = HashSet()
        elements = ArrayList()
        // Starts with every MaterialViewElement constant in declaration order; elements is a
        // separate mutable list, so adding or removing entries does not touch the enum.
        elements.addAll(MaterialViewElement.values().asList())
    }

    /**
     * Returns null, not an empty list, when the ad type has no entry.
     */
    fun getAdItems(adType: Int): List<AdLoadConfig>? {
        return adItems[adType]
    }

    /**
     * A missing key and a stored null both read as false, so callers cannot tell an unset type
     * from a disabled one.
     */
    fun isPrimaryEnabled(adType: Int): Boolean {
        if (primaryMap.containsKey(adType)) {
            val value = primaryMap[adType]
            if (value != null) {
                return value
            }
        }
        return false
    }

    /**
     * Same lookup as isPrimaryEnabled but against secondaryMap: an absent or null entry gives
     * false.
     */
    fun isSecondaryEnabled(adType: Int): Boolean {
        if (secondaryMap.containsKey(adType)) {
            val openValue = secondaryMap[adType]
            if (openValue != null) {
                return openValue
            }
        }
        return false
    }

    /**
     * Checks a space's stored config before it is parsed: 0 when it is a JSON object with groups
     * (info_list or rtb_info_list), 8002 when it is not JSON, 8003 when it holds no group.
     */
    fun checkConfig(config: String): Int {
        return try {
            val json = org.json.JSONObject(config)
            // Also returns 0 when enc is true, even if no group is present; optBoolean accepts a
            // boolean or the string "true" and falls back to false when enc is missing.
            if (json.has("info_list") || json.has("rtb_info_list") || json.optBoolean("enc", false)) 0 else 8003
        } catch (e: org.json.JSONException) {
            8002
        }
    }

    /**
     * Returns null when no setting was stored under that name.
     */
    fun getSetting(type: String): String? {
        return mapKSParams[type]
    }

    /**
     * One load entry for an ad type; every field has a private setter and defaults to off, no
     * preload, null weights and ids, SORT_WAY_DEFAULT and priority 0.
     */
    class AdLoadConfig {
        var enabled: Boolean = false
            private set

        var preload: Boolean = false
            private set

        var weights: DoubleArray? = null
            private set

        var placementIds: Array<String>? = null
            private set

        var sortWay: LoadAdSortWay = LoadAdSortWay.SORT_WAY_DEFAULT
            private set

        var priority: Int = 0
            private set
    }
}
