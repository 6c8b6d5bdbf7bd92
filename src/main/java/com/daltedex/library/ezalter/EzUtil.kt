/*
 * Reads remote experiment parameters and group signals through wwkk.instance.getConfig(), and
 * turns their string values into ints, booleans and eligibility checks for the app's screens. Most
 * switches are lazy properties, so each remote value is read once per process, on first access,
 * and later config changes are not seen. Several lazy flags first fire a group signal through
 * EzBean.trigger() and then read that bean's isExperiment, so the trigger always comes before the
 * read. The user's channel comes from CampaignConfig.mediaSource, the language from
 * LanguageManager and the activity from ActiveDayTracker. Only the deeplink audio flag is kept
 * locally, in PreferenceStore.
 */
package com.daltedex.library.ezalter

import com.daltedex.library.core2.InstallVersionHelper
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.PreferenceStore
import com.dorvitec.business.wwkk

/**
 * @desc 用于 div 信令及实验参数读取
 */
object EzUtil {

    /** The name Kotlin callers read this object by. */
    val instance: EzUtil @JvmName("instanceValue") get() = this


    /**
     * Loaded from PreferenceStore once, when the object is initialised; setOpenAudioByDeeplink
     * keeps this copy and the stored value in step.
     */
    private var openAudioByDeeplink = PreferenceStore.instance.getBoolean("OPEN_AUDIO_BY_DEEPLINK", false)

    private val _DEBUG = false
    fun isDebugEnabled(): Boolean {
        return _DEBUG
    }

    private val _RELEASE = true
    fun isReleaseEnabled(): Boolean {
        return _RELEASE
    }

    private val DISCOVER_DIV = "DIV_DISCOVER2_0330:2"
    /**
     * Passes only the bean's div string to the config's report call.
     */
    fun reportBean(bean: EzBean) {
        wwkk.instance.getConfig().report(bean.div)
    }

    fun isEnabledByDefault() = true
    private val facebookChannels = listOf("Facebook Web", "facebook")
    /**
     * Every other parameter reader goes through here, and the default is handed to the config as
     * given.
     */
    fun getStringParam(param: String, defValue: String): String {
        return wwkk.instance.getConfig().getString(param, defValue)
    }

    /**
     * Falls back to defValue when the remote string is not a plain integer: "12" gives 12, while
     * "abc", "" or " 5" give defValue.
     */
    fun getIntParam(param: String, defValue: Int): Int {
        return getStringParam(param, defValue.toString()).toIntOrNull() ?: defValue
    }

    /**
     * Only the exact string "1" counts as true, so "true" or "yes" yield false. The default is
     * sent as "1" or "0", so an absent value keeps defValue.
     */
    fun getBooleanParam(param: String, defValue: Boolean): Boolean {
        return "1" == getStringParam(param, if (defValue) "1" else "0")
    }

    fun getBeanParam(bean: EzBean, defValue: String = "0"): String {
        return getStringParam(bean.param, defValue)
    }
    /**
     * Writes the preference first and then the in-memory copy, so later isAudioEnabled calls in
     * this process see the change at once.
     */
    fun setOpenAudioByDeeplink(bl: Boolean){
        PreferenceStore.instance.putBoolean("OPEN_AUDIO_BY_DEEPLINK", bl)
        openAudioByDeeplink = bl
    }
    /**
     * Short-circuits left to right. For a non-English user nothing more is evaluated, and when the
     * deeplink flag is set the lazy isAudioExp is never touched, so triggerAudioTest does not
     * fire.
     */
    fun isAudioEnabled() =LanguageManager.instance.isEnglish() && (openAudioByDeeplink || isAudioExp)

    fun getDiscoverDiv(): String = DISCOVER_DIV

    fun getBdTabDiv(): String = "DIV_XSBL_BDTAB_0824:1"

    /**
     * Any source that is neither a Facebook channel nor "organic" (case ignored) counts here,
     * including an empty string.
     */
    private fun isWangmengUser(): Boolean {
        val mediaSource = CampaignConfig.mediaSource
        return !isFacebookUser() && !mediaSource.equals("organic", true)
    }

    private fun isFacebookUser(): Boolean {
        val mediaSource = CampaignConfig.mediaSource
        return facebookChannels.contains(mediaSource)
    }

    private fun isLang2Or3(): Boolean {
        val lang = CampaignConfig.getCampaignLangCode()
        return lang == "lang2" || lang == "lang3"
    }

    /**
     * isNewCamp is evaluated first. Only when it is false is is6968NewCamp computed, and that may
     * fire the 6968 signal.
     */
    fun isNewCampEligible(): Boolean {
        return LanguageManager.instance.isEnglishOrSpanish() && (isNewCamp || is6968NewCamp)
    }


    /**
     * activeEnough is computed before the language check, so searchTabShowActiveN is always read.
     * isBookSupport, which fires the search tab signal, is reached only for English users.
     */
    fun isHighSkuGuideEligible(): Boolean {
        val activeEnough = ActiveDayTracker.getDaysSinceFirstActive() >= searchTabShowActiveN
        return LanguageManager.instance.isEnglish() && isBookSupport && activeEnough
    }

    /**
     * With the default activateShelfDays of 0, this holds only while getActiveDays() is 0 or less.
     * The day check runs before any new-campaign trigger.
     */
    fun isAudioTrailerEligible(): Boolean = ActiveDayTracker.getActiveDays() <= activateShelfDays && isNewCampEligible()

    /**
     * Returns true only after firing DIV_6968_NEW_USER. The stored install version must be at
     * least 181 and the source must be a Facebook channel.
     */
    fun checkAndTriggerNewUser6968(): Boolean {
        if (InstallVersionHelper.instance.getStoredInstallVersion() < 181) {
            return false
        }
        if (CampaignConfig.getBookIdOutsideSpecialRange() == 30106968L && isFacebookUser()) {
            EzBean.DIV_6968_NEW_USER.trigger()
            return true
        }
        return false
    }

    //组信令
    fun triggerAudioTest() {
        if (LanguageManager.instance.isEnglish()){
            EzBean.DIV_AUDIO_TEST.trigger()
        }
    }

    /**
     * Each guard returns false without triggering anything, so true means exactly one of the two
     * new-user signals was fired.
     */
    fun triggerNewCamp() :Boolean{
        if(InstallVersionHelper.instance.getStoredInstallVersion() < 168){
            return false
        }
        // A null id is treated as 0, so a null, zero or negative id stops here.
        if(CampaignConfig.getBookIdOutsideSpecialRange().let { (it?:0L) <= 0L }){
            return false
        }
        // Any non-blank campaignBookListen value stops the check before the language test.
        if(CampaignConfig.campaignBookListen.isNotBlank()){
            return false
        }
        if(!isLang2Or3()) {
            return false
        }
        // Facebook is checked first, so a Facebook source never reaches the other branch. An
        // organic source falls to the else branch and returns false.
        if(isFacebookUser()) {
            EzBean.DIV_NEW_USER_FB.trigger()
        } else if (isWangmengUser()) {
            EzBean.DIV_NEW_USER_WANGMENG.trigger()
        } else {
            return false
        }
        return true

    }

    //组信令
    fun triggerSearchTab() {
        if (LanguageManager.instance.isEnglish()){
            EzBean.DIV_SEARCH_TAB.trigger()
        }
    }

    //组信令
    fun triggerRemoveTrending() {
        if (LanguageManager.instance.isEnglishOrSpanish()){
            EzBean.DIV_RM_TRENDING.trigger()
        }
    }

    fun isPermanentlyEnabled(): Boolean {
        return true
    }

    /**
     * Each entry has the form "name:flag". For ["DIV_A:1", "DIV_B:2"], div "DIV_A" gives true and
     * "DIV_B" gives false. A null list, an entry without a colon or an unmatched name also give
     * false.
     */
    fun isDivEnabledInList(divs:List<String>?, div: String):Boolean{
        divs?.forEach {
            val s = it.split(":")
            if(s.first() == div && s.getOrNull(1) == "1")return true
        }
        return false
    }

    fun isNotEnoughDiv():Boolean{
        return EzBean.DIV_not_enough_0116.isExperiment
    }


    /**
     * Fires the search tab signal before reading its value, so the value read belongs to a signal
     * that has already been sent.
     */
    private val searchTabShowRange by lazy {
        triggerSearchTab()
        EzBean.DIV_SEARCH_TAB.value
    }

    /**
     * Minimum number of days since first activity for isHighSkuGuideEligible; the default is 1.
     */
    private val searchTabShowActiveN by lazy {
        getIntParam("search_tag_show_activate_n", 1)
    }

    val bookTagNewShow by lazy {
        getIntParam(
            "new_book_tags_show",
            60
        )
    }

    val shortTrailerShowDays by lazy {
        getIntParam("short_icon_show", -1)
    }

    val enableNotiBonus by lazy {
        getStringParam(
            "is_noti_delay",
            "1"
        ) == "1"
    }
    val labelReadingDay by lazy {
        getIntParam(
            "Label_Reading_Day",
            30
        )
    }
    val labelReadingChapter by lazy {
        getIntParam(
            "Label_Reading_Chapter",
            1
        )
    }

    val labelReadingLimit by lazy {
        getIntParam(
            "Label_Reading_limit",
            3
        )
    }

    val freeMidChapterPop by lazy {
        getBooleanParam(
            "free_chapter_pop",
            true
        )
    }

    //音频试读
    val isAudioTrailerShow by lazy {
        getBooleanParam(
            "listen_icon_show",
            false
        )
    }
    val adjustOnceTaskOrderDays by lazy {
        getIntParam(
            "reward_show_order_days",
            0
        )
    }

    val newBookVideoSkipTime by lazy {
        getIntParam(
            "discover_video_time",
            5
        )
    }

    /**
     * Coerced to at least 1, so a remote 0 or -3 becomes 1.
     */
    val homeFloatShowTime by lazy {
        getIntParam(
            "icon_show_time",
            5
        ).coerceAtLeast(1)
    }

    val challengeUnlockGuide by lazy {
        getIntParam(
            "reading_challenge_unlock_entrance",
            1
        ).coerceAtLeast(1)
    }

    // "1" 全部支持, "0" 全不支持, 否则为逗号分隔的书籍 id 列表
    private val isBookSupport by lazy {
        // Any value other than "1" or "0" is read as a comma-separated id list. With "101,202", id
        // 202 gives true and id 303 gives false.
        when (searchTabShowRange) {
            "1" -> true
            "0" -> false
            else -> {
                // A null id becomes the string "null", which matches no numeric entry.
                val bookId = CampaignConfig.getBookIdOutsideSpecialRange().toString()
                var supported = false
                searchTabShowRange.split(",").forEach {
                    if (it == bookId) {
                        supported = true
                    }
                }
                supported
            }
        }
    }
    //组信令
    //DIV_AUDIO_TEST
    private val isAudioExp by lazy {
        // The trigger fires only for English users, but the isExperiment read happens either way.
        triggerAudioTest()
        EzBean.DIV_AUDIO_TEST.isExperiment
    }
    //组信令，单层信令
    //DIV_RM_TRENDING
    val isTrendingRemoved by lazy {
        // Same pattern as isAudioExp, but the trigger is limited to English or Spanish users.
        triggerRemoveTrending()
        EzBean.DIV_RM_TRENDING.isExperiment
    }

    val isChallengeV2 by lazy {
        EzBean.DIV_24H_CHALLENGE_V2.isExperiment
    }

    //NO BID进行落地页 ： DIV_nobid_undertake_1218
    val enableNoBidLanding by lazy {
        EzBean.DIV_nobid_undertake_1218.isExperiment
    }

    //组信令，多层信令
    //新用户：DIV_NEW_USER_FB、DIV_NEW_USER_WANGMENG
    //且APP版本号大于等于168
    private val isNewCamp by lazy {
        // triggerNewCamp both fires the signal and gates the read. The run block repeats the same
        // channel choice, so the flag it reads belongs to the bean that was just triggered.
        triggerNewCamp() && run {
            if (isFacebookUser()) {
                EzBean.DIV_NEW_USER_FB.isExperiment
            } else if (isWangmengUser()) {
                EzBean.DIV_NEW_USER_WANGMENG.isExperiment
            } else {
                false
            }
        }
    }


    /**
     * Reads the 6968 bean only when checkAndTriggerNewUser6968 has fired it; otherwise the result
     * is false.
     */
    private val is6968NewCamp by lazy {
        if (checkAndTriggerNewUser6968())
            EzBean.DIV_6968_NEW_USER.isExperiment
        else
            false
    }
    //组版本信令
    private val activateShelfDays by lazy {
        getIntParam("activate_shelf_day", 0)
    }

    //组版本信令
    val activateFlashLimit by lazy {
        getIntParam("activate_flash_limit", 0)
    }

    //组版本信令
    val highSkuGuideInterval by lazy {
        getIntParam("high_sku_guide", 0)
    }

    //组版本信令
    val vipMeTabShow by lazy {
        getIntParam("membership_me_tab_show", 0)
    }

    //组版本信令
    val vipRewardEntranceShow by lazy {
        getIntParam("membership_reward_entrance_show", 0)
    }
    //组版本信令
    val vipGuideDlgShowLimit by lazy {
        getIntParam("purchase_membership_times_limit", 0)
    }

    /**
     * Only an int value of exactly 1 enables these switches. A non-numeric value falls back to 0
     * and leaves them disabled.
     */
    val readerSignEnable by lazy { getIntParam("check_entrance_read_6968", 0) == 1 }
    val readerEndSignEnable by lazy { getIntParam("check_entrance_end_6968", 0) == 1 }

    val isWelfareTest by lazy {
        getBooleanParam(
            "param_welfare_1117",
            true
        )
    }

    val enablePurchaseV2 by lazy {
        getBooleanParam(
            "div_purchase_0912",
            true
        )
    }

    val isDiscoverV2 by lazy {
        getBooleanParam(
            "div_discover_V2",
            true
        )
    }

    //组信令
    val isUnlockTicketExp by lazy {
        getBooleanParam(
            "div_newbook_icon_0625",
            true
        )
    }

    /** Java-style accessor for the object. */
    @JvmStatic
    fun getInstance(): EzUtil = this

    // Function forms of the switches above, under the names screens call them by.
    fun isWelfareTestValue(): Boolean = isWelfareTest
    fun isDiscoverV2Value(): Boolean = isDiscoverV2
    fun isUnlockTicketExpValue(): Boolean = isUnlockTicketExp
    fun isTrendingRemovedValue(): Boolean = isTrendingRemoved
    fun isEnablePurchaseV2(): Boolean = enablePurchaseV2
    fun isEnableNoBidLanding(): Boolean = enableNoBidLanding
    fun isEnableNotiBonus(): Boolean = enableNotiBonus
    fun isReaderSignEnable(): Boolean = readerSignEnable
    fun isReaderEndSignEnable(): Boolean = readerEndSignEnable
    /**
     * This is a getter, not a lazy value, so each read calls isNewCampEligible again. The lazy
     * flags beneath it are still computed only once.
     */
    val newCampEligible: Boolean get() = isNewCampEligible()

    /**
     * Each JvmName gives the function a JVM name that differs from the getter Kotlin generates for
     * the property it returns. Without it, the two would have the same signature.
     */
    @JvmName("readShortTrailerShowDays") fun getShortTrailerShowDays(): Int = shortTrailerShowDays
    @JvmName("readBookTagNewShow") fun getBookTagNewShow(): Int = bookTagNewShow
    @JvmName("readVipMeTabShow") fun getVipMeTabShow(): Int = vipMeTabShow
    @JvmName("readVipGuideDlgShowLimit") fun getVipGuideDlgShowLimit(): Int = vipGuideDlgShowLimit
    @JvmName("readVipRewardEntranceShow") fun getVipRewardEntranceShow(): Int = vipRewardEntranceShow
    @JvmName("readNewBookVideoSkipTime") fun getNewBookVideoSkipTime(): Int = newBookVideoSkipTime
    @JvmName("readChallengeUnlockGuide") fun getChallengeUnlockGuide(): Int = challengeUnlockGuide
    @JvmName("readHomeFloatShowTime") fun getHomeFloatShowTime(): Int = homeFloatShowTime
    @JvmName("readFreeMidChapterPop") fun isFreeMidChapterPop(): Boolean = freeMidChapterPop

    /** The reader's audio entrance follows the audio switch. */
    fun isAudioEntranceEnabled(): Boolean = isAudioEnabled()

    /**
     * Returns the first value the lazy property read, with no new query to the config.
     */
    @JvmName("audioTrailerShowNow") fun isAudioTrailerShow(): Boolean = isAudioTrailerShow

    /** Remote switches of the reader, store and shelf (on by default unless said otherwise). */
    fun isNotiPushEnabled(): Boolean = getBooleanParam("noti_push_reader", true)
    /**
     * Unlike the lazy switches, these functions query the config on every call, so they follow
     * remote changes.
     */
    fun isReadTraceEnabled(): Boolean = getBooleanParam("read_trace_show", true)
    fun isRefreshThrottleEnabled(): Boolean = getBooleanParam("store_refresh_throttle", true)

    /** The shelf without its search entry (off by default). */
    fun isHighNotFree(): Boolean = getBooleanParam("high_not_free", false)
}
