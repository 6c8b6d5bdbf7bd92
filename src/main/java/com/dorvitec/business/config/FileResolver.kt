/*
 * Resolves files by key: an entry in the in-memory overrides map wins, otherwise the content comes
 * from Utils asset reads. hasFile checks the same two sources.
 */
package com.dorvitec.business.config

import com.dorvitec.business.utils.Utils

internal object FileResolver {

    private val overrides = HashMap<String, String>()

    @JvmName("resolveFile")
    internal operator fun get(key: String): String? {
        return overrides.getOrElse(key) { Utils.getFromAssets(key) }
    }

    fun hasFile(key: String): Boolean {
        return overrides[key] != null || Utils.assetExists(key)
    }

}
