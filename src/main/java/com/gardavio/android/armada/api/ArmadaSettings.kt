package com.gardavio.android.armada.api

/**
 * Settings the host app gives the ad SDK (ArmadaManager.settings): the URL prefix of the ad config
 * server that CMD builds every endpoint from, the HTTP client's auth token and optional client
 * certificate, whether events and reports are sent, and the app identity (channel, version,
 * country, advertising id) that requests and reports carry.
 */
open class ArmadaSettings(
    val urlPrefix: String?,
    private val authToken: String? = null,
    val isEventReportingEnabled: Boolean = false,
    val isReportEnabled: Boolean = false,
    /** True: the HTTP client keeps its default TLS setup and loads no client certificate. */
    val isDisabled: Boolean = true,
    val certSource: String = "assets",
    val certPath: String = "",
    val certPassword: String? = null,
    val channel: String? = null,
    val version: String? = null,
    val countryCode: String? = null,
    val regionCountryCode: String? = null,
    private val adId: String? = null
) {
    fun getAuthToken(): String? = authToken

    fun getAdId(): String? = adId

    /** Whether the host has the user's consent to personalised ads; hosts with a consent screen say. */
    open fun hasConsent(context: android.content.Context): Boolean = false

    /** The host app's version, as requests report it. */
    val appVersion: String get() = version ?: ""

    /** Version of this ad SDK (the "hds" client), as config and switch requests report it. */
    val hdsVersion: String get() = HDS_VERSION

    companion object {
        const val HDS_VERSION = "3.0.0"
    }
}

typealias AdSettings = ArmadaSettings
