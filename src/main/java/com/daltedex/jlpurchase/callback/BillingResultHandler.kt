/*
 * Adapts the billing library's event-reporter interface to the app's EventReporter: plain paths go
 * to recordUsage, and named events with properties go to reportPath after entries with non-String
 * keys are dropped.
 */
package com.daltedex.jlpurchase.callback

import com.daltedex.library.analytics.EventReporter

class BillingResultHandler: com.pay.billing.analytics.EventReporter {
    override fun track(path: String) {
        EventReporter.recordUsage(path)
    }

    override fun trackWithParams(eventName: String?, properties: Map<Any, Any>?) {
        // A null event name is ignored entirely.
        if (eventName != null) {
            if (properties != null) {
                val params = HashMap<String, Any>()
                properties.forEach { (key, value) ->
                    if (key is String) {
                        params[key] = value ?: ""
                    }
                }
                EventReporter.reportPath(eventName, params)
            } else {
                EventReporter.recordUsage(eventName)
            }
        }
    }
}
