/*
 * Holds the timing and error data for one ad request and turns it into a flat report map. The
 * companion keeps every added tracker in one shared list and looks up the first unreported tracker
 * for an adspace. Calling toReportMap marks a tracker as sent, which hides it from later lookups.
 */
package com.gardavio.android.armada.api

class AdTracker {

    var payload: String = ""
    var adspace: Int = 0
    var placement: String = ""
    var requestTime: Long = 0
    var fillTime: Long = 0
    var impressionTime: Long = 0
    var errorTime: Long = 0
    var errorReason: String = ""
    var extras: HashMap<String, Any> = HashMap(0)

    private var sent: Boolean = false

    fun toReportMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        map["adspace"] = adspace
        map["placement"] = placement
        map["request_time"] = requestTime
        map["fill_time"] = fillTime
        map["impression_time"] = impressionTime
        map["error_time"] = errorTime
        map["error_reason"] = errorReason
        // Extras are merged last, so an extras key such as "adspace" overwrites the standard
        // value.
        map.putAll(extras)
        // Building the map counts as sending: from now on findPending skips this tracker, even if
        // the map is never used.
        sent = true
        return map
    }

    fun isSent(): Boolean {
        return sent
    }

    // No-op: the value is not stored.
    fun setFlag(flag: Boolean) {}

    companion object TrackerRegistry {
        private val trackers = ArrayList<AdTracker>()
        val registry: TrackerRegistry get() = this
        fun getTracker(adspace: Int): AdTracker? = findPending(adspace)
        fun forAdSpace(adspace: Int): AdTracker? = findPending(adspace)
        fun add(tracker: AdTracker) {
            trackers.add(tracker)
        }

        /**
         * Searches in insertion order, so with two unsent trackers for adspace 3 the older one is
         * returned.
         */
        fun findPending(adspace: Int): AdTracker? {
            trackers.forEach {
                if (it.adspace == adspace && !it.isSent()) return@findPending it
            }
            return null
        }
    }

}
