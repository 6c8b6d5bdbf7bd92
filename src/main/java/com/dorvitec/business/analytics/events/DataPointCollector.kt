/*
 * Sends named analytics events, given as a single value or a key-value map, to up to three sinks,
 * each switched on or off by a flag in the companion. The sinks are CloudRecorder under the
 * configured dp type, FbUsageCollector for local records, and an AppsFlyer path that only logs.
 * Before a cloud or local send, addCommonParam adds session, token, version, build, OS, a fresh
 * record UUID and, when available, Tracer ids to the map. Callers reach the one shared instance
 * through the companion, and building that instance runs AppCore's analytics init. The alias
 * methods at the end only forward to these methods, copying read-only maps into HashMaps first.
 */
package com.dorvitec.business.analytics.events

import android.os.Build
import com.valtarel.tracker.tracer.Tracer
import com.cloud.us.core.CloudRecorder
import com.dorvitec.business.AppCore
import com.dorvitec.business.analytics.FbUsageCollector
import com.dorvitec.business.utils.Utils
import java.util.UUID

/**
 * DataPoint数据收集器
 *
 */
class DataPointCollector private constructor() {
    fun setDebug() {
        CloudRecorder.setDebug(true)
    }

    /**
     * 输入一个Int，转为字符串后触发记录
     */
    fun dpRecord(recordName: String, paramValue: Int) {
        dpRecord(recordName, paramValue.toString())
    }

    /**
     * With the default flags (dp and by-type on, local and AppsFlyer off), one call reaches
     * CloudRecorder and then localRecord. Because localRecordEnabled is false, localRecord only
     * records the name with an empty map.
     */
    fun dpRecord(recordName: String, paramValue: String) {
        if (dpRecordEnabled) {
            dataPointRecord(recordName, paramValue)
        }
        if (dpRecordByTypeEnabled) {
            localRecord(recordName, paramValue)
        }
        if (appsFlyerRecordEnabled) {
            appsFlyerRecord(recordName, paramValue)
        }
    }

    fun dataPointRecord(recordName: String, paramValue: String) {
        // The value goes under "record". addCommonParam writes other keys, so "record" is kept,
        // for example {record=5, b_token=..., app_sid=...}.
        val recordKVMap: MutableMap<String, Any?> = HashMap()
        recordKVMap["record"] = paramValue
        addCommonParam(recordKVMap)
        // getDpType throws IllegalArgumentException when the remote config has no dp type. Nothing
        // catches it here, so it reaches the caller, unlike in dpRecordBySelfType.
        CloudRecorder.record(getDpType(), recordName, recordKVMap)
        AppCore.log(TAG, "dpRecord: $recordName $recordKVMap")
    }

    fun dataPointRecord(recordName: String, recordKVMap: MutableMap<String, Any?>) {
        // This adds the common params into the caller's own map, so the map is changed after the
        // call.
        addCommonParam(recordKVMap)
        CloudRecorder.record(getDpType(), recordName, recordKVMap)
        AppCore.log(TAG, "dpRecord: $recordName $recordKVMap")
    }

    fun appsFlyerRecord(recordName: String, paramValue: String) {
        val recordKVMap: MutableMap<String, Any?> = HashMap()
        // The value is wrapped under "record", but the map overload it calls only writes a log
        // line.
        recordKVMap["record"] = paramValue
        appsFlyerRecord(recordName, recordKVMap)
    }

    /**
     * 输入一个字符串，按指定类型触发记录
     *
     * @param recordName  记录数据的专属名称
     * @param paramValue  记录的值
     */
    fun dpRecordBySelfType(type: String, recordName: String, paramValue: String) {
        // This uses the caller's type instead of getDpType and stores the value under
        // "single_key". Any exception is printed and not rethrown.
        try {
            val recordKVMap: MutableMap<String, Any?> = HashMap()
            recordKVMap["single_key"] = paramValue
            addCommonParam(recordKVMap)
            CloudRecorder.record(type, recordName, recordKVMap)
            AppCore.log(
                TAG,
                ("dpRecordByType: " + type + " "
                        + recordName + " " + recordKVMap)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dataPointRecord(recordName: String, paramValue: Int) {
        dataPointRecord(recordName, paramValue.toString())
    }

    /**
     * 输入Map型，触发记录
     *
     * @param recordName  记录数据的专属名称
     * @param recordKVMap 记录数据的多个KV值
     */
    fun dpRecordBySelfType(type: String, recordName: String, recordKVMap: MutableMap<String, Any?>) {
        try {
            // This changes the caller's map in place, and the same catch-and-print handling
            // applies.
            addCommonParam(recordKVMap)
            CloudRecorder.record(type, recordName, recordKVMap)
            AppCore.log(TAG, "dpRecordByType: $type $recordName $recordKVMap")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 输入Bool类型，触发记录该Boolean
     *
     * @param recordName  记录数据的专属名称
     * @param paramValue  记录的值
     */
    fun dataPointRecord(recordName: String, paramValue: Boolean) {
        dataPointRecord(recordName, paramValue.toString())
    }

    /**
     * 添加默认参数
     */
    private fun addCommonParam(recordKVMap: MutableMap<String, Any?>) {
        val afUrl: String? = AppCore.getAppsFlyerConfig().url
        // af_url is added only when it is non-empty. A null token or package name becomes ""
        // rather than leaving the key out.
        if (afUrl != null && afUrl.isNotEmpty()) {
            recordKVMap["af_url"] = afUrl
        }
        val token: String? = AppCore.getToken()
        recordKVMap["b_token"] = token ?: ""
        recordKVMap["app_sid"] = AppCore.getSessionIds().appSid
        recordKVMap["page_sid"] = AppCore.getSessionIds().pageSid
        recordKVMap["app_version"] = "" + Utils.getVersionCode(AppCore.app().applicationContext)
        recordKVMap["build_type"] = (if (AppCore.isDebug()) "debug" else "release")
        val pkg: String? = AppCore.getRemoteConfig().packageName
        recordKVMap["app_name"] = pkg ?: ""
        recordKVMap["os_version"] = "" + Build.VERSION.SDK_INT
        // Each call makes a new UUID. In dpRecordMap one map goes to both dataPointRecord and
        // localRecord, so the second call replaces record_uuid in that same map.
        val uuid: String = UUID.randomUUID().toString()
        recordKVMap["record_uuid"] = uuid
        // gesid is set at most once per map. A map that already has it, such as the second pass in
        // dpRecordMap, keeps its first event id and page id. A null session id is stored as the
        // text "null".
        if (!recordKVMap.containsKey("gesid") && Tracer.isInitialized()) {
            recordKVMap["gesid"] = Tracer.getInstance().nextEventId().toString()
            val pageId: String? = Tracer.getInstance().getSessionId()
            recordKVMap["ubt_page_id"] = pageId ?: "null"
        }
    }

    /**
     * This routes the same way as dpRecord, but the single map instance is handed to every enabled
     * sink in turn.
     */
    fun dpRecordMap(recordName: String, recordKVMap: MutableMap<String, Any?>) {
        if (dpRecordEnabled) {
            dataPointRecord(recordName, recordKVMap)
        }
        if (dpRecordByTypeEnabled) {
            localRecord(recordName, recordKVMap)
        }
        if (appsFlyerRecordEnabled) {
            appsFlyerRecord(recordName, recordKVMap)
        }
    }

    /**
     * When local recording is off, only the name is recorded, with an empty map and no common
     * params.
     */
    fun localRecord(recordName: String, recordKVMap: MutableMap<String, Any?>) {
        if (localRecordEnabled) {
            addCommonParam(recordKVMap)
            FbUsageCollector.getInstance(AppCore.app().applicationContext)
                .record(recordName, recordKVMap)
        } else {
            FbUsageCollector.getInstance(AppCore.app().applicationContext)
                .record(recordName, emptyMap())
        }
    }

    fun localRecord(recordName: String, paramValue: String) {
        if (localRecordEnabled) {
            val recordKVMap: MutableMap<String, Any?> = HashMap()
            // This local variant stores the value under "value", not "record".
            recordKVMap["value"] = paramValue
            addCommonParam(recordKVMap)
            FbUsageCollector.getInstance(AppCore.app().applicationContext)
                .record(recordName, recordKVMap)
        } else {
            FbUsageCollector.getInstance(AppCore.app().applicationContext)
                .record(recordName, emptyMap())
        }
    }

    /**
     * It accepts a null map and only logs the name and map; nothing is sent.
     */
    fun appsFlyerRecord(recordName: String, recordKVMap: Map<String, Any?>?) {
        AppCore.log(TAG, "appsFlyerRecord: $recordName $recordKVMap")
    }

    companion object {
        private const val TAG: String = "DataPointCollector"
        fun getDpType(): String {
            // This throws if either dpConfig or its dpType is null.
            return AppCore.getRemoteConfig().dpConfig?.dpType
                ?: throw IllegalArgumentException("dp_type is null.")
        }

        // 单例管理
        @Volatile
        private var sInstance: DataPointCollector? = null
        /**
         * dpRecordByTypeEnabled gates the localRecord branch, not dpRecordBySelfType, which no
         * flag gates.
         */
        private var dpRecordEnabled = true
        private var dpRecordByTypeEnabled = true
        private var localRecordEnabled = false
        private var appsFlyerRecordEnabled = false

        @get:JvmName("instanceValue")
        val instance: DataPointCollector = sInstance ?: synchronized(this) {
            sInstance ?: DataPointCollector().also { sInstance = it }
        }

        @JvmStatic
        fun getInstance(): DataPointCollector = instance

        /** The data point type records go under (the config's dp type). */
        fun enableLogging(): String = getDpType()
    }

    // The names the analytics callers record through.
    fun dispatch(path: String, value: String) = dpRecord(path, value)
    /**
     * Copying into a new HashMap leaves the caller's map unchanged when common params are added.
     */
    fun dispatchMap(path: String, values: Map<String, Any>) = dpRecordMap(path, HashMap<String, Any?>(values))
    fun recordString(path: String, value: String) = dataPointRecord(path, value)
    fun recordInt(path: String, value: Int) = dataPointRecord(path, value)
    fun recordMap(path: String, values: Map<String, Any>) = dataPointRecord(path, HashMap<String, Any?>(values))
    /**
     * This goes straight to localRecord and skips the three dpRecord flags.
     */
    fun recordValue(path: String, value: String) = localRecord(path, value)
    /**
     * This takes the flag-gated fan-out of dpRecord, while recordInt goes only to CloudRecorder.
     */
    fun recordIntValue(path: String, value: Int) = dpRecord(path, value)
    fun recordBoolean(path: String, value: Boolean) = dataPointRecord(path, value)
    fun recordTypedSafely(type: String, path: String, value: String) = dpRecordBySelfType(type, path, value)
    fun recordTypedMapSafely(type: String, path: String, values: Map<String, Any>) =
        dpRecordBySelfType(type, path, HashMap<String, Any?>(values))
    /**
     * This ends in the log-only AppsFlyer path.
     */
    fun recordWrapped(path: String, value: String) = appsFlyerRecord(path, value)
    /**
     * This instance member turns on CloudRecorder debug mode, while the companion's enableLogging
     * returns the dp type.
     */
    fun enableLogging() = setDebug()

    init {
        // This runs while the companion builds the instance, so it happens before any record call
        // on it.
        AppCore.getAnalytics().init()
    }
}
