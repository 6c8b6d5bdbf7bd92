/*
 * Initializes each registered loader's ad config with the context and records the config's name in
 * an insertion-ordered set, where a repeated name is kept once.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.api.AdLoader

internal object CacheLoaderRegistry {
    private val registeredLoaders = LinkedHashSet<String>()
    fun register(context: Context, loaderType: AdLoader) {
        loaderType.getAdConfig().init(context)
        registeredLoaders.add(loaderType.getAdConfig().getName())
    }
}
