package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.LoadAdSortWay

/**
 * Ad groups the host app ships with (a preset config) for ad spaces that must not wait for the
 * config server. When enabled and a space is listed, the group loader builds that space's groups
 * from here and never asks the server.
 */
object PresetConfig {

    /** One group of a preset space: the platform types in priority order. */
    class Group(
        private val platforms: List<String>,
        private val sortWay: LoadAdSortWay = LoadAdSortWay.SORT_WAY_FOLLOW_PRIORITY,
        private val backup: Boolean = false,
        private val prices: List<Double>? = null,
        private val autoRefresh: Boolean = false,
        private val timeoutSeconds: Int = 3
    ) {
        fun platforms(): List<String>? = platforms
        fun sortWay(): LoadAdSortWay = sortWay
        val isBackup: Boolean get() = backup
        fun prices(): List<Double>? = prices
        fun isAutoRefresh(): Boolean = autoRefresh
        fun timeoutSeconds(): Int = timeoutSeconds
    }

    /** A preset space: its groups, whether they load in parallel, which platforms may auto-cache. */
    class SpaceConfig(
        val groups: List<Group>,
        val parallel: Boolean = false,
        private val cachePlatforms: Set<String> = emptySet()
    ) {
        fun cachePlatforms(): Set<String> = cachePlatforms
    }

    private var enabled = false
    private val spaces = HashMap<Int, SpaceConfig>()
    private val placements = HashMap<String, String>()
    private val bidding = HashSet<String>()

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun putSpace(adSpace: Int, config: SpaceConfig) {
        spaces[adSpace] = config
    }

    /** The placement id each platform type loads with; a type listed as bidding joins the mediation group. */
    @JvmStatic
    fun putPlacement(type: String, placementId: String, bidding: Boolean = false) {
        placements[type] = placementId
        if (bidding) this.bidding.add(placementId)
    }

    fun isEnabled(): Boolean = enabled

    fun spaceConfigs(): Map<Int, SpaceConfig> = spaces

    fun groupsFor(adSpace: Int): List<Group>? = spaces[adSpace]?.groups

    fun placementIdOf(type: String): String? = placements[type]

    fun biddingPlatforms(): Set<String> = bidding

    fun isParallel(adSpace: Int): Boolean = spaces[adSpace]?.parallel ?: false
}
