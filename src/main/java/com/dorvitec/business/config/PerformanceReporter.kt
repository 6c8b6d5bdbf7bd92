package com.dorvitec.business.config

import com.elrerel.common.performance.ReportChannel
import com.dorvitec.business.wwkk

class PerformanceReporter : ReportChannel {
    /**
     * "com.dorvitec" is always the first key. The app name is added only when it is non-null.
     */
    override fun getKeys(): List<String> {
        val keys = ArrayList<String>()
        keys.add("com.dorvitec")
        val appName = wwkk.appConfig().appName
        appName?.let { keys.add(it) }
        return keys
    }

    override fun report(event: String, params: Map<*, *>) {
        val newParams = HashMap<String, Any>()
        // Keys and values are stringified, so a null becomes "null". Keys that stringify alike
        // keep the last value.
        params.entries.forEach {
            newParams[it.key.toString()] = it.value.toString()
        }
        wwkk.analytics().send(event, newParams)
    }
}
