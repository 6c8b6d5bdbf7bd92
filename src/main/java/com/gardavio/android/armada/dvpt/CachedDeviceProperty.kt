/*
 * Caches device and environment readings for a fixed time per reading, so that repeated reads
 * within that window do not query the system again. Each enum constant pairs a key with a period
 * in milliseconds and its own fetch. value() checks one shared map keyed by that key and returns
 * the stored result while it is still fresh. Otherwise it calls fetch, stores the result with the
 * current time and returns it.
 */
package com.gardavio.android.armada.dvpt

import android.content.Context
import com.gardavio.android.armada.utility.BatteryInfoManager
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.ReferrerPackages
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * key is both the public name returned by key() and the entry key in the shared cache. period is
 * the freshness window in milliseconds, and 0 means the value is never refreshed.
 */
enum class CachedDeviceProperty(private val key: String, private val period: Long) : DeviceProperty {

    bs("bs", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getNetworkOperator(context)
        }
    },
    ms("ms", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getSimOperator(context)
        }
    },
    phc("phc", 0) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getPhoneCount(context)
        }
    },
    ds("ds", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getDevelopmentSettings(context)
        }
    },
    ua("ua", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getAdbEnabled(context)
        }
    },
    at("at", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getAutoTime(context)
        }
    },
    atz("atz", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getAutoTimeZone(context)
        }
    },
    tzi("tzi", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return TimeZone.getDefault().id
        }
    },
    tzo("tzo", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            // rawOffset is the zone's standard offset in milliseconds and leaves out daylight
            // saving.
            return TimeZone.getDefault().rawOffset
        }
    },

    lc("lc", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getLocaleTag(context)
        }
    },

    em("em", 0) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.isEmulator()
        }
    },

    vp("vp", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getVpnState(context)
        }
    },
    si("si", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getWifiSsid(context)
        }
    },

    xp("xp", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getXposedState(context)
        }
    },
    sbt("sbt", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getSubstrateState(context)
        }
    },
    rt("rt", 0) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getFlagState(context)
        }
    },
    /**
     * With a 1 ms period, a cached value is reused only when the next call falls in the same
     * millisecond, so in practice this is fetched on almost every call.
     */
    uac("uac", 1) {
        override fun fetch(context: Context): Any? {
            return DeviceUtils.getUsbAdbState(context)
        }
    },
    mdapl("mdapl", TimeUnit.MINUTES.toMillis(3)) {
        override fun fetch(context: Context): Any? {
            return ReferrerPackages.buildReferrerInfo(context)
        }
    },
    sgnt("sgnt", TimeUnit.MINUTES.toMillis(3)) {
        override fun fetch(context: Context): Any? {
            // A null hash is stored as "" rather than null.
            return DeviceUtils.getSignatureHash(context) ?: ""
        }
    },

    /**
     * The key "battery" differs from the constant name, so the cache entry and key() both use
     * "battery".
     */
    btr("battery", TimeUnit.MINUTES.toMillis(1)) {
        override fun fetch(context: Context): Any? {
            return BatteryInfoManager.instance.getBatteryInfo(context)
                    .toJsonString()
        }
    },
    ;

    companion object {
        /**
         * One map is shared by every constant and keyed by the key string, so two constants with
         * the same key would overwrite each other's entry.
         */
        private val sCaches = ConcurrentHashMap<String, CacheEntry>()
    }

    fun key(): String {
        return key
    }

    fun value(context: Context): Any? {
        val now = System.currentTimeMillis()
        val cachedEntry = sCaches.takeIf { it.containsKey(key) }?.get(key)
        // An entry holding null, for example from a failed fetch, still counts as a hit. With a
        // 60000 ms period and an entry stamped at 1000, a call at 50000 returns the cached value,
        // since 49000 < 60000. A call at 61000 refetches, since 60000 is not < 60000.
        if (cachedEntry != null && where(period, now, cachedEntry.getTimestamp())) {
            return cachedEntry.getValue()
        }

        // Nothing locks between the check and the put, so concurrent callers may each fetch, and
        // the last put wins.
        return sCaches.run {
            CacheEntry().apply {
                try {
                    setValue(fetch(context))
                } catch (e: Exception) {
                    // A failed fetch is cached as null.
                }
                // The stamp is the time read before the fetch, so a slow fetch uses up part of its
                // own window.
                setTimestamp(now)
                put(key, this)
            }.getValue()
        }
    }

    private class CacheEntry {
        private var timestamp: Long = 0
        private var value: Any? = null

        fun getTimestamp(): Long {
            return this.timestamp
        }

        fun setTimestamp(timestamp: Long) {
            this.timestamp = timestamp
        }

        fun getValue(): Any? {
            return this.value
        }

        fun setValue(value: Any?) {
            this.value = value
        }
    }

    // A period of 0 keeps the cached value forever.
    private fun where(period: Long, now: Long, timestamp: Long): Boolean {
        return if (period == 0L) {
            true
        } else abs(now - timestamp) < period
    }
}
