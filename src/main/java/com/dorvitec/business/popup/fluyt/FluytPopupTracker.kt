package com.dorvitec.business.popup.fluyt

/** Which ad space the enter popup asked for (its slot id as payload), for the popup's reports. */
object FluytPopupTracker {
    class Tracker internal constructor() {
        /** The ad space taken for the popup; 0 until one is. */
        var adspace: Int = 0

        /** The slot id the popup material requests. */
        var payload: Int = 0
    }

    private val tracker = Tracker()

    @JvmStatic
    fun getTracker(): Tracker = tracker
}
