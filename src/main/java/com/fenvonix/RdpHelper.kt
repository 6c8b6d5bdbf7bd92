/*
 * Sends named events to a single listener set through init. Each report method writes the given
 * type into the caller's map under the AdKeys ad-space key and then passes that same map to the
 * listener's onEvent, with an event name taken from AdKeys. The caller's map is changed in place.
 * init must run before any report call, or the call throws NullPointerException. getInstance
 * creates one shared object on first use, locking on the same LOCK object that getLock hands out.
 */
package com.fenvonix

class RdpHelper private constructor() {

    companion object {
        /**
         * Set only inside getInstance and never reset afterwards.
         */
        private var instance: RdpHelper? = null

        private val LOCK = Any()

        /**
         * Anyone can read this, but only init writes it. Every report method needs it to be
         * non-null.
         */
        var reporter: EventListener? = null
            private set

        /** Sets the listener that receives reported events. */
        fun init(listener: EventListener) {
            reporter = listener
        }

        /** The report lock, or null while no reporter is set (nothing may be reported then). */
        fun getLock(): Any? = if (reporter != null) LOCK else null

        /**
         * Double-checked creation. The outer null test skips locking once the instance exists. The
         * inner test stops two threads that both passed the outer test from each creating an
         * object.
         */
        fun getInstance(): RdpHelper? {
            if (instance == null) {
                synchronized(LOCK) {
                    if (instance == null) {
                        instance = RdpHelper()
                    }
                }
            }
            return instance
        }
    }

    /**
     * Any value the caller already stored under the ad-space key is overwritten by type before the
     * should-show event is sent.
     */
    fun reportRdp(type: Int, params: MutableMap<String, Any>) {
        if (reporter == null) {
            throw NullPointerException("please init RDPHelper")
        }
        params[AdKeys.getAdSpace()] = type
        reporter?.onEvent(AdKeys.getAdShouldShow(), params) ?: throw NullPointerException()
    }

    fun reportAdShown(type: Int, params: MutableMap<String, Any>) {
        if (reporter == null) {
            throw NullPointerException("please init RUasgeHelper")
        }
        params[AdKeys.getAdSpace()] = type
        reporter?.onEvent(AdKeys.getAdShown(), params) ?: throw NullPointerException()
    }

    fun reportAdClose(type: Int, params: MutableMap<String, Any>) {
        if (reporter == null) {
            throw NullPointerException("please init RUasgeHelper")
        }
        params[AdKeys.getAdSpace()] = type
        reporter?.onEvent(AdKeys.getAdClose(), params) ?: throw NullPointerException()
    }

    fun reportFeaturePv(type: Int, params: MutableMap<String, Any>) {
        if (reporter == null) {
            throw NullPointerException("please init RUasgeHelper")
        }
        params[AdKeys.getAdSpace()] = type
        reporter?.onEvent(AdKeys.getFeaturePv(), params) ?: throw NullPointerException()
    }

    /**
     * Despite its name, this method sends the event named by AdKeys.getAdClick(), not a usage
     * event.
     */
    fun reportUsage(type: Int, params: MutableMap<String, Any>) {
        if (reporter == null) {
            throw NullPointerException("please init RUasgeHelper")
        }
        params[AdKeys.getAdSpace()] = type
        reporter?.onEvent(AdKeys.getAdClick(), params) ?: throw NullPointerException()
    }
}
