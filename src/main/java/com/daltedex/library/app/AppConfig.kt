package com.daltedex.library.app

/** Switches the host app sets at start. In test mode the request signer logs what it signs. */
object AppConfig {
    @Volatile
    private var testMode = false

    fun isTestMode(): Boolean = testMode

    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }
}
