/*
 * Keeps cache status and load times per ad space in concurrent maps shared across the process.
 * Status defaults to CACHE_STATUS_NONE and load time to 0 when nothing is stored. Load times are
 * keyed by ad space, load type and placement joined with underscores, so 7, "banner", "home" gives
 * "7_banner_home".
 */
package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

object CacheStateRecorder {
    private val statusMap: ConcurrentHashMap<Int, CacheStatus> = ConcurrentHashMap()
    private val loadTimeMap: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    fun getStatus(adSpace: Int): CacheStatus = statusMap[adSpace] ?: CacheStatus.CACHE_STATUS_NONE

    fun setStatus(adSpace: Int, status: CacheStatus) {
        statusMap[adSpace] = status
    }

    fun removeStatus(adSpace: Int) {
        statusMap.remove(adSpace)
    }

    fun setLoadTime(adSpace: Int, loadType: String, placement: String, loadTime: Long) {
        loadTimeMap[buildKey(adSpace, loadType, placement)] = loadTime
    }

    fun getLoadTime(adSpace: Int, loadType: String, placement: String): Long {
        return loadTimeMap[buildKey(adSpace, loadType, placement)] ?: 0L
    }

    fun removeLoadTime(adSpace: Int, loadType: String, placement: String) {
        loadTimeMap.remove(buildKey(adSpace, loadType, placement))
    }

    private fun buildKey(adSpace: Int, loadType: String, placement: String): String {
        return "${adSpace}_${loadType}_${placement}"
    }

    /**
     * Each status carries a fixed integer code, from 0 to 6 in declaration order.
     */
    enum class CacheStatus(val cacheStatus: Int) {
        CACHE_STATUS_NONE(0),
        CACHE_STATUS_SUCCESS(1),
        CACHE_STATUS_SUCCESS_INVALID(2),
        CACHE_STATUS_NO_CONFIG(3),
        CACHE_STATUS_FAIL_NO_REQUEST(4),
        CACHE_STATUS_FAIL_NO_FILL(5),
        CACHE_STATUS_REQUESTING(6),
    }
}
