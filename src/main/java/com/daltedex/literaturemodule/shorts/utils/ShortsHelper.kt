/*
 * Decides whether shorts features are offered, combining an English-language check, a campaign
 * book id outside the standard range, a persisted deeplink flag, an experiment value and a coin
 * unlock. The experiment is triggered lazily the first time ShortsExpValue is read.
 * triggerShortTest skips the trigger for users reached through campaign ids or deeplinks.
 * Per-short episode index limits and a cache of unlock queries serve canPlayEpisode. initialize
 * clears only that cache.
 */
package com.daltedex.literaturemodule.shorts.utils

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzBean
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.shorts.ShortTrailerManager

/**
 * 短剧入口判断
 */
object ShortsHelper {

    /**
     * Set by initialize, cleared by release, and read only through isInitialized.
     */
    private var shortsInitialized = false

    /**
     * 首次读取时触发短剧实验
     */
    val ShortsExpValue by lazy {
        // The trigger runs before the value is read, and lazy makes this path run at most once per
        // process.
        triggerShortTest()
        EzBean.DIV_SHORT_TEST.value
    }

    /**
     * 只计算一次
     */
    val isShortsExp by lazy {
        // Computed once from ShortsExpValue, so the first read of either property triggers the
        // experiment.
        ShortsExpValue == "2"
    }

    private const val SHORT_OPEN_BY_DEEPLINK = "OPEN_SHORTS_BY_DEEPLINK"

    /**
     * Read from PreferenceStore once when the object loads; setOpenByDeeplink keeps the field and
     * the store in step.
     */
    private var openByDeeplink = PreferenceStore.getBoolean(SHORT_OPEN_BY_DEEPLINK, false)

    fun setOpenByDeeplink(open: Boolean) {
        PreferenceStore.putBoolean(SHORT_OPEN_BY_DEEPLINK, open)
        openByDeeplink = open
    }

    /**
     * Filled only by setEpisodeLimit; not cleared by initialize or release.
     */
    private val episodeIndexLimits = LinkedHashMap<Long, Int>()
    private val unlockCache = LinkedHashMap<String, Boolean>()

    fun initialize() {
        shortsInitialized = true
        unlockCache.clear()
    }

    fun isShortsAvailable(): Boolean {
        if (!LanguageManager.isEnglish()) return false
        // Unlike isShortsEnabled, only deeplink users count here.
        return isDeeplinkUser()
    }

    fun isDeeplinkUser(): Boolean {
        // A null book id gives false; otherwise the result is true when the id is not a standard
        // id.
        return CampaignConfig.getBookIdInSpecialRange()?.let { with(Shorts) { !it.isStandardId() } } ?: false
    }

    fun isShortsEnabled(): Boolean {
        if (!LanguageManager.isEnglish()) return false
        // Short-circuits, so isShortsExp (and the experiment trigger) is reached only when the
        // earlier checks are false.
        return isDeeplinkUser() || openByDeeplink || isShortsExp || BookCoinDelegate.isShortUnlocked()
    }

    fun isNormalUser(): Boolean {
        // Has no language or coin check, so it is not simply the negation of isShortsEnabled.
        return !isDeeplinkUser() && !openByDeeplink && !isShortsExp
    }

    fun reportVideoServiceResult() {
        EventReporter.reportPath(
            "video_service_result", mapOf(
                "is_deeplink" to if (isDeeplinkUser()) 1 else 0,
                "is_short_valid" to if (isShortsExp) 1 else 0,
                "is_shorts_enable" to if (isShortsEnabled()) 1 else 0
            )
        )
    }

    fun isInitialized(): Boolean {
        return shortsInitialized
    }

    fun triggerShortTest() {
        if (!LanguageManager.isEnglish()) {
            return
        }
        // Returns for any non-null campaign id, even a standard one that isDeeplinkUser would
        // reject.
        if (CampaignConfig.getBookIdInSpecialRange() != null) {
            // 不用通知到 testcase 上
            return
        }
        if (openByDeeplink) {
            // 不用通知到 testcase 上
            return
        }
        if (ShortTrailerManager.openTrailerByDeeplink) {
            // 不用通知到 testcase 上
            return
        }
        EzBean.DIV_SHORT_TEST.trigger()
    }


    fun setEpisodeLimit(shortsId: Long, index: Int) {
        episodeIndexLimits[shortsId] = index
    }

    /**
     * 满足以下条件能直接播放：
     * 1. 看过或看广解锁过一次
     * 2. index <= 范围
     * 3. 解锁查询结果为已解锁（结果有缓存）
     */
    fun canPlayEpisode(episodes: Episodes): Boolean {
        val watchedOrWatchedAdsUnlocked = episodes.isUnlocked
        if (watchedOrWatchedAdsUnlocked) return true
        val index = episodes.episodeId
        // The default limit is 4. For example, episode 3 with no limit plays; episode 6 with limit
        // 5 falls through to the unlock query.
        val min = episodeIndexLimits[episodes.shortsId.toLong()] ?: 4
        if (index <= min) return true

        val key = "${episodes.shortsId}_${episodes.episodeId}"
        // Caches true and false alike under keys such as "12_7"; a cached false stays until
        // initialize clears the cache.
        return unlockCache.getOrPut(key) {
            UnlockManager.getInstance()
                .isWhiteChapterUnlocked(episodes.shortsId.toInt(), episodes.episodeId)
        }
    }

    fun release() {
        shortsInitialized = false
    }
}
