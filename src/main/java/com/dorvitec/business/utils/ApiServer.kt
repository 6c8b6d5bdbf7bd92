/*
 * Resolves the API server address and exposes its host, scheme and port. The address comes from
 * the first source that yields a value: a debug override stored in SettingsStore under
 * debugServerKey, then a remote config domain, then ServerLocator's active operator. Every public
 * accessor calls buildUri again and keeps no cache. A changed setting or remote domain therefore
 * applies on the next call.
 */
package com.dorvitec.business.utils

import android.net.Uri
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorvitec.business.config.ContextLocator
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk

object ApiServer {
    private const val autoMarker = "auto"
    private const val httpPrefix = "http://"
    private const val httpsPrefix = "https://"
    private const val httpsScheme = "https"
    private const val httpPort = 80
    private const val httpsPort = 443

    private const val debugServerKey = "WKBASE_DEBUG_CUSTOM_SERVER"

    /**
     * A remote domain that is missing, empty or equal to autoMarker falls back to the locator
     * value. Whatever name wins passes through withScheme so Uri.parse sees a scheme and can split
     * out the host.
     */
    private fun buildUri(): Uri {
        val customName = SettingsStore.getInstance().getString(debugServerKey, "")
        if (customName.isNullOrEmpty().not()) {
            return Uri.parse(withScheme(customName!!))
        }
        val defaultName = defaultServerUrl()
        val remoteDomain = wwkk.instance.remoteConfig.domainConfig
        val remoteName = if (remoteDomain == null || remoteDomain.domain.isNullOrEmpty() || autoMarker == remoteDomain.domain)
            defaultName
        else
            remoteDomain.domain!!
        return Uri.parse(withScheme(remoteName))
    }

    /**
     * If getActiveOperator throws IllegalArgumentException, it is retried once after a
     * ContextLocator is installed as assist, and a second failure propagates. A null operator
     * becomes an empty string, which withScheme turns into a bare prefix with no host.
     */
    private fun defaultServerUrl(): String = try {
        ServerLocator.getActiveOperator() ?: ""
    } catch (iae: IllegalArgumentException) {
        ServerLocator.setAssist(ContextLocator())
        ServerLocator.getActiveOperator() ?: ""
    }

    @JvmStatic
    val host: String?
        get() {
            // A parse or lookup failure is reported to Crashlytics, and the raw operator value is
            // returned unparsed, so it may still carry a scheme or port.
            return try {
                buildUri().host
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                ServerLocator.getActiveOperator()
            }
        }

    @JvmStatic
    fun getScheme(): String = if (isHttps) httpsPrefix else httpPrefix

    @JvmStatic
    fun getDebugKey(): String = debugServerKey

    @JvmStatic
    val isHttps: Boolean
        get() {
            val scheme = buildUri().scheme
            // A missing or empty scheme counts as HTTPS, though withScheme normally guarantees one
            // is present.
            return scheme == null || scheme!!.isEmpty() || scheme.startsWith(httpsScheme)
        }

    @JvmStatic
    fun getPort(shouldUseHttps: Boolean): Int {
        val uri = buildUri()
        // Uri.port is -1 when the address names no port. The default then follows the caller's
        // flag rather than the URI's scheme, so an address without a port and shouldUseHttps false
        // gives 80 even for https.
        return when (uri.port) {
            -1 -> if (shouldUseHttps) httpsPort else httpPort
            else -> uri.port
        }
    }

    private fun withScheme(rawHost: String): String {
        return if (rawHost.startsWith(httpPrefix) || rawHost.startsWith(httpsPrefix)) rawHost else "$httpsPrefix$rawHost"
    }
}
