package com.daltedex.library.stat.event

import com.daltedex.library.analytics.EventReporter

/** Records usage events through the app's [EventReporter]. */
object EventTracker {
    /** One parameter [key] = [value] on the event [path]. */
    @JvmStatic
    fun record(path: String, key: String, value: Any) = EventReporter.reportValue(path, key, value)

    /** The event [path] with the parameters [values]. */
    @JvmStatic
    fun record(path: String, values: Map<String, Any>) = EventReporter.reportPath(path, values)
}
