/*
 * Builds and runs ad mediation for one ad space. A preset or stored server config is turned into
 * an ordered list of groups of per-network cache loaders. A load request is then driven through
 * these groups, and cached ads are handed back to callers. attachRequest or startAutoCache sets
 * the active tracker, and requestWithCallback decides whether a fresh config is needed. Config
 * replies come back through onConfigResponse, onConfigUnchanged and onConfigError, all posted to
 * one shared handler thread, where updateGroups rebuilds groups and sendRequestToGroups starts
 * them. Groups report back through onGroupNoFill, onGroupTimeout and onGroupFinished, which pass
 * the request to the next normal group or let checkGroupsResult decide between win, failure and
 * waiting.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import android.util.Log
import com.gardavio.android.armada.api.AdExtra
import com.gardavio.android.armada.api.AdLoader
import com.gardavio.android.armada.sdk.AdRequestTracker
import com.gardavio.android.armada.api.LoadAdSortWay
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.AdSize
import com.gardavio.android.armada.core.AdRenderer
import com.gardavio.android.armada.core.BaseAdMaterial
import com.gardavio.android.armada.http.AdConfig as AdConfigResponse
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.cache2.AdCacheLoader
import com.gardavio.android.armada.cache2.FixedLoadRequest
import com.gardavio.android.armada.cache2.MainLooperRequest
import com.gardavio.android.armada.cache2.MainLooperSourceRequest
import com.gardavio.android.armada.cache2.SourceLoadRequest
import com.gardavio.android.armada.cache2.UnitLoadRequest
import com.gardavio.android.armada.utility.AdConfigStore
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.PresetConfig
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.resource.ui.core.StringCipher
import com.gardavio.android.armada.api.AdTracker
import com.google.gson.Gson
import com.google.gson.JsonParseException
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base loader for one ad space; subclasses may override defaultGroupLimit and onConfigApplied, and
 * every group built here calls back into this instance.
 */
abstract class AdGroupLoader(
    sourceInfo: AdConfig = AdConfig(0),
    private var adapterTypes: Set<AdLoader>? = null,
    private var adSearchConfig: AdRenderer = AdRenderer(),
    private var materialLoader: AdPlayer = AdPlayer()
) {
    /** Set by ArmadaManager.registerSpace when the fetcher is bound to its ad space. */
    var sourceInfo: AdConfig = sourceInfo
        /**
         * Only setup can replace it, so each group and loader built afterwards gets the config
         * held at build time.
         */
        private set

    /**
     * Binds this fetcher to an ad space and the ad networks (adapter types) it may load from.
     */
    fun setup(config: AdConfig, types: Set<AdLoader>?) {
        // The new config and adapter set only take effect the next time updateGroups or
        // findOrCreateLoader runs; groups that already exist keep the old sourceInfo.
        sourceInfo = config
        adapterTypes = types
    }


    /**
     * 广告配置版本id
     *
     */
    private var configVersion = 0
    /**
     * True when the last applied server config had a normal group sorted by price or header
     * bidding (or, for a preset, when the last group that produced a loader was sorted that way).
     * It selects the highest-price path in fetchGroupAds and enables buildGroupIdString.
     */
    private var followPriceMode = false
    /**
     * Replaced as a whole by each successful updateGroups; loaders that match a new platform entry
     * by type and placement survive, and the others are destroyed.
     */
    private var loaders = CopyOnWriteArrayList<AdCacheLoader>()
    /**
     * Order matters: normal groups first, then backup groups, then at most one bidding group.
     * Request passing and fetchGroupAds both walk this order.
     */
    private var groups = arrayListOf<PageGroup>()

    /**
     * The tracker of the current load; callbacks from groups and config replies only act while it
     * is still accepting ads.
     */
    private var adRequest: AdRequestTracker? = null
    /**
     * Set by clearGroups and by a missing stored config, cleared only after a server config is
     * fully applied. isConfigUpdateNeeded treats it as a need for a new config.
     */
    private var configMissing = false
    /**
     * 广告配置请求是否正在进行
     *
     */
    private var requestPending = false
    /**
     * Attached to SSP reports and passed to every group's startRequest; setExtraData never clears
     * it.
     */
    private var extraData: Map<String, Any>? = null
    /**
     * Created on first access, so nothing touches ArmadaManager.adUnitSource until a config is
     * needed.
     */
    internal val configProvider: ConfigLoader by lazy {
        createConfigProvider()
    }

    private var configListener = false
    private var retryRunnable: Runnable? = null

    /**
     * Cached value from AdConfigStore for this space; reportRequestStart re-reads it, and the
     * other reports reuse the cached copy.
     */
    private var searchId: String? = null
    /**
     * Stamped when a request starts, so that reportRequestEnd can fill in the response time.
     */
    private var requestTime: Long = 0

    /**
     * Largest refillDelay across the current loaders, or 0 when there are none; for example,
     * delays of 3000 and 5000 give 5000.
     */
    val maxDelay: Long
        /**
         * gets the max delay of all loaders
         *
         * @return max delay
         */
        get() {
            var delay = 0L
            for (loader in loaders) {
                val interval = loader.refillDelay
                if (interval > delay) {
                    delay = interval
                }
            }
            return delay
        }

    /**
     * 是否可以读取缓存的广告
     *
     */
    fun hasCache(): Boolean {
        // While the active request still accepts ads, the method reports no cache so that callers
        // do not consume ads mid-request. Otherwise it is true as soon as any group says it can
        // serve from cache.
        if (isRequestProcessing()) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(sourceInfo, "tu request is still processing, hasCache will directly return false")
            }
            return false
        }
        for (group in groups) {
            if (group.tryLoadCache()) {
                return true
            }
        }
        return false
    }

    /**
     * 获取采购方采购平台类型
     */
    fun getAdTypeNames(): JSONArray {
        // Names come out in the iteration order of adapterTypes; a null set gives an empty array.
        val jsonArray = JSONArray()
        adapterTypes?.forEach {
            jsonArray.put(it.typeName)
        }
        return jsonArray
    }

    /**
     * Takes the first group in list order that holds a material, with no price comparison; it is
     * null when no group has one.
     */
    fun getFirstAd(): BaseAdMaterial? {
        for (group in groups) {
            val groupAd = group.getFirstMaterial()
            if (groupAd != null) {
                return groupAd
            }
        }
        return null
    }

    /**
     * Keyed by the space index as a string. A null result stays null and is looked up again on the
     * next call.
     */
    private fun getSearchId(forceRequest: Boolean = false): String? {
        if (null == searchId || forceRequest) {
            searchId = AdConfigStore.getSetting(sourceInfo.index.toString())
        }
        return searchId
    }

    /**
     * A null map is ignored, so the previous extras stay in use.
     */
    fun setExtraData(data: Map<String, Any>?) {
        if (null != data) {
            extraData = data
        }
    }

    /**
     * Hook called right after the groups and loaders have been swapped in; it receives null when
     * the groups came from the preset config.
     */
    open fun onConfigApplied(config: AdConfigResponse?) {

    }

    /**
     * Passed to every group built by updateGroups as that group's limit.
     */
    protected open val defaultGroupLimit: Int
        get() = 1

    /**
     * Cancels the tracker and detaches loader listeners, but keeps the adRequest reference, so a
     * later attachRequest still sees it and checks isAcceptingAds.
     */
    fun releaseRequest() {
        val request = adRequest
        if (request != null) {
            adRequest?.cancel()
            for (loader in loaders) {
                loader.clearListener()
            }
        }
    }

    private fun isRequestProcessing(): Boolean {
        return adRequest?.isAcceptingAds == true
    }

    /**
     * Destroys every loader and resets the version to 0. It also sets configMissing, so
     * isConfigUpdateNeeded returns true until a config is applied again.
     */
    private fun clearGroups() {
        for (loader in loaders) {
            loader.destroy()
        }
        loaders.clear()
        for (group in groups) {
            group.clearListeners()
        }
        groups.clear()
        configVersion = 0
        configMissing = true
    }


    fun getConfigVersion(): Int {
        return configVersion
    }

    /**
     * Returns the live list. updateGroups later assigns a new list, so a reference held by a
     * caller can go stale.
     */
    fun getLoaders(): CopyOnWriteArrayList<AdCacheLoader> {
        return loaders
    }

    // group ids joined by "#^#", only in follow price mode
    private fun buildGroupIdString(): String? {
        var data: String? = null
        if (followPriceMode) {
            data = ""
            val groupIds = arrayListOf<String>()
            for (group in groups) {
                val groupId = group.buildLoaderSummary()
                if (!TextUtils.isEmpty(groupId)) {
                    groupIds.add(groupId!!)
                }
            }
            for (i in groupIds.indices) {
                data += groupIds[i]
                if (i < groupIds.size - 1) {
                    data += "#^#"
                }
            }
        }
        return data
    }

    /**
     * Refreshes the search id from storage, then sends a start event carrying the requested ad
     * count (sourceInfo.count) and any extras.
     */
    private fun reportRequestStart() {
        requestTime = TimeUtils.getTimeMillis()
        val custom = SSPInfo(
            1,
            sourceInfo.index,
            0,
            getSearchId(true) ?: "",
            "0",
            null,
            null
        )
        custom.adn = sourceInfo.count
        val data = extraData
        if (null != data) {
            custom.sspExtraData = data
        }
        custom.sendSSP()
    }

    /**
     * For example, with a stored version of 12 and a provider version of 15 the result is true. A
     * provider version of 0 leaves the answer to configMissing alone.
     */
    private fun isConfigUpdateNeeded(): Boolean {
        val latestVersion = configProvider.getAdConfigId(sourceInfo.index)
        return configMissing || (latestVersion > 0 && latestVersion != configVersion)
    }

    internal fun createConfigProvider(): ConfigLoader {
        return ConfigLoader(this, ArmadaManager.adUnitSource)
    }

    /** ConfigLoader's names for the config callbacks below. */
    fun getTypeNamesArray(): JSONArray = getAdTypeNames()

    fun handleConfigResponse(responseData: String, callback: AdLifecycleListener?) = onConfigResponse(responseData, callback)

    /** 0: nothing new from the server (no URL); any other value is the config error code. */
    fun fetchLoadedAds(errorCode: Int) {
        if (errorCode == 0) onConfigUnchanged() else onConfigError(errorCode)
    }

    /** The server answered 304: the stored config stays, and a waiting request goes on with it. */
    fun scheduleUpdate() = onConfigUnchanged()

    /**
     * Adapter for group callbacks; it forwards straight to the timeout handling below.
     */
    internal fun passToNextGroup(group: PageGroup) = onGroupTimeout(group)

    internal fun reportGroupResult(group: PageGroup) = onGroupLoaded(group)

    /**
     * The flag reaches onGroupFinished as its isTimeout argument.
     */
    internal fun onGroupStateChanged(group: PageGroup, isPreload: Boolean) = onGroupFinished(group, isPreload)

    /** Public form of fetchGroupAds for the fetchers. */
    fun fetchAd(context: Context, reqSize: Int): List<BaseAdMaterial> = fetchGroupAds(context, reqSize)

    fun fetchAds(context: Context, reqSize: Int): List<BaseAdMaterial> = fetchGroupAds(context, reqSize)

    /**
     * Rebuilds groups and loaders either from the preset config (local mode) or from the stored
     * server config. Existing loaders are reused when type and placement match, and those no
     * longer referenced are destroyed. Every path that reaches the swap replaces the groups list
     * with a new ordered list.
     */
    private fun updateGroups() {
        if (configProvider.isLocalConfig()) {
            // groups from the preset config
            val presetGroups = PresetConfig.groupsFor(sourceInfo.index)
            val normalGroups = arrayListOf<PageGroup>()
            val backupGroups = arrayListOf<PageGroup>()
            val allLoaders = arrayListOf<AdCacheLoader>()
            // Without preset groups for this space the method returns and leaves the current
            // groups and loaders untouched.
            if (presetGroups == null) {
                return
            }
            var biddingGroup: PageGroup? = null
            var followPrice = false
            for (groupConfig in presetGroups) {
                val groupLoaders = arrayListOf<AdCacheLoader>()
                val biddingLoaders = arrayListOf<AdCacheLoader>()
                // A group entry without platforms is skipped entirely, and no PageGroup is made
                // for it.
                val types = groupConfig.platforms() ?: continue
                for (index in types.indices) {
                    val type = types[index]
                    val placementId = PresetConfig.placementIdOf(type)
                    // Preset loaders carry version 0 and no config id.
                    val loader = findOrCreateLoader(type, placementId, 0, null)
                    if (loader != null) {
                        // Recomputed for each loader from its own group's sort way, so the value
                        // kept after the loop comes from the last group that produced a loader.
                        followPrice = groupConfig.sortWay() == LoadAdSortWay.SORT_WAY_FOLLOW_PRICE ||
                            groupConfig.sortWay() == LoadAdSortWay.SORT_WAY_HEADER_BIDDING
                        loader.setBiddingEnabled(followPrice && !groupConfig.isBackup)
                        groupConfig.prices()?.let {
                            // Prices are read by the same index as the platform types, so the two
                            // arrays must line up entry for entry.
                            loader.setPrice(it[index])
                        }
                        val spaceConfig = PresetConfig.spaceConfigs()[sourceInfo.index]
                        if (spaceConfig != null) {
                            // Caching stays on only for loaders whose key is listed in the space's
                            // cache platforms. When the space has no preset entry, the setting is
                            // left as it was.
                            loader.setEnabled(spaceConfig.cachePlatforms().contains(loader.loaderKey))
                        }
                        // In a price-sorted group, platforms listed as bidding go to the shared
                        // bidding group instead of this group.
                        if (followPrice && PresetConfig.biddingPlatforms().contains(placementId)) {
                            biddingLoaders.add(loader)
                        } else {
                            groupLoaders.add(loader)
                        }
                    }
                }
                allLoaders.addAll(groupLoaders)
                // A parallel group is built only when the space is parallel and the current
                // request is of type PRL, so groups reflect the request type seen at build time.
                val group: PageGroup = if (PresetConfig.isParallel(sourceInfo.index) &&
                    adRequest?.requestType == MaterialRequestType.PRL
                ) {
                    SequentialAdLoader(
                        sourceInfo,
                        groupConfig.isAutoRefresh(),
                        groupConfig.timeoutSeconds(),
                        this,
                        groupLoaders,
                        defaultGroupLimit
                    )
                } else {
                    PageGroup(
                        sourceInfo,
                        groupConfig.sortWay(),
                        groupConfig.isAutoRefresh(),
                        groupConfig.timeoutSeconds(),
                        this,
                        groupLoaders,
                        defaultGroupLimit,
                        followPrice && !groupConfig.isBackup
                    )
                }
                // All bidding loaders end up in one group. That group takes its sort way, refresh,
                // timeout and follow-price flag from the first group that had bidding loaders, and
                // later groups only append loaders to it.
                if (biddingLoaders.isNotEmpty()) {
                    allLoaders.addAll(biddingLoaders)
                    if (biddingGroup == null) {
                        biddingGroup = PageGroup(
                            sourceInfo,
                            groupConfig.sortWay(),
                            groupConfig.isAutoRefresh(),
                            groupConfig.timeoutSeconds(),
                            this,
                            biddingLoaders,
                            defaultGroupLimit,
                            followPrice
                        )
                        biddingGroup.isOtherMediation = true
                    } else {
                        biddingGroup.loaders.addAll(biddingLoaders)
                    }
                }
                group.isBackup = (groupConfig.isBackup)
                if (!groupConfig.isBackup) {
                    normalGroups.add(group)
                } else {
                    backupGroups.add(group)
                }
            }
            // Listeners are detached before the old groups are dropped, so stale groups stop
            // reporting into this loader.
            for (group in groups) {
                group.clearListeners()
            }
            groups = arrayListOf()
            groups.addAll(normalGroups)
            groups.addAll(backupGroups)
            if (biddingGroup != null) {
                groups.add(biddingGroup)
            }
            // Only loaders absent from the new set are destroyed. For example, old {A, B} and new
            // {B, C} destroy A and keep B.
            loaders.removeAll(allLoaders)
            for (loader in loaders) {
                loader.destroy()
            }
            loaders = CopyOnWriteArrayList(allLoaders)
            // The preset path leaves configVersion and configMissing as they were.
            onConfigApplied(null)
            followPriceMode = followPrice
        } else {
            var config = configProvider.configStore()?.getConfig(sourceInfo.index)
            val backupConfig = configProvider.configStore()?.getBackupConfig(sourceInfo.index)
            // The backup config is used only when the main config is empty, and that switch is
            // reported.
            if (TextUtils.isEmpty(config) && !TextUtils.isEmpty(backupConfig)) {
                reportConfigStatus("backup_mediation_config")
                config = backupConfig
            }
            val normalGroups = arrayListOf<PageGroup>()
            val backupGroups = arrayListOf<PageGroup>()
            val allLoaders = arrayListOf<AdCacheLoader>()
            if (!TextUtils.isEmpty(config)) {
                // A non-zero check result is recorded as the space's config error, but parsing
                // still goes ahead.
                val errorCode = AdConfigStore.checkConfig(config!!)
                if (errorCode != 0) {
                    ErrorCodeRegistry.setConfigError(sourceInfo.index, errorCode)
                }
                try {
                    val gson = Gson()
                    var response: AdConfigResponse? = gson.fromJson(config, AdConfigResponse::class.java)
                    val configId = response?.configId()
                    // For an encrypted config, the decoded payload is parsed again and replaces
                    // the response. When decoding yields null, the outer response is used as it
                    // is.
                    if (response != null && response.isEncrypted()) {
                        val encrypted = response.encryptedData()
                        if (!TextUtils.isEmpty(encrypted)) {
                            val decoded = StringCipher.protect(encrypted!!)
                            if (decoded != null) {
                                response = gson.fromJson(
                                    decoded.trim { it <= ' ' }.toString(),
                                    AdConfigResponse::class.java
                                )
                            }
                        }
                    }
                    val serverBidGroup = response?.serverBidGroup()
                    val groupConfigs = response?.groups()
                    val backupGroupConfigs = response?.backupGroups()
                    var biddingGroup: PageGroup? = null
                    // A server-bid group with platforms takes precedence, and the normal and
                    // backup group lists are then ignored.
                    if (response != null && serverBidGroup != null && serverBidGroup.platforms() != null) {
                        // server to server bidding config
                        val biddingLoaders = arrayListOf<AdCacheLoader>()
                        if (ArmadaManager.isDebug) {
                            ArmadaLog.debug("get s2s config,size is ${serverBidGroup.platforms()?.size}")
                        }
                        try {
                            // The version comes from the config id. A missing id becomes "", which
                            // throws NumberFormatException and leaves the version unchanged.
                            response.setVersion((configId ?: "").toInt())
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                        val platforms = serverBidGroup.platforms()
                        val sortWay = LoadAdSortWay.SORT_WAY_FOLLOW_PRIORITY
                        val autoRefresh = serverBidGroup.isAutoRefresh()
                        val timeoutSeconds = serverBidGroup.timeoutSeconds()
                        val groupLoaders = arrayListOf<AdCacheLoader>()
                        if (platforms != null) {
                            for (platform in platforms) {
                                val type = platform.type() ?: continue
                                val placementId = platform.placementId()
                                // Within one group, a second entry with the same type and
                                // placement is skipped, so the first entry's settings win.
                                if (!groupLoaders.any { it.matchesPlacement(type, placementId) }) {
                                    val extra = AdExtra(platform.extra()?.name(), platform.extra()?.value())
                                    val loader = findOrCreateLoader(type, placementId, response.version(), configId, extra)
                                    if (loader != null) {
                                        if (platform.cacheCount() > 0) {
                                            loader.setCacheCount(platform.cacheCount())
                                        }
                                        loader.setRequestLimit(platform.requestInterval(), platform.requestLimit())
                                        loader.setImpressionLimit(platform.showInterval(), platform.showLimit())
                                        loader.setClickLimit(platform.clickInterval(), platform.clickLimit())
                                        val views = arrayListOf<MaterialViewElement>()
                                        val elements = platform.clickableElements()
                                        // The result is null when no elements are listed. It is
                                        // true when any element equals ELEMENT_ALL (ignoring
                                        // case), which also clears the list. Otherwise it is
                                        // false, with the recognised elements collected; unknown
                                        // names are dropped.
                                        val allClickable: Boolean? = if (elements != null && elements.isNotEmpty()) {
                                            var clickAll = false
                                            for (element in elements) {
                                                if (AdConfigResponse.PlatformInfo.ELEMENT_ALL.equals(element, ignoreCase = true)) {
                                                    views.clear()
                                                    clickAll = true
                                                    break
                                                }
                                                toViewElement(element)?.let {
                                                    views.add(it)
                                                }
                                            }
                                            clickAll
                                        } else {
                                            null
                                        }
                                        if (allClickable != null) {
                                            adSearchConfig.renderAll(loader, if (allClickable) MaterialViewElement.values().toList() else views, true)
                                        }
                                        // Server-bid loaders never bid on the client side.
                                        loader.setBiddingEnabled(false)
                                        loader.setEnabled(platform.isCacheEnabled())
                                        groupLoaders.add(loader)
                                    }
                                }
                            }
                        }
                        allLoaders.addAll(groupLoaders)
                        if (groupLoaders.size > 0) {
                            val groupSize = serverBidGroup.groupSize()
                            // Ceiling division. For example, 7 loaders with a group size of 3 give
                            // (6/3)+1 = 3 groups covering [0,3), [3,6) and [6,7). A group size of
                            // 0 throws ArithmeticException, which the outer catch turns into
                            // clearGroups and a json_exception report.
                            val groupsCount = (groupLoaders.size - 1) / groupSize + 1
                            for (index in 0 until groupsCount) {
                                val subLoaders = if (index < groupsCount - 1) {
                                    groupLoaders.subList(index * groupSize, index * groupSize + groupSize)
                                } else {
                                    groupLoaders.subList(index * groupSize, groupLoaders.size)
                                }
                                val group: PageGroup = if (response.isParallel() &&
                                    adRequest?.requestType == MaterialRequestType.PRL
                                ) {
                                    SequentialAdLoader(sourceInfo, autoRefresh, timeoutSeconds, this, subLoaders, defaultGroupLimit)
                                } else {
                                    PageGroup(sourceInfo, sortWay, autoRefresh, timeoutSeconds, this, subLoaders, defaultGroupLimit, false)
                                }
                                normalGroups.add(group)
                            }
                        }
                        if (biddingLoaders.isNotEmpty()) {
                            allLoaders.addAll(biddingLoaders)
                            biddingGroup = PageGroup(sourceInfo, sortWay, autoRefresh, timeoutSeconds, this, biddingLoaders, defaultGroupLimit, false)
                            biddingGroup.isOtherMediation = true
                        } else {
                            biddingGroup = null
                        }
                        // This branch always sets follow-price mode off, so fetchGroupAds walks
                        // groups in priority order.
                        configVersion = response.version()
                        followPriceMode = false
                        reportConfigStatus("valid_s2s_config")
                    } else {
                        // A response without normal groups clears everything and returns before
                        // the swap, so configMissing stays true and any waiting request fails.
                        if (response == null || groupConfigs == null) {
                            if (response != null) {
                                reportConfigStatus("empty_config")
                            } else {
                                reportConfigStatus("wrong_format_config")
                            }
                            clearGroups()
                            return
                        }
                        if (ArmadaManager.isDebug) {
                            ArmadaLog.debug("get no s2s config,group size is ${groupConfigs.size}")
                        }
                        try {
                            response.setVersion((configId ?: "").toInt())
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                        // normal groups first, then backup groups
                        var length = groupConfigs.size
                        if (backupGroupConfigs != null) {
                            length += backupGroupConfigs.size
                        }
                        var followPrice = false
                        for (index in 0 until length) {
                            val isBackup = index >= groupConfigs.size
                            val groupConfig = if (!isBackup || backupGroupConfigs == null) {
                                groupConfigs[index]
                            } else {
                                backupGroupConfigs[index - groupConfigs.size]
                            }
                            val sortWay = findSortWay(groupConfig.sortWay(), groupConfig.isBackup)
                            // Once any normal group is price-sorted, followPrice stays true for
                            // every later group in the loop. Backup groups never switch it on.
                            if (!isBackup) {
                                if (sortWay == LoadAdSortWay.SORT_WAY_FOLLOW_PRICE ||
                                    sortWay == LoadAdSortWay.SORT_WAY_HEADER_BIDDING
                                ) {
                                    followPrice = true
                                }
                            }
                            val autoRefresh = groupConfig.isAutoRefresh()
                            val timeoutSeconds = groupConfig.timeoutSeconds()
                            val groupLoaders = arrayListOf<AdCacheLoader>()
                            val biddingLoaders = arrayListOf<AdCacheLoader>()
                            val platforms = groupConfig.platforms()
                            if (platforms != null) {
                                for (platform in platforms) {
                                    val type = platform.type() ?: continue
                                    val placementId = platform.placementId()
                                    if (!groupLoaders.any { it.matchesPlacement(type, placementId) }) {
                                        val loader = findOrCreateLoader(type, placementId, response.version(), configId)
                                        if (loader != null) {
                                            if (platform.cacheCount() > 0) {
                                                loader.setCacheCount(platform.cacheCount())
                                            }
                                            loader.setRequestLimit(platform.requestInterval(), platform.requestLimit())
                                            loader.setImpressionLimit(platform.showInterval(), platform.showLimit())
                                            loader.setClickLimit(platform.clickInterval(), platform.clickLimit())
                                            val views = arrayListOf<MaterialViewElement>()
                                            val elements = platform.clickableElements()
                                            // The result is null when no clickable elements are
                                            // listed; true when ELEMENT_ALL is present; otherwise
                                            // false with the mapped elements.
                                            val allClickable: Boolean? = if (elements != null && elements.isNotEmpty()) {
                                                var clickAll = false
                                                for (element in elements) {
                                                    if (AdConfigResponse.PlatformInfo.ELEMENT_ALL.equals(element, ignoreCase = true)) {
                                                        views.clear()
                                                        clickAll = true
                                                        break
                                                    }
                                                    toViewElement(element)?.let {
                                                        views.add(it)
                                                    }
                                                }
                                                clickAll
                                            } else {
                                                null
                                            }
                                            if (allClickable == null) {
                                                // Only loaders without element settings get bidding,
                                                // price and caching set here. Price is set only for
                                                // normal groups in follow-price mode.
                                                loader.setBiddingEnabled(followPrice && !isBackup)
                                                if (followPrice && !isBackup) {
                                                    loader.setPrice(platform.price())
                                                }
                                                loader.setEnabled(platform.isCacheEnabled())
                                                // Header-bidding platforms, and types starting with
                                                // "max_", go into the shared bidding group when
                                                // follow-price is on.
                                                if (followPrice && containsMaxPlatform(platform.isHeaderBidding(), platform.type() ?: "")) {
                                                    biddingLoaders.add(loader)
                                                } else {
                                                    groupLoaders.add(loader)
                                                }
                                            } else {
                                                adSearchConfig.renderAll(loader, if (allClickable) MaterialViewElement.values().toList() else views, true)
                                            }
                                        }
                                    }
                                }
                            }
                            allLoaders.addAll(groupLoaders)
                            val group: PageGroup = if (response.isParallel() &&
                                adRequest?.requestType == MaterialRequestType.PRL
                            ) {
                                SequentialAdLoader(sourceInfo, autoRefresh, timeoutSeconds, this, groupLoaders, defaultGroupLimit)
                            } else {
                                PageGroup(sourceInfo, sortWay, autoRefresh, timeoutSeconds, this, groupLoaders, defaultGroupLimit, followPrice && !isBackup)
                            }
                            if (biddingLoaders.isNotEmpty()) {
                                allLoaders.addAll(biddingLoaders)
                                if (biddingGroup == null) {
                                    biddingGroup = PageGroup(sourceInfo, sortWay, autoRefresh, timeoutSeconds, this, biddingLoaders, defaultGroupLimit, followPrice)
                                    biddingGroup.isOtherMediation = true
                                } else {
                                    biddingGroup.loaders.addAll(biddingLoaders)
                                }
                            }
                            group.isBackup = (isBackup)
                            if (!isBackup) {
                                normalGroups.add(group)
                            } else {
                                backupGroups.add(group)
                            }
                        }
                        // Version and mode are committed only after every group has been built, so
                        // the catch below never leaves a partly updated version.
                        configVersion = response.version()
                        followPriceMode = followPrice
                        reportConfigStatus("valid_config")
                    }
                    for (group in groups) {
                        group.clearListeners()
                    }
                    groups = arrayListOf()
                    groups.addAll(normalGroups)
                    groups.addAll(backupGroups)
                    if (biddingGroup != null) {
                        groups.add(biddingGroup)
                    }
                    loaders.removeAll(allLoaders)
                    for (loader in loaders) {
                        loader.destroy()
                    }
                    loaders = CopyOnWriteArrayList(allLoaders)
                    onConfigApplied(response)
                    // Auto-cache settings are pushed only when an application context exists.
                    val appContext = ArmadaManager.appContext
                    if (response != null && appContext != null) {
                        AutoCacheManager.getInstance().updateConfig(appContext, sourceInfo.index, CacheConfig(response), response.autoCache)
                    }
                    // Cleared only here, after a successful parse and swap.
                    configMissing = false
                } catch (e: Throwable) {
                    e.printStackTrace()
                    if (ArmadaManager.isDebug) {
                        ArmadaLog.error(sourceInfo, "saved config is not valid: ${e.message}")
                    }
                    clearGroups()
                    reportConfigStatus("json_exception")
                }
                return
            }
            // An empty stored config leaves the existing groups in place but marks the config as
            // missing.
            configMissing = true
            reportConfigStatus("no_config")
        }
    }

    /**
     * Local mode never asks the server. requestPending keeps this path from issuing a second
     * request before a config callback clears the flag.
     */
    protected fun fetchConfigIfNeeded() {
        if (configProvider.isLocalConfig()) {
            return
        }
        if (requestPending) {
            return
        }
        requestPending = true
        configProvider.requestConfig()
    }

    /**
     * Acts only for the current tracker while it still accepts ads, and asks every group to retry
     * without priority.
     */
    fun notifyRequestCancelled(requester: AdRequestTracker) {
        val current = adRequest
        if (requester == current && current?.isAcceptingAds == true && groups.isNotEmpty()) {
            for (group in groups) {
                group.postRetryWithoutPriority()
            }
        }
    }

    /**
     * Returns nothing while a request is in progress or when no group has cache, and refuses to
     * serve ads when the provider holds a newer config version than the one the groups were built
     * from.
     */
    protected fun fetchGroupAds(context: Context, reqSize: Int): List<BaseAdMaterial> {
        if (!hasCache()) {
            return listOf()
        }
        val searchId = buildGroupIdString()
        val resultAds = arrayListOf<BaseAdMaterial>()
        val latestVersion = configProvider.getAdConfigId(sourceInfo.index)
        // A provider version of 0 means no known newer config, so the current groups may serve.
        if (latestVersion == 0 || latestVersion == configVersion) {
            if (followPriceMode) {
                // A copy, so a concurrent swap of groups does not change the list being walked.
                val sortableGroups = ArrayList(groups)

                var i = 0
                // Each pass takes one ad from the cached group whose first material has the
                // highest eCPM. The loop runs at most reqSize passes, even when a pass returns
                // nothing.
                if (reqSize > 0) {
                    do {
                        val flattenedGroups = arrayListOf<PageGroup>()
                        for (candidate: PageGroup in sortableGroups) {
                            if (candidate.tryLoadCache()) {
                                flattenedGroups.add(candidate)
                            }
                        }
                        // the loaded group with the highest price goes first
                        var group: PageGroup? = flattenedGroups.firstOrNull()
                        if (group != null && flattenedGroups.size > 1) {
                            // Ties keep the earlier group, because only a strictly greater price
                            // replaces it. For example, prices 1.2, 3.5 and 3.5 pick the second
                            // group. A missing eCPM counts as Double.MIN_VALUE.
                            var maxPrice = group.getFirstMaterial()?.ecpm ?: Double.MIN_VALUE
                            for (index in 1 until flattenedGroups.size) {
                                val candidate = flattenedGroups[index]
                                val price = candidate.getFirstMaterial()?.ecpm ?: Double.MIN_VALUE
                                if (maxPrice.compareTo(price) < 0) {
                                    maxPrice = price
                                    group = candidate
                                }
                            }
                        }
                        if (group == null) {
                            break
                        }

                        val groupAds = group.fetchMaterials(context, 1, adSearchConfig, materialLoader)
                        for (ad: BaseAdMaterial in groupAds) {
                            ad.isBackupGroup = group.isBackup
                            ad.groupCount = sortableGroups.size
                            // The index and count refer to the copied list used for this call.
                            ad.groupIndex = sortableGroups.indexOf(group)
                        }
                        resultAds.addAll(groupAds)
                    } while (resultAds.size < reqSize && ++i < reqSize)
                }
                if (resultAds.isNotEmpty()) {
                    for (group in sortableGroups) {
                        // Every group is given the full list of ads just returned.
                        group.updateLoaderMaterials(resultAds)
                    }
                }
            } else {
                // Groups are asked in order for the number of ads still missing. For example, with
                // reqSize 3, when group 0 returns 1 ad, group 1 is asked for 2.
                val orderedGroups = ArrayList(groups)
                val groupCount = orderedGroups.size
                var index = 0
                if (groupCount > 0) {
                    do {
                        val group = orderedGroups[index]
                        val groupAds = group.fetchMaterials(context, reqSize - resultAds.size, adSearchConfig, materialLoader)
                        for (ad in groupAds) {
                            ad.isBackupGroup = group.isBackup
                            ad.groupCount = groupCount
                            ad.groupIndex = index
                        }
                        resultAds.addAll(groupAds)
                    } while (resultAds.size < reqSize && ++index < groupCount)
                }
            }
        } else if (ArmadaManager.isDebug) {
            ArmadaLog.warn(sourceInfo, "ad config changed from $configVersion to $latestVersion, cannot fetch ads with old configs")
        }
        // The group id string is stamped only in follow-price mode; otherwise the value is null
        // and the ads keep their field.
        for (ad in resultAds) {
            searchId?.let { ad.hdsEventId = it }
        }
        return resultAds
    }

    /**
     * Runs on the handler thread. The method rebuilds and sends only when a request is waiting and
     * the groups are out of date. When the stored config still yields no groups, the request fails
     * with config error 8001. requestPending is always cleared.
     */
    fun onConfigUnchanged() {
        handler.post {
            if (isRequestProcessing() && isConfigUpdateNeeded()) {
                updateGroups()
                val context = ArmadaManager.appContext
                if (!configMissing && context != null) {
                    sendRequestToGroups(context)
                } else {
                    ErrorCodeRegistry.setConfigError(sourceInfo.index, 8001)
                    adRequest?.onRequestFailed(false)
                    val tracker = AdTracker.registry.getTracker(sourceInfo.index)
                    if (tracker != null) {
                        tracker.errorTime = System.currentTimeMillis()
                        tracker.errorReason = ("empty_config")
                        if (ArmadaManager.settings?.isEventReportingEnabled == true) {
                            ArmadaManager.eventListener?.trackEvent(tracker.payload, tracker.toReportMap())
                        }
                    }
                }
            }
            requestPending = false
        }
    }

    /**
     * The reply is saved and preload started before anything else. Then setMuted(true) lets the
     * request callback rebuild and send immediately; the check below sends again only if the
     * config still counts as needing an update.
     */
    fun onConfigResponse(responseData: String, callback: AdLifecycleListener?) {
        handler.post {
            saveConfig(responseData)
            callback?.setMuted(true)
            if (isRequestProcessing() && isConfigUpdateNeeded()) {
                updateGroups()
                val context = ArmadaManager.appContext
                if (!configMissing && context != null) {
                    sendRequestToGroups(context)
                } else {
                    ErrorCodeRegistry.setConfigError(sourceInfo.index, 8001)
                    adRequest?.onRequestFailed(false)
                    val tracker = AdTracker.registry.getTracker(sourceInfo.index)
                    if (tracker != null) {
                        tracker.errorTime = System.currentTimeMillis()
                        tracker.errorReason = ("empty_config")
                        if (ArmadaManager.settings?.isEventReportingEnabled == true) {
                            ArmadaManager.eventListener?.trackEvent(tracker.payload, tracker.toReportMap())
                        }
                    }
                }
            }
            requestPending = false
        }
    }

    /**
     * A config error fails the request only when a request is waiting and no usable config is
     * applied. Otherwise the error is logged in debug builds and the current groups carry on.
     */
    fun onConfigError(errorCode: Int) {
        handler.post {
            if (ArmadaManager.isDebug) {
                ArmadaLog.info(sourceInfo, "ad platform request returns error")
            }
            if (isRequestProcessing() && isConfigUpdateNeeded()) {
                ErrorCodeRegistry.setConfigError(sourceInfo.index, errorCode)
                adRequest?.onRequestFailed(false)
                val tracker = AdTracker.registry.getTracker(sourceInfo.index)
                if (tracker != null) {
                    tracker.errorTime = System.currentTimeMillis()
                    tracker.errorReason = ("config_error")
                    if (ArmadaManager.settings?.isEventReportingEnabled == true) {
                        ArmadaManager.eventListener?.trackEvent(tracker.payload, tracker.toReportMap())
                    }
                }
            }
            requestPending = false
        }
    }

    /**
     * A null reply is stored as an empty JSON object, "{}", and preload is restarted from the
     * stored data.
     */
    private fun saveConfig(config: String?) {
        var data = config
        if (data == null) {
            data = JSONObject().toString()
        }
        configProvider.configStore()?.saveConfig(sourceInfo.index, data)
        startPreload()
        if (ArmadaManager.isDebug) {
            ArmadaLog.verbose(sourceInfo, "updated ads config: $data")
        }
    }

    /**
     * On the handler thread this rebuilds from stored data and requests a config at most once. It
     * sends now only when the config is current; otherwise a later config callback sends the
     * request.
     */
    private fun postSendRequest(context: Context) {
        handler.post {
            updateGroups()
            fetchConfigIfNeeded()
            if (isConfigUpdateNeeded()) {
                if (ArmadaManager.isDebug) {
                    ArmadaLog.info(sourceInfo, "waiting for server configuration...")
                }
            } else {
                sendRequestToGroups(context)
            }
        }
    }

    /**
     * The tracker learns the group count first. With no groups, code 8003 is recorded only when no
     * error code has been set yet, and the request fails with no_group.
     */
    private fun sendRequestToGroups(context: Context) {
        if (ArmadaManager.isDebug) {
            ArmadaLog.info(sourceInfo, "sending request to all groups")
        }
        adRequest?.onRequestStarted(groups.size)
        if (groups.isEmpty()) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(sourceInfo, "no groups found, request failed")
            }
            if (ErrorCodeRegistry.getErrorCode(sourceInfo.index) == MaterialErrorCode.N) {
                ErrorCodeRegistry.setConfigError(sourceInfo.index, 8003)
            }
            adRequest?.onRequestFailed(false)
            val tracker = AdTracker.registry.getTracker(sourceInfo.index)
            if (tracker != null) {
                tracker.errorTime = System.currentTimeMillis()
                tracker.errorReason = ("no_group")
                if (ArmadaManager.settings?.isEventReportingEnabled == true) {
                    ArmadaManager.eventListener?.trackEvent(tracker.payload, tracker.toReportMap())
                }
            }
            return
        }
        // The start report precedes every group start, so requestTime is set before any result can
        // arrive.
        reportRequestStart()
        // Backup and bidding groups all start at once. Normal groups after the first one start
        // later, through onGroupNoFill or onGroupTimeout.
        for (group in groups) {
            if (group.isBackup) {
                group.startRequest(context, adRequest?.isPreload == true, adRequest?.requestType ?: MaterialRequestType.RT, adRequest?.extras, extraData, getSearchId() ?: "")
            }
            if (group.isOtherMediation) {
                group.startRequest(context, adRequest?.isPreload == true, adRequest?.requestType ?: MaterialRequestType.RT, adRequest?.extras, extraData, getSearchId() ?: "")
            }
        }
        val firstGroup = groups[0]
        firstGroup.startRequest(context, adRequest?.isPreload == true, adRequest?.requestType ?: MaterialRequestType.RT, adRequest?.extras, extraData, getSearchId() ?: "")
        adRequest?.incrementReqGroupCount()
        // The request event is sent only when the first group actually issued at least one loader
        // request.
        if (firstGroup.requestedCount > 0) {
            ArmadaManager.eventListener?.trackEvent("/HDS/AD_REQUEST", hashMapOf("ad_space" to sourceInfo.index))
        }
    }

    /**
     * Cancels any pending retry, then decides. A loaded bidding group wins at once. A loaded
     * normal group wins once no bidding group is loading. A backup group wins only when neither
     * normal nor bidding groups are loading. With nothing loading anywhere the request fails;
     * otherwise it waits.
     */
    private fun checkGroupsResult(isTimeout: Boolean) {
        handler.removeCallbacks(retryRunnable)
        if (sourceInfo.count > 1) {
            checkMultiAdResult(isTimeout)
            return
        }
        var mediationGroup: PageGroup? = null
        var normalGroup: PageGroup? = null
        var backupGroup: PageGroup? = null
        var mediationLoaded = false
        var normalLoaded = false
        var mediationLoading = false
        var normalLoading = false
        var backupLoaded = false
        var backupLoading = false
        for (group in groups) {
            if (group.isBackup) {
                if (group.tryLoadCache()) {
                    backupGroup = group
                    backupLoaded = true
                    continue
                }
                if (group.isRequesting) {
                    backupLoading = true
                }
                continue
            }
            // A group flagged as bidding but sorted another way falls through and is judged as a
            // normal group.
            if (group.isOtherMediation && (group.mSortWay == LoadAdSortWay.SORT_WAY_FOLLOW_PRICE ||
                    group.mSortWay == LoadAdSortWay.SORT_WAY_HEADER_BIDDING)
            ) {
                if (group.tryLoadCache()) {
                    mediationGroup = group
                    mediationLoaded = true
                    continue
                }
                if (group.isRequesting) {
                    mediationLoading = true
                }
                continue
            }
            if (group.tryLoadCache()) {
                normalGroup = group
                normalLoaded = true
                continue
            }
            if (group.isRequesting) {
                normalLoading = true
            }
        }
        if (mediationLoaded) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(sourceInfo, "mediation groups loaded, request finished")
            }
            adRequest?.putParam("winner_group", "mediation")
            adRequest?.recordLoadFinish(
                isTimeout,
                false,
                groups.indexOf(mediationGroup),
                mediationGroup?.requestedCount ?: 0,
                mediationGroup?.loaderIndex ?: -1,
                mediationGroup?.loaderName ?: ""
            )
            reportRequestEnd(1)
        } else if (normalLoaded && !mediationLoading) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(sourceInfo, "normal groups loaded, request finished")
            }
            adRequest?.putParam("winner_group", "normal")
            adRequest?.recordLoadFinish(
                isTimeout,
                false,
                groups.indexOf(normalGroup),
                normalGroup?.requestedCount ?: 0,
                normalGroup?.loaderIndex ?: -1,
                normalGroup?.loaderName ?: ""
            )
            reportRequestEnd(1)
        } else if (!normalLoading && !mediationLoading && backupLoaded) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(sourceInfo, "backup groups loaded, request finished")
            }
            adRequest?.putParam("winner_group", "backup")
            adRequest?.recordLoadFinish(
                isTimeout,
                true,
                groups.indexOf(backupGroup),
                backupGroup?.requestedCount ?: 0,
                backupGroup?.loaderIndex ?: -1,
                backupGroup?.loaderName ?: ""
            )
            reportRequestEnd(1)
        } else if (!normalLoading && !mediationLoading && !backupLoading) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(sourceInfo, "all groups have failed, request failed")
            }
            // all() is true on an empty list, so with no loaders the code is FBD; otherwise FBD
            // needs every loader fetching, and NF covers the rest.
            if (loaders.all { it.isFetching }) {
                ErrorCodeRegistry.setErrorCode(sourceInfo.index, MaterialErrorCode.FBD)
            } else {
                ErrorCodeRegistry.setErrorCode(sourceInfo.index, MaterialErrorCode.NF)
            }
            adRequest?.onRequestFailed(isTimeout)
            // Without a tracker for this space, the failure is not reported further.
            val tracker = AdTracker.registry.getTracker(sourceInfo.index) ?: return
            tracker.errorTime = System.currentTimeMillis()
            tracker.errorReason = ("groups_failed")
            if (ArmadaManager.settings?.isEventReportingEnabled == true) {
                ArmadaManager.eventListener?.trackEvent(tracker.payload, tracker.toReportMap())
            }
        } else {
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(sourceInfo, "waiting normal and mediation groups loading...")
            }
        }
    }

    // used when more than one ad is requested
    private fun checkMultiAdResult(isTimeout: Boolean) {
        var normalCount = 0
        var mediationCount = 0
        var backupCount = 0
        var backupLoading = false
        var normalLoading = false
        var mediationLoading = false
        for (group in groups) {
            if (group.isBackup) {
                backupCount += group.countAvailableAds()
                backupLoading = backupLoading or group.isRequesting
                continue
            }
            if (group.isOtherMediation) {
                mediationCount += group.countAvailableAds()
                mediationLoading = mediationLoading or group.isRequesting
                continue
            }
            normalCount += group.countAvailableAds()
            normalLoading = normalLoading or group.isRequesting
        }
        val total = normalCount + mediationCount + backupCount
        if (total > sourceInfo.count) {
            adRequest?.onAdsReturned()
            reportRequestEnd(sourceInfo.count)
        } else if (total > 0) {
            if (!normalLoading && !mediationLoading && !backupLoading) {
                adRequest?.onAdsReturned()
                reportRequestEnd(total)
            }
        } else if (!normalLoading && !mediationLoading && !backupLoading) {
            // With no ads and nothing still loading, the request fails as no_group, and no error
            // code is set here.
            adRequest?.onRequestFailed(isTimeout)
            val tracker = AdTracker.registry.getTracker(sourceInfo.index)
            if (tracker != null) {
                tracker.errorTime = System.currentTimeMillis()
                tracker.errorReason = ("no_group")
                if (ArmadaManager.settings?.isEventReportingEnabled == true) {
                    ArmadaManager.eventListener?.trackEvent(tracker.payload, tracker.toReportMap())
                }
            }
        }
    }

    /**
     * Skips when the current request still accepts ads; otherwise it cancels any finished request
     * and takes the new one. Unlike attachRequest, it sets no interrupt delay and does not release
     * materialLoader.
     */
    fun startAutoCache(context: Context, adRequest: AdRequestTracker) {
        val currentRequest = this.adRequest
        if (currentRequest != null) {
            if (currentRequest.isAcceptingAds) {
                if (ArmadaManager.isDebug) {
                    ArmadaLog.info(sourceInfo, "one request is still processing, skip auto cache")
                }
                return
            }
            this.adRequest?.cancel()
            this.adRequest = adRequest
        } else {
            this.adRequest = adRequest
        }
        if (adapterTypes != null) {
            requestWithCallback(context)
        }
    }

    /**
     * Maps a config element name to a view element; unknown names give null and are dropped by the
     * callers.
     */
    private fun toViewElement(name: String): MaterialViewElement? {
        return when (name) {
            AdConfigResponse.PlatformInfo.ELEMENT_CTA -> MaterialViewElement.CTA
            AdConfigResponse.PlatformInfo.ELEMENT_MEDIA -> MaterialViewElement.MV
            AdConfigResponse.PlatformInfo.ELEMENT_TITLE -> MaterialViewElement.TT
            AdConfigResponse.PlatformInfo.ELEMENT_DESCRIPTION -> MaterialViewElement.DCRT
            AdConfigResponse.PlatformInfo.ELEMENT_ICON -> MaterialViewElement.IC
            else -> null
        }
    }

    /**
     * Ignores unknown groups and inactive requests. A backup group that has nothing further to try
     * counts as no-fill only when no non-backup group is still requesting; every other case is
     * passed on as a no-fill without timeout.
     */
    internal fun passRequestOn(requestingGroup: PageGroup, hasNextGroup: Boolean) {
        val groupIndex = groups.indexOf(requestingGroup)
        val activeRequest = adRequest
        if (groupIndex < 0 || activeRequest == null || !activeRequest.isAcceptingAds) {
            return
        }
        if (requestingGroup.isBackup && !hasNextGroup) {
            var hasWorkingGroup = false
            for (group in groups) {
                if (group.isBackup || !group.isRequesting) {
                    continue
                }
                hasWorkingGroup = true
                break
            }
            if (!hasWorkingGroup) {
                onGroupNoFill(requestingGroup, false)
            }
        } else {
            onGroupNoFill(requestingGroup, false)
        }
    }

    private fun findOrCreateLoader(type: String, placementId: String?, version: Int, configId: String?): AdCacheLoader? {
        return findOrCreateLoader(type, placementId, version, configId, null)
    }

    /**
     * Returns an existing loader that matches type and placement, after updating its version,
     * config id and extra. Otherwise it builds one from the first available adapter with that type
     * name, skipping adapters that need a placement id when none is given. The new loader is not
     * added to loaders here; updateGroups does that.
     */
    private fun findOrCreateLoader(
        type: String,
        placementId: String?,
        version: Int,
        configId: String?,
        extra: AdExtra?
    ): AdCacheLoader? {
        for (loader in loaders) {
            if (loader.matchesPlacement(type, placementId)) {
                loader.configVersion = version
                loader.configId = configId
                loader.loadImpl.setExtra(extra)
                return loader
            }
        }
        // The result is null when there are no adapters, no app context, or no usable match.
        val types = adapterTypes ?: return null
        val context = ArmadaManager.appContext ?: return null
        for (platform in types) {
            if (platform.typeName == type && platform.isAvailable()) {
                if (platform.requiresPlacementId() && TextUtils.isEmpty(placementId)) {
                    continue
                }
                CacheLoaderRegistry.register(context, platform)
                // The space's strategy is used, falling back to Banner when it has none.
                val impl = platform.loadAd(sourceInfo.index, placementId ?: "", sourceInfo.strategy ?: AdSize.Banner, null)
                impl.setExtra(extra)
                val loader = createLoader(platform.loaderType(), sourceInfo, impl, placementId, version)
                loader?.configId = configId
                return loader
            }
            // An error is logged for each unavailable adapter met before a match, whatever its
            // type, and the log names the requested type.
            if (!platform.isAvailable()) {
                ArmadaLog.error(sourceInfo, "type $type can't work ")
            }
        }
        return null
    }

    /**
     * The counterpart of reportRequestStart. It reuses the cached search id and adds the response
     * time only when a start time was stamped.
     */
    private fun reportRequestEnd(adCount: Int) {
        val custom = SSPInfo(2, sourceInfo.index, 0, getSearchId(false) ?: "", "0", null, null)
        custom.adn = adCount
        if (requestTime > 0L) {
            custom.responseTime = TimeUtils.getTimeMillis() - requestTime
        }
        val data = extraData
        if (null != data) {
            custom.sspExtraData = data
        }
        custom.sendSSP()
    }

    /**
     * Codes 1 to 5 pick the request class; any other code gives null, so that platform gets no
     * loader.
     */
    fun createLoader(
        loaderType: Int,
        sourceInfo: AdConfig,
        loadImpl: LoadImpl,
        placementId: String?,
        version: Int
    ): AdCacheLoader? {
        return when (loaderType) {
            1 -> FixedLoadRequest(sourceInfo, loadImpl, placementId, version)
            2 -> UnitLoadRequest(sourceInfo, loadImpl, placementId, version)
            3 -> SourceLoadRequest(sourceInfo, loadImpl, placementId, version)
            4 -> MainLooperRequest(sourceInfo, loadImpl, placementId, version)
            5 -> MainLooperSourceRequest(sourceInfo, loadImpl, placementId, version)
            else -> null
        }
    }

    /**
     * Only a group in the current list, while the request still accepts ads, can trigger a result
     * check.
     */
    internal fun onGroupFinished(group: PageGroup, isTimeout: Boolean) {
        if (groups.indexOf(group) >= 0) {
            if (adRequest?.isAcceptingAds == true) {
                checkGroupsResult(isTimeout)
            }
        }
    }

    /**
     * Spaces marked for realtime reporting send the status as an error event; the others send it
     * as a plain event.
     */
    private fun reportConfigStatus(status: String) {
        val params = HashMap<String, Any>()
        params["config_status"] = status
        params["ad_space"] = sourceInfo.index
        if (sourceInfo.isRealtimeReport()) {
            ArmadaManager.eventListener?.trackError("AD_CONFIG_STATUS", params)
        } else {
            ArmadaManager.eventListener?.trackEvent("AD_CONFIG_STATUS", params)
        }
    }

    /**
     * Applies only to normal groups: a timed-out group starts the next normal group if that group
     * has not been started yet. Otherwise the retry is scheduled after timeoutSeconds × 1000 ms (5
     * gives 5000) and results are checked without a timeout.
     */
    internal fun onGroupTimeout(group: PageGroup) {
        val groupIndex = groups.indexOf(group)
        val context = ArmadaManager.appContext
        val activeRequest = adRequest
        if (groupIndex >= 0 && activeRequest != null && activeRequest.isAcceptingAds &&
            !group.isBackup && !group.isOtherMediation && context != null
        ) {
            var passed = true
            if (groupIndex < groups.size - 1) {
                val nextGroup = groups[groupIndex + 1]
                if (!nextGroup.isBackup && !nextGroup.isOtherMediation && !nextGroup.isRequestIssued) {
                    if (ArmadaManager.isDebug) {
                        ArmadaLog.info(sourceInfo, "pass the request to next group")
                    }
                    nextGroup.startRequest(context, activeRequest.isPreload, activeRequest.requestType, activeRequest.extras, extraData, getSearchId() ?: "")
                    activeRequest.incrementReqGroupCount()
                } else {
                    handler.postDelayed(retryRunnable, group.timeoutSeconds * 1000L)
                    passed = false
                }
            } else {
                handler.postDelayed(retryRunnable, group.timeoutSeconds * 1000L)
                passed = false
            }
            if (!passed) {
                checkGroupsResult(false)
            }
        }
    }

    /** Starts (once) every adapter of this space whose type is named. */
    fun initPlatforms(context: Context, typeNames: Set<String>) {
        // Adapters that are disabled or not named are skipped.
        adapterTypes?.forEach {
            if (typeNames.contains(it.typeName) && it.isEnabled) {
                CacheLoaderRegistry.register(context, it)
            }
        }
    }

    /**
     * The preset is used when it is enabled and covers this space; otherwise the stored server
     * config is parsed as it is, without decoding. Parse errors are swallowed, so preload is
     * simply skipped.
     */
    fun startPreload() {
        val context = ArmadaManager.appContext ?: return
        if (PresetConfig.isEnabled() && PresetConfig.spaceConfigs().containsKey(sourceInfo.index)) {
            val spaceConfig = PresetConfig.spaceConfigs()[sourceInfo.index]
            if (spaceConfig != null) {
                val preloadConfig = PreloadConfig(spaceConfig)
                AdPreloader.instance().preload(context, sourceInfo.index, preloadConfig, configListener)
            }
        } else {
            val configData = configProvider.configStore()?.getConfig(sourceInfo.index)
            if (!TextUtils.isEmpty(configData)) {
                try {
                    val config = Gson().fromJson(configData, AdConfigResponse::class.java)
                    val preloadConfig = PreloadConfig(config)
                    AdPreloader.instance().preload(context, sourceInfo.index, preloadConfig, configListener)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A request still processing takes the new caller's listener and goes on; otherwise the new
     * request replaces a finished one and is sent (config first, then the groups).
     */
    fun attachRequest(context: Context, materialRequest: AdRequestTracker, timeout: Long = 0L): AdRequestTracker {
        val currentRequest = adRequest
        if (currentRequest != null && currentRequest.isAcceptingAds) {
            currentRequest.addCallback(materialRequest.getListener())
            if (ArmadaManager.isDebug) {
                ArmadaLog.info(sourceInfo, "one request is still processing, continue with it")
            }
            return currentRequest
        }
        // A finished request is cancelled and replaced. The new tracker gets its interrupt delay,
        // and earlier material playback state is released before the config flow starts.
        currentRequest?.cancel()
        materialRequest.setInterruptDelay(timeout)
        adRequest = materialRequest
        materialLoader.release()
        if (null != adapterTypes) {
            requestWithCallback(context)
        }
        return materialRequest
    }

    /**
     * setMuted(true) rebuilds and sends on the calling thread. setMuted(false) and onAdClosed both
     * go through postSendRequest, which works from the stored config on the handler thread.
     */
    private fun requestWithCallback(context: Context) {
        val callback = object : AdLifecycleListener {

            override fun setMuted(immediate: Boolean) {
                Log.d("vc--", "loadSuccess isImm:$immediate")
                if (immediate) {
                    updateGroups()
                    sendRequestToGroups(context)
                } else {
                    postSendRequest(context)
                }
            }

            override fun onAdClosed() {
                Log.d("vc--", "loadFailed and request again")
                postSendRequest(context)
            }
        }
        fetchLoadedAds(callback)
    }

    // only a server bidding config needs a fresh config request
    private fun fetchLoadedAds(callback: AdLifecycleListener) {
        // A missing or unparsable stored config, or one without encryptedData, leads to a fresh
        // config request. Only a config with encryptedData whose groups are not S2S-sorted goes
        // straight to setMuted(false).
        val gson = Gson()
        var groupConfigs: Array<AdConfigResponse.AdInfo>? = null
        val configData = configProvider.configStore()?.getConfig(sourceInfo.index)
        // A stored config that does not parse counts as none, so a fresh config is requested.
        var response: AdConfigResponse? = if (!TextUtils.isEmpty(configData)) {
            try {
                gson.fromJson(configData, AdConfigResponse::class.java)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        if (response != null && !TextUtils.isEmpty(response.encryptedData())) {
            if (response.isEncrypted()) {
                val encrypted = response.encryptedData()
                if (!TextUtils.isEmpty(encrypted)) {
                    val decoded = StringCipher.protect(encrypted!!)
                    if (decoded != null) {
                        response = gson.fromJson(
                            decoded.trim { it <= ' ' }.toString(),
                            AdConfigResponse::class.java
                        )
                    }
                }
            }
            val serverBidGroup = response?.serverBidGroup()
            if (response != null) {
                groupConfigs = response.groups()
            }
            // && binds tighter than ||, so either an S2S-sorted server-bid group or an S2S-sorted
            // first normal group triggers the request.
            if (serverBidGroup != null && LoadAdSortWay.SORT_WAY_S2S_BIDDING.sortWay == serverBidGroup.sortWay() ||
                groupConfigs != null && groupConfigs.isNotEmpty() &&
                groupConfigs[0].sortWay() == LoadAdSortWay.SORT_WAY_S2S_BIDDING.sortWay
            ) {
                configProvider.requestConfig(callback)
            } else {
                callback.setMuted(false)
            }
        } else {
            configProvider.requestConfig(callback)
        }
    }

    /**
     * Records the loader details of the first group to load, only while the request still accepts
     * ads.
     */
    internal fun onGroupLoaded(group: PageGroup) {
        val groupIndex = groups.indexOf(group)
        if (groupIndex >= 0) {
            if (adRequest?.isAcceptingAds == true) {
                adRequest?.recordFirstLoader(group.isBackup, groupIndex, group.loaderCount, group.loaderIndex, group.loaderName)
            }
        }
    }

    /**
     * Starts the next normal group if that group has not been started yet. When the next group is
     * a backup or bidding group, or none is left, it lets checkGroupsResult decide, passing the
     * timeout flag on.
     */
    internal fun onGroupNoFill(group: PageGroup, isTimeout: Boolean) {
        val groupIndex = groups.indexOf(group)
        val context = ArmadaManager.appContext
        val activeRequest = adRequest
        if (groupIndex >= 0 && activeRequest != null && activeRequest.isAcceptingAds && context != null) {
            var passed = true
            if (groupIndex < groups.size - 1) {
                val nextGroup = groups[groupIndex + 1]
                if (!nextGroup.isBackup && !nextGroup.isOtherMediation && !nextGroup.isRequestIssued) {
                    if (ArmadaManager.isDebug) {
                        ArmadaLog.info(sourceInfo, "pass the request to next group")
                    }
                    nextGroup.startRequest(context, activeRequest.isPreload, activeRequest.requestType, activeRequest.extras, extraData, getSearchId() ?: "")
                    activeRequest.incrementReqGroupCount()
                } else {
                    passed = false
                }
            } else {
                passed = false
            }
            if (!passed) {
                checkGroupsResult(isTimeout)
            }
        }
    }

    companion object {
        /**
         * One background thread shared by every instance, created on first use and never quit; all
         * posted config and request work runs serially on it.
         */
        val handler: Handler by lazy {
            val thread = HandlerThread("material_request")
            thread.start()
            Handler(thread.looper)
        }

        /**
         * True for header-bidding platforms and for any type starting with "max_".
         */
        fun containsMaxPlatform(isBidding: Boolean, platformId: String): Boolean {
            if (isBidding) {
                return true
            }
            if (platformId.startsWith("max_")) {
                return true
            }
            return false
        }

        /**
         * Returns the enum whose value matches. An unmatched positive value gives follow-priority;
         * an unmatched value of 0 or less gives follow-priority for backup groups and the default
         * otherwise.
         */
        private fun findSortWay(sortWay: Int, isBackup: Boolean): LoadAdSortWay {
            for (loadAdSortWay in LoadAdSortWay.values()) {
                if (loadAdSortWay.sortWay == sortWay) {
                    return loadAdSortWay
                }
            }
            return if (sortWay > 0) {
                LoadAdSortWay.SORT_WAY_FOLLOW_PRIORITY
            } else if (isBackup) {
                LoadAdSortWay.SORT_WAY_FOLLOW_PRIORITY
            } else {
                LoadAdSortWay.SORT_WAY_DEFAULT
            }
        }
    }
}
