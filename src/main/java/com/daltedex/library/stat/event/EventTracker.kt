package com.daltedex.library.stat.event

import com.daltedex.library.analytics.EventReporter

/** Records usage events through the app's [EventReporter]. */
object EventTracker {
    /** One parameter [key] = [value] on the event [path]. */
    @JvmStatic
    fun record(path: String, key: String, value: Any) = EventReporter.reportValue(path, key, value)

    /** The event [path] with the parameters [values]; parameters without a value are left out. */
    @JvmStatic
    fun record(path: String, values: Map<String, Any?>) {
        val sent = HashMap<String, Any>()
        for ((k, v) in values) if (v != null) sent[k] = v
        EventReporter.reportPath(path, sent)
    }

    /** Same as [record] with a map. */
    @JvmStatic
    fun recordAll(path: String, values: Map<String, Any?>) = record(path, values)

    /** Same as [record] with a map. */
    @JvmStatic
    fun track(path: String, values: Map<String, Any?>) = record(path, values)
}
