package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.http.AdConfig as AdConfigResponse
import com.gardavio.android.armada.utility.PresetConfig

/** The platform types a space's config names, gathered for the preloader. */
class PreloadConfig private constructor(val platformTypes: Set<String>, val preloadImage: Boolean) {

    constructor(spaceConfig: PresetConfig.SpaceConfig) :
        this(spaceConfig.groups.flatMap { it.platforms() ?: emptyList() }.toSet(), false)

    constructor(config: AdConfigResponse) : this(
        (listOfNotNull(config.groups(), config.backupGroups(), config.serverBidGroup()?.let { arrayOf(it) })
            .flatMap { it.asList() }
            .flatMap { (it.platforms() ?: emptyArray()).mapNotNull { p -> p.type() } }).toSet(),
        config.isPreloadImage
    )
}

/**
 * Once a space's config is known, starts the networks it names (their adapters' init), so the
 * first request does not wait for a network to start up.
 */
class AdPreloader private constructor() {

    fun preload(context: Context, adSpace: Int, config: PreloadConfig, waitForConfig: Boolean) {
        val source = ArmadaManager.getInstance().getAdSource(adSpace) ?: return
        source.initPlatforms(context, config.platformTypes)
    }

    companion object {
        private val preloader = AdPreloader()

        @JvmStatic
        fun instance(): AdPreloader = preloader
    }
}
