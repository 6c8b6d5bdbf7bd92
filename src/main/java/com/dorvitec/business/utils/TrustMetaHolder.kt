package com.dorvitec.business.utils

import com.dorvitec.business.wwkk
import com.fenreto.p.TrustMeta

/**
 * The key store the app's own servers are reached with, as the app config's "trust" section names
 * it (path type, file, password). Null when the config names none, or when it is switched off for
 * debug builds: the platform's TLS is used then.
 */
object TrustMetaHolder {
    @JvmField
    val instance: TrustMetaHolder = this

    val trustMeta: TrustMeta?
        @JvmName("trustMetaValue") get() {
            val config = wwkk.getRemoteConfig().trustConfig ?: return null
            if (config.disableForDebug && wwkk.isDebug()) return null
            val path = config.filePath
            if (config.pathType.isNullOrEmpty() || path.isNullOrEmpty()) return null
            return TrustMeta(config.pathType, path, config.password)
        }

    @JvmStatic
    fun get(): TrustMeta? = trustMeta

    @JvmStatic
    fun getTrustMeta(): TrustMeta? = trustMeta
}
