package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.LoadAdSortWay
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.cache2.AdCacheLoader
import com.gardavio.android.armada.core.AdRenderer
import com.gardavio.android.armada.core.BaseAdMaterial
import com.gardavio.android.armada.utility.ArmadaLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 *
 * Group loader
 *
 * */
internal open class PageGroup(val mSourceInfo: AdConfig,
                              val mSortWay: LoadAdSortWay, autoRefill: Boolean,
                              val timeoutSeconds: Int, val mSource: AdGroupLoader,
                              loaders: List<AdCacheLoader>,
                              private val loadCount: Int,
                              private val summaryEnabled: Boolean
) : AdCacheLoader.Listener {

    companion object {
        /**
         * Separators in buildLoaderSummary: fields of one loader are joined by this, loaders by
         * GROUP_SEPARATOR.
         */
        private const val FIELD_SEPARATOR = "$^$"
        private const val GROUP_SEPARATOR = "@^@"
    }

    /**
     * Replaced wholesale rather than mutated, so a loop already iterating the old list keeps its
     * snapshot.
     */
    var loaders: CopyOnWriteArrayList<AdCacheLoader> = CopyOnWriteArrayList(loaders)
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    var loaderIndex = -1
        private set
    var loaderName = ""
        private set
    var sourceIndex = -1
        private set
    var sourceName = ""
        private set

    var isStarted = false

    var isOtherMediation = false
    // Requesting
    var isRequesting = false
    // Set once a request has been issued
    var isRequestIssued = false
    // A backup group of the config: requested together with the first group, used last
    var isBackup = false
    // How many loaders the last startRequest sent a request to
    var requestedCount = 0
        private set
    // Request time out
    var isTimedOut = false
        private set

    // Whether a loader was already selected
    private var firstLoaded = false

    /**
     * Runs on the main looper, the same thread as postLoaderCheck, so the two never interleave.
     */
    private val timeoutTask = Runnable {
        // If the loading still did not finish when the timeout was reached,
        // check the ready to fetch ads of current ad group and pass on to the next group.
        if (isRequesting) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.errorFromSource(
                        mSourceInfo,
                        "group${describeLoaders()} time out")
            }

            // Set before the checks so checkHighEcpmLoader stops waiting for loaders still
            // loading, and priority mode falls back to checkFirstLoader.
            isTimedOut = true

            // 1. If any ready to fetch ads in current ad group, use it
            // 2. If any ads loading in current ad group, check it again after all ads loading
            //    finished, and use it
            if (isPrioritySorted()) {
                checkFirstLoader(false)
            } else if (isPriceSorted()) {
                checkHighEcpmLoader()
            } else if (isSortWayFirst()) {
                checkFirstLoader(false)
            }

            // Stop this adGroup, transferred to source and request other group
            mSource.passToNextGroup(this)

            // After Group time out.
            reportGroupTimeout()
        }
    }

    init {
        for (i in loaders.indices) {
            // Priority equals the index in the constructor list, so 0 is the highest priority.
            loaders[i].setPriority(i)
        }

        // Set caches must auto refill
        for (loader in loaders) {
            loader.setAutoRefill(autoRefill)
        }
    }

    val loaderCount: Int
        get() = loaders.size

    private fun isSortWayFirst(): Boolean {
        return !isPrioritySorted() && !isPriceSorted()
    }

    private fun isPriceSorted(): Boolean {
        return mSortWay == LoadAdSortWay.SORT_WAY_FOLLOW_PRICE ||
                mSortWay == LoadAdSortWay.SORT_WAY_HEADER_BIDDING
    }

    private fun isPrioritySorted(): Boolean {
        return mSortWay == LoadAdSortWay.SORT_WAY_FOLLOW_PRIORITY
    }

    /**
     * Reached at most once per instance, because firstLoaded is never reset.
     */
    private fun notifyFirstLoaded() {
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.errorFromSource(mSourceInfo, "group${describeLoaders()} first loaded")
        }
        mSource.reportGroupResult(this)
    }

    private fun reportGroupTimeout() {
        val list = ArrayList<String>()
        var isWaitOtherLoader = false
        // Stays true until a loader that is not loading but has ads is seen; loading loaders
        // before that one count as waiting.
        var isPriorityTimeOut = true
        var cachedAmount = 0
        loaders.forEach {
            cachedAmount += it.availableCount
            if (it.isLoading && isPriorityTimeOut) {
                list.add(it.adType.typeName)
                isWaitOtherLoader = true
            } else if (it.availableCount > 0) {
                isPriorityTimeOut = false
            }
        }
        ArmadaManager.eventListener?.trackEvent(
                "/HDS/GROUP_TIMEOUT", mapOf(
                "ad_space" to mSourceInfo.index,
                "load_count" to loadCount,
                "time_out" to timeoutSeconds,
                "group_size" to loaders.size,
                "cached_count" to cachedAmount,
                "priority_available" to (!isWaitOtherLoader && cachedAmount >= loadCount),
                "first_available" to (cachedAmount >= loadCount),
                "waiting_loaders" to list.toString()
        ))
    }

    /**
     * Exchange priority
     */
    private fun resortLoaders() {
        // Reverses a copy of the current order; two calls restore the original order.
        val list = ArrayList(loaders)
        list.reverse()

        loaders = CopyOnWriteArrayList(list)
    }

    /**
     * Check if any loader has ready ads, if have use them
     *
     * This only happened when sort way equal SORT_WAY_FOLLOW_PRICE or SORT_WAY_HEADER_BIDDING.
     *
     * */
    private fun checkHighEcpmLoader() {
        val isLoading = loaders.any { it.isLoading }
        // Price comparison waits until every loader has answered, unless the timeout has already
        // fired.
        if (isTimedOut || !isLoading) {
            // Get amount of ads ready to fetch in this ad group
            var count = 0
            loaders.forEach {
                if (it.availableCount > 0) {
                    count += it.availableCount
                }
            }

            // The group finishes only when the ads summed across all loaders cover loadCount; for
            // example, 1 + 2 covers 3.
            if (count >= loadCount) {
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.infoFromSource(mSourceInfo, "$count ads filled and cached. #checkHighEcpmLoader")
                }
                notifyLoadingFinished(false)
            } else if (!isLoading) {
                // if count < amount this time request
                // & no ads in loading, then loading failed.
                notifyLoadingFailed(false)
            } else if (count > 0) {
                // Partial fill keeps the request open, so the timeout stays armed.
                notifyHasMore(false)
            }
        }
    }

    /**
     * Check the first loader that can use
     *
     * @param isPreload   Do in preload mode
     *
     * */
    private fun checkFirstLoader(isPreload: Boolean) {
        var loadingFlag = false
        var amount = 0

        for (i in loaders.indices) {
            val loader = loaders[i]

            // Every loader with ads is selected, so recordSource ends on the last such loader in
            // list order.
            if (loader.availableCount > 0) {
                onLoaderSelected(loader, i)
                recordSource(loader, i)
                amount += loader.availableCount
            } else if (loader.isLoading) {
                loadingFlag = true
            }
        }

        // The outcome depends on the total cached ads, not on order. It finishes if there are
        // enough, fails if none are still loading, and otherwise reports a partial fill.
        if (amount >= loadCount) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.infoFromSource(mSourceInfo, "$amount ads filled and cached. #checkFirstLoader")
            }
            notifyLoadingFinished(isPreload)
        } else if (!loadingFlag) {
            // if amount < amount this time request & no ads in loading, then loading failed.
            notifyLoadingFailed(isPreload)
        } else if (amount > 0) {
            notifyHasMore(isPreload)
        }
    }

    /**
     * Check loaders by priority
     *
     * */
    private fun checkHighPriorityLoader() {
        var position = 0
        val count = loaders.size
        var amount = 0

        var waiting = false

        // Walks the loaders in order and stops at the first one still loading, because a
        // higher-priority loader must answer first. With loadCount 2, A(1 ad), B(loading) and C(3
        // ads) give amount 1, waiting, so the group reports a partial fill.
        while (position < count) {
            val loader = loaders[position]
            if (loader.isLoading) {
                waiting = true
                amount += loader.availableCount
                break
            }
            if (loader.availableCount <= 0) {
                // The ads source is not waiting and has no ready to fetch cache.
                position++
                continue
            } else {
                // The ads source is not waiting and has ready to fetch cache.
                onLoaderSelected(loader, position)
                recordSource(loader, position)
                amount += loader.availableCount
            }

            ++position

            // Enough ads from higher-priority loaders, so lower ones are not counted.
            if (amount >= loadCount) {
                break
            }
        }

        // Later loaders are only offered to onLoaderSelected, which matters only if nothing has
        // been selected yet.
        for (i in position until count) {
            val loader = loaders[i]
            if (loader.availableCount > 0) {
                onLoaderSelected(loader, i)
            }
        }

        // While waiting with no ads, nothing is reported and the next loader callback or the
        // timeout decides.
        if (!waiting) {
            if (amount >= loadCount) {
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.infoFromSource(mSourceInfo, "$amount ads filled and cache. #checkHighPriorityLoader")
                }
                notifyLoadingFinished(false)
            } else {
                notifyLoadingFailed(false)
            }
        } else if (amount > 0) {
            notifyHasMore(false)
        }
    }

    /**
     * Check the ready to fetch caches
     *
     * */
    private fun postLoaderCheck() {
        // Posted so that loader callbacks from any thread are handled on the main thread.
        mainHandler.post {
            // Re-checked inside the post because the request may have finished, failed or been
            // cleared since the callback.
            if (isRequesting) {
                if (isSortWayFirst()) {
                    checkFirstLoader(false)
                } else if (isPriceSorted()) {
                    checkHighEcpmLoader()
                } else if (isPrioritySorted()) {
                    // After the timeout, priority order is no longer enforced.
                    if (isTimedOut) {
                        checkFirstLoader(false)
                    } else {
                        checkHighPriorityLoader()
                    }
                }
            }
        }
    }

    private fun describeLoaders(): String {
        var desc = "{"
        loaders.forEach { loader ->
            desc += " ${loader.loaderKey}(count=${loader.availableCount})"
            if (mSortWay == LoadAdSortWay.SORT_WAY_FOLLOW_PRICE || mSortWay == LoadAdSortWay.SORT_WAY_HEADER_BIDDING) {
                desc += "(ecpm=${loader.topPrice})"
            }
        }
        desc += " }"

        return desc
    }

    /**
     * Turn off priority and retry to preload cache
     *
     * */
    fun postRetryWithoutPriority() {
        mainHandler.post {
            isStarted = false
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.warnFromSource(
                        mSourceInfo,
                        "${describeLoaders()} interrupted, " +
                                "check cache without priority"
                )
            }
            // Ignores the sort way and uses any cached ads, in preload mode.
            checkFirstLoader(true)
        }
    }

    /**
     * Loading of current group failed
     *
     * */
    private fun notifyLoadingFailed(isPreloadMode: Boolean) {
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.errorFromSource(mSourceInfo, "group${describeLoaders()} loading failed")
        }
        // Clearing the flag makes later posted checks and the timeout task do nothing.
        isRequesting = false
        mainHandler.removeCallbacks(timeoutTask)
        mSource.passRequestOn(this, isPreloadMode)
    }

    /**
     * Current group completes all requests
     *
     **/
    private fun notifyLoadingFinished(isPreloadMode: Boolean) {
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.warnFromSource(mSourceInfo, "group${describeLoaders()} loading finished")
        }
        isRequesting = false
        mainHandler.removeCallbacks(timeoutTask)
        mSource.onGroupStateChanged(this, isPreloadMode)
    }

    /**
     * The preload group has a suitable cache
     *
     */
    private fun notifyHasMore(isPreloadMode: Boolean) {
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.warnFromSource(mSourceInfo, "group${describeLoaders()} has more")
        }
        // Neither isRequesting nor the timeout is cleared, so the group keeps waiting for more.
        mSource.onGroupFinished(this, isPreloadMode)
    }

    /**
     * Count the quantity of loaders amount
     */
    fun countAvailableAds(): Int {
        var amount = 0

        for (loader in loaders) {
            amount += loader.availableCount
            // In priority mode before the timeout, ads behind a loader that is still loading are
            // not counted yet.
            if (loader.isLoading && isPrioritySorted() && !isTimedOut) {
                // There are sub loaders Loading
                break
            }
        }

        return amount
    }

    override fun onLoadFailed() {
        postLoaderCheck()
    }

    override fun onLoadFinished() {
        postLoaderCheck()
    }

    fun clearListeners() {
        loaders.forEach { loader -> loader.clearListener() }

        // Cancelling the timeout and clearing isRequesting keeps already-posted checks from
        // reporting.
        mainHandler.removeCallbacks(timeoutTask)
        isRequesting = false
    }

    /**
     * Start requesting ads
     *
     * @param isPreloadMode   This request is initiated by
     *                        a preload task
     */
    open fun startRequest(
            context: Context,
            isPreloadMode: Boolean,
            requestType: MaterialRequestType,
            requests: Map<String, Any>?,
            adTypeParams: Map<String, Any>?,
            searchId: String
    ) {
        // Prevents a second start while a request is in flight.
        if (isRequesting) {
            return
        }

        if (ArmadaManager.debugEnabled && loaders.isNotEmpty()) {
            ArmadaLog.infoFromSource(
                mSourceInfo,
                "start request group ${describeLoaders()}, isOtherMediation=$isOtherMediation"
            )
        }

        isRequesting = true
        isTimedOut = false
        isRequestIssued = true

        var waitingResultCount = 0

        loaders.forEach { loader ->
            if (!loader.adType.isEnabled) {
                // Only loaders whose ad type is enabled are requested here.
                return@forEach
            }

            // check if load enable
            val noFillReason = loader.noFillReason
            if (noFillReason != null) {
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.warnFromSource(mSourceInfo, "${loader.loaderKey} cannot load for $noFillReason")
                }
                return@forEach
            } else if (isPreloadMode && !loader.isEnabled) {
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.warnFromSource(
                            mSourceInfo,
                            "${loader.loaderKey} does not support auto cache requests"
                    )
                }
                return@forEach
            }

            // record expected requests amount
            waitingResultCount++
            loader.setSearchId(searchId)
            // The listener is set before the request, so its result reaches onLoadFinished or
            // onLoadFailed.
            loader.setListener(this@PageGroup)
            loader.requestAds(context, requestType, isPreloadMode, requests, adTypeParams)
        }

        // Only one timeout may be pending, so an earlier one is cancelled first.
        mainHandler.removeCallbacks(timeoutTask)

        requestedCount = waitingResultCount
        if (waitingResultCount > 0) {
            // Long arithmetic avoids Int overflow; 5 seconds becomes 5000 ms.
            mainHandler.postDelayed(timeoutTask, timeoutSeconds * 1000L)
        } else {
            // If waitingResultCount == 0,
            // need to delay one cycle's time to process this request
            AdGroupLoader.handler.post {
                isRequesting = false
                mSource.passRequestOn(this, false)
            }
        }
    }

    /**
     * Called when loader selected
     *
     * */
    private fun onLoaderSelected(loader: AdCacheLoader, position: Int) {
        if (!firstLoaded) {
            firstLoaded = true
            // The position is an index into the current list order, which may differ from priority
            // after a reversal.
            loaderIndex = position
            loaderName = loader.loaderKey
            notifyFirstLoaded()
        }
    }

    /**
     * Build ad group summary
     * If summary enabled is false, summary is null
     *
     * @return summary with format
     *          loader_type1$^$codeid1$^$bid_price1@^@loader_type2$^$codeid2$^$bid_price2@^@...@^@loader_typen$^$codeidn$^$bid_pricen
     * */
    fun buildLoaderSummary(): String? {
        if (!summaryEnabled) {
            return null
        }

        // Exchange priority for summary
        val list = ArrayList(loaders)
        list.reverse()

        var summary = ""

        // With two loaders that both have ads, the result is
        // "typeA$^$idA$^$priceA@^@typeB$^$idB$^$priceB".
        list.forEachIndexed { index, loader ->
            if (loader.availableCount > 0) {
                val adFrom = loader.adType.typeName + FIELD_SEPARATOR +
                        loader.placementId + FIELD_SEPARATOR + loader.topPrice
                if (summary.isNotEmpty()) {
                    summary += GROUP_SEPARATOR
                }
                summary += adFrom
            }
        }

        return summary
    }

    /**
     * Fetch materials from loaders
     *
     * */
    fun fetchMaterials(
            context: Context, limit: Int,
            materialClickController: AdRenderer,
            detection: AdPlayer
    ): List<BaseAdMaterial> {
        val materials = ArrayList<BaseAdMaterial>()

        var isWaiting = false

        // Check if there are loader is loading
        var availabilityCount = 0
        for (loader in loaders) {
            // Same waiting rule as tryLoadCache; while waiting, an empty list is returned.
            if (loader.isLoading && loader.availableCount == 0 && isPrioritySorted() && !isTimedOut) {
                //wait for it, if it have no ads
                isWaiting = true
                break
            } else if (loader.availableCount > 0) {
                availabilityCount += loader.availableCount
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.infoFromSource(
                        mSourceInfo,
                        "fetch $limit ads from ${loader.loaderKey}"
                    )
                }
                // Once enough ads are found before any blocking loader, there is no need to wait.
                if (availabilityCount >= limit) break
            }
        }


        if (!isWaiting && loaders.isNotEmpty()) {
            // Query loader and do fetching
            for (index in 0 until loaders.size) {
                // Check if current loader has ads
                val adLoader = loaders[index]
                if (adLoader.availableCount > 0) {
                    // Each loader is asked only for what is still missing; for example, limit 3
                    // with 1 already fetched asks for 2.
                    val adMaterials = adLoader.pollAds(context, limit - materials.size, detection)
                    for (adMaterial in adMaterials) {
                        materialClickController.render(adLoader, adMaterial)
                    }
                    materials.addAll(adMaterials)
                }
                // Stop if we have fetched enough ads
                if (materials.size >= limit) {
                    break
                }
            }
        }

        return materials
    }

    private fun recordSource(loader: AdCacheLoader, position: Int) {
        sourceName = loader.loaderKey
        sourceIndex = position
    }

    /**
     * Update bid result that if it won or lost
     */
    fun updateLoaderMaterials(materials: ArrayList<BaseAdMaterial>) {
        loaders.forEach { loader ->
            val find = materials.any {
                it.placementId == loader.placementId && it.adType?.typeName == loader.adType.typeName
            }
            if (find) {
                loader.notifyBidWin()
            } else {
                loader.notifyBidLoss()
            }
        }
    }

    fun tryLoadCache(): Boolean {
        var availableCount = 0
        val count = loaders.size
        for (i in 0 until count) {
            val loader = loaders[i]
            // A loader still loading with no ads blocks lower-priority cache until the timeout.
            if (loader.isLoading && loader.availableCount == 0 && isPrioritySorted() && !isTimedOut) {
                // It is loading and has NO ready to fetch ads but SORT_WAY_FOLLOW_PRIORITY,
                // just wait for SUCCESS for this loader.
                CacheStateRecorder.setStatus(mSourceInfo.index, CacheStateRecorder.CacheStatus.CACHE_STATUS_REQUESTING)
                return false
            } else if (loader.availableCount > 0) {
                // in this loader, we get ads, break the loop
                recordSource(loader, i)
                availableCount += loader.availableCount
                CacheStateRecorder.setStatus(mSourceInfo.index, CacheStateRecorder.CacheStatus.CACHE_STATUS_SUCCESS)
                break
            }
        }
        return availableCount > 0
    }

    fun getFirstMaterial(): BaseAdMaterial? {
        // Returns null unless tryLoadCache finds cache that is usable under the current sort
        // rules.
        return if (tryLoadCache()) {
            loaders.asSequence()
                .filter {it.availableCount > 0}
                .map{loader -> loader.peekAd()}
                .firstOrNull()
        } else {
            null
        }
    }
}
