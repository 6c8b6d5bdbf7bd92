/*
 * Adds the current language and a millisecond timestamp to each event's parameter map, then hands
 * it to the shared tracker. The caller's own map is written in place. Every entry point ends in
 * one of two paths. report sends the map with a type through track. reportPath stores it through
 * record, and for six listed paths it also passes the same map to report. The read-only overloads
 * copy the map into a mutable one first. reportValue, recordUsage, record, umVal and log build a
 * new map and pass it to reportPath.
 */
package com.daltedex.library.analytics

import com.daltedex.library.utils.LanguageManager
import com.dorvitec.business.wwkk

/**
 * 上报统一工具类
 */
object EventReporter {

    /**
     * 新algo算法上报
     * @param type 算法使用的type
     * @param values 算法对应的参数值
     */
    fun report(type: String, path: String, values: MutableMap<String, Any>) {
        // A null language is stored as an empty string, so the key is always present.
        values["language"] = LanguageManager.languageUsage ?: ""
        values["timestamp"] = System.currentTimeMillis()
        wwkk.instance.tracker.track(type, path, values)
    }

    /**
     * eden algo算法上报
     */
    fun reportEden(path: String, values: MutableMap<String, Any>) {
        // The type is fixed, so callers pass only the path and its parameters.
        report("usage_eden", path, values)
    }

    /**
     * PcuRdau算法上报
     */
    fun reportPcuRdau(path: String, values: MutableMap<String, Any>) {
        report("usage_pcu_rdau", path, values)
    }

    /** Read-only maps are copied before stamping. */
    @JvmName("reportReadOnly")
    fun report(type: String, path: String, values: Map<String, Any>) = report(type, path, values.toMutableMap())

    /**
     * A Map parameter and a MutableMap parameter both become java.util.Map on the JVM, so each
     * read-only overload needs its own JVM name to avoid a signature clash.
     */
    @JvmName("reportEdenReadOnly")
    fun reportEden(path: String, values: Map<String, Any>) = reportEden(path, values.toMutableMap())

    @JvmName("reportPcuRdauReadOnly")
    fun reportPcuRdau(path: String, values: Map<String, Any>) = reportPcuRdau(path, values.toMutableMap())

    @JvmName("reportPathReadOnly")
    fun reportPath(path: String, values: Map<String, Any>) = reportPath(path, values.toMutableMap())

    fun flush() {
        wwkk.instance.tracker.flush()
    }

    /**
     * 使用记录 无相关参数 计数使用
     * @param path 事件路径
     */
    fun recordUsage(path: String) {
        // The path is counted through a single parameter, record = "1".
        reportValue(path, "record", "1")
    }

    /**
     * 埋点上报参数，带有key，value
     * @param path 事件路径
     * @param key 参数key
     * @param value 参数对应的value
     */
    fun reportValue(path: String, key: String, value: Any) {
        // This map is new and owned here, so stamping it changes nothing the caller holds.
        val values: MutableMap<String, Any> = HashMap()
        values[key] = value
        reportPath(path, values)
    }

    /**
     * 埋点上报
     * @param path 事件路径
     * @param values 具体参数
     */
    fun reportPath(path: String, values: MutableMap<String, Any>) {
        values["language"] = LanguageManager.languageUsage ?: ""
        values["timestamp"] = System.currentTimeMillis()
        wwkk.instance.tracker.record(path, values)
        // For the listed paths, report runs on the same map and stamps it again, so its timestamp
        // is replaced by a slightly later one before track sends it.
        when (path) {
            "path_new_store",
            "path_novel_detail",
            "path_user",
            "path_book_city",
            "path_read_interest",
            "path_novel_v1" -> {
                report("usage_pcu_crazyreader_algo", path, values)
            }
        }
    }

    /** Short names some callers use: one parameter, or a map whose null values are left out. */
    fun record(path: String, key: String, value: Any) = reportValue(path, key, value)

    /**
     * The map is copied first, so it may be read-only and may hold nulls.
     */
    fun record(path: String, values: Map<String, Any?>) = log(path, values)

    fun umVal(path: String, key: String, value: Any) = reportValue(path, key, value)

    fun log(path: String, values: Map<String, Any?>) {
        val sent: MutableMap<String, Any> = HashMap()
        // Entries with null values are dropped, because the reporting maps hold only non-null Any.
        // For example, {a=1, b=null} is sent as {a=1}.
        for ((k, v) in values) if (v != null) sent[k] = v
        reportPath(path, sent)
    }
}
