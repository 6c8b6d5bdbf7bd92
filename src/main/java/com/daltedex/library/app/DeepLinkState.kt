package com.daltedex.library.app

/** Whether the screen now open was reached through a deep link (set by the link's handler, cleared when the reader closes). */
object DeepLinkState {
    @Volatile
    private var fromDeepLink = false

    @JvmStatic
    fun isFromDeepLink(): Boolean = fromDeepLink

    @JvmStatic
    fun setFromDeepLink(value: Boolean) {
        fromDeepLink = value
    }
}
