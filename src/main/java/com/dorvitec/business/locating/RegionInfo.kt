package com.dorvitec.business.locating

/** What the config provider knows of one region: its code and name, server and locale. */
interface RegionInfo {
    val regionCode: String
    val regionName: String

    /** The server (operator) host of the region; null when the config names none. */
    fun getServer(): String? = null

    /** The locale the region's server expects; null when the config names none. */
    fun getLocale(): String? = null
}
