package com.dorvitec.business.func.switchconfig

/** The server switches: loaded from the cache at init, fetched again when expired. */
interface RemoteConfigManager {
    fun init()
    fun requestConfig()
}
