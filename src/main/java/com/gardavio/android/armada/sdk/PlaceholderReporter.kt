/*
 * Has a plain and an error send method; each throws NullPointerException on every call, whatever
 * the arguments.
 */
package com.gardavio.android.armada.sdk

class PlaceholderReporter {

    companion object {

    }

    fun sendEvent(code: Int, type: String?, detail: String) {
        throw NullPointerException()
    }

    fun sendErrorEvent(code: Int, type: String?, detail: String) {
        throw NullPointerException()
    }
}
