/*
 * Process-wide holder for a single PendingLinkStore. It is reached through getInstance, which
 * returns the volatile instance field and may return null.
 */
package com.dorvitec.business.func.firebase.dynamiclink

class PendingLinkStore private constructor() {
    val pendingLinks: List<Any>
        get() = throw NullPointerException()

    val defaultHandler: DefaultLinkHandler
        get() = throw NullPointerException()

    companion object {
        @Volatile
        private var instance: PendingLinkStore? = null

        fun getInstance(): PendingLinkStore? {
            return instance
        }
    }
}
