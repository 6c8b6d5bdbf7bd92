/*
 * Keeps attribution parameters from Adjust and Facebook campaigns in memory. Each property is
 * loaded from PreferenceStore when the object is first used, and its setter writes back to the
 * store. The parse functions pull a book id, author id, language code and listen or video flags
 * out of a campaign string, and callers such as the deeplink handler then store the results
 * through the setters. The getters combine stored values, for example choosing a book id by
 * whether it falls in the special range while a video flag is present.
 */
package com.daltedex.library.adjust

import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.PreferenceStore
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Adjust 与 Facebook 归因的参数管理。
 */
object CampaignConfig {
    /**
     * Public because FacebookDeeplinkHandler writes the raw campaign straight to the store under
     * this key.
     */
    val CAMPAIGN_INFO = "CAMPAIGN_INFO"
    private val CAMPAIGN_BOOK_LISTEN = "CAMPAIGN_BOOK_LISTEN" // 是否包含 listen 参数
    private val CAMPAIGN_BOOK_VIDEO = "CAMPAIGN_BOOK_VIDEO" // 是否包含 video 参数
    private val CAMPAIGN_BOOK_INFO = "CAMPAIGN_BOOK_INFO"
    private val CAMPAIGN_AUTHOR_BOOK = "CAMPAIGN_AUTHOR_BOOK"
    private val LANGUAGE_TYPE = "LANGUAGE_TYPE"
    private val MEDIA_SOURCE = "MEDIA_SOURCE"
    private val IDF_SOURCE = "IDF_SOURCE"
    private val CAMPAIGN_ID = "CAMPAIGN_ID"
    private val IP_ADDRESS = "IP_ADDRESS"

    /**
     * Write-once: the setter stores a value only while the current one is blank, so the first
     * non-blank campaign wins and later ones are dropped even if they differ; a blank value is
     * stored too and keeps the slot open.
     */
    var campaignInfo = PreferenceStore.instance.getString(CAMPAIGN_INFO, "")
        set(value) {
            if (field.isBlank()) {
                PreferenceStore.instance.putString(CAMPAIGN_INFO, value)
                field = value
            }
        }

    var campaignBookInfo = PreferenceStore.instance.getString(CAMPAIGN_BOOK_INFO, "")
        set(value) {
            // Blank values are ignored, so this setter can change a stored value but never clear
            // it; every setter below works the same way except languageType.
            if (value.isBlank()) return
            PreferenceStore.instance.putString(CAMPAIGN_BOOK_INFO, value)
            field = value
        }
    var campaignBookListen = PreferenceStore.instance.getString(CAMPAIGN_BOOK_LISTEN, "")
        set(value) {
            if (value.isBlank()) return
            PreferenceStore.instance.putString(CAMPAIGN_BOOK_LISTEN, value)
            field = value
        }
    var campaignBookVideo = PreferenceStore.instance.getString(CAMPAIGN_BOOK_VIDEO, "")
        set(value) {
            if (value.isBlank()) return
            PreferenceStore.instance.putString(CAMPAIGN_BOOK_VIDEO, value)
            field = value
        }
    var campaignAuthorBook = PreferenceStore.instance.getString(CAMPAIGN_AUTHOR_BOOK, "")
        set(value) {
            if (value.isBlank()) return
            PreferenceStore.instance.putString(CAMPAIGN_AUTHOR_BOOK, value)
            field = value
        }
    var languageType = PreferenceStore.instance.getString(LANGUAGE_TYPE, "")
        set(value) {
            // Unlike the other setters, this one stores blank values too and passes every value to
            // LanguageManager.setLanguage.
            PreferenceStore.instance.putString(LANGUAGE_TYPE, value)
            LanguageManager.instance.setLanguage(value)
            field = value
        }
    var mediaSource = PreferenceStore.instance.getString(MEDIA_SOURCE, "")
        set(value) {
            if (value.isBlank()) return
            PreferenceStore.instance.putString(MEDIA_SOURCE, value)
            field = value
        }

    // 归因的渠道字段
    var idfSource = PreferenceStore.instance.getString(IDF_SOURCE, "")
        set(value) {
            if (value.isBlank()) return
            PreferenceStore.instance.putString(IDF_SOURCE, value)
            field = value
        }

    var campaignId = PreferenceStore.instance.getString(CAMPAIGN_ID, "")
        set(value) {
            if (value.isBlank()) return
            PreferenceStore.instance.putString(CAMPAIGN_ID, value)
            field = value
        }

    // IP 地址
    var ipAddress = PreferenceStore.instance.getString(IP_ADDRESS, "")
        set(value) {
            if (value.isBlank()) return
            PreferenceStore.instance.putString(IP_ADDRESS, value)
            field = value
        }

    /** The stored campaign info and ip as the request models read them (Java sees the properties' getters). */
    @JvmName("readCampaignInfo")
    fun getCampaignInfo(): String = campaignInfo

    @JvmName("readIpAddress")
    fun getIpAddress(): String = ipAddress

    @JvmName("readMediaSource")
    fun getMediaSource(): String = mediaSource

    /**
     * The explicit functions carry JvmName so their JVM names do not clash with the accessors
     * Kotlin generates for the same-named properties; from Kotlin each one forwards to the
     * property and keeps that setter's rules.
     */
    @JvmName("writeMediaSource")
    fun setMediaSource(value: String) {
        mediaSource = value
    }

    @JvmName("readCampaignBookInfo")
    fun getCampaignBookInfo(): String = campaignBookInfo

    @JvmName("writeCampaignBookInfo")
    fun setCampaignBookInfo(value: String) {
        campaignBookInfo = value
    }

    @JvmName("readCampaignBookListen")
    fun getCampaignBookListen(): String = campaignBookListen

    @JvmName("writeCampaignBookListen")
    fun setCampaignBookListen(value: String) {
        campaignBookListen = value
    }

    @JvmName("readCampaignBookVideo")
    fun getCampaignBookVideo(): String = campaignBookVideo

    @JvmName("writeCampaignBookVideo")
    fun setCampaignBookVideo(value: String) {
        campaignBookVideo = value
    }

    @JvmName("readCampaignAuthorBook")
    fun getCampaignAuthorBook(): String = campaignAuthorBook

    @JvmName("writeCampaignAuthorBook")
    fun setCampaignAuthorBook(value: String) {
        campaignAuthorBook = value
    }

    @JvmName("readLanguageType")
    fun getLanguageType(): String = languageType

    @JvmName("writeLanguageType")
    fun setLanguageType(value: String) {
        languageType = value
    }

    /**
     * Goes through the write-once setter, so once a non-blank campaign is held this call has no
     * effect.
     */
    @JvmName("writeCampaignInfo")
    fun setCampaignInfo(value: String) {
        campaignInfo = value
    }

    @JvmName("writeIdfSource")
    fun setIdfSource(value: String) {
        idfSource = value
    }

    /** The campaign's book id, or null when none (or no number) was stored. */
    fun getCampBookId(): Long? = campaignBookInfo.toLongOrNull()

    /**
     * Null when nothing is stored or the value does not parse as a Long, e.g. "12a".
     */
    fun getCampaignAuthorBookId(): Long? {
        return if (campaignAuthorBook.isNotBlank()) {
            campaignAuthorBook.toLongOrNull()
        } else null
    }

    /**
     * Needs both a campaign and a book id stored; book id "45000000" with a non-blank video flag
     * is in range, so this returns null, while with a blank flag it returns 45000000; a
     * non-numeric id gives null.
     */
    fun getBookIdOutsideSpecialRange(): Long? {
        return if (
            campaignInfo.isNotBlank() && campaignBookInfo.isNotBlank()
        ) {
            campaignBookInfo.toLongOrNull().takeIf { !isInSpecialRange(it) }
        } else {
            null
        }
    }

    /**
     * Mirror of getBookIdOutsideSpecialRange under the same preconditions, so for any stored id at
     * most one of the two returns non-null.
     */
    fun getBookIdInSpecialRange(): Long? {
        return if (
            campaignInfo.isNotBlank() && campaignBookInfo.isNotBlank()
        ) {
            campaignBookInfo.toLongOrNull().takeIf { isInSpecialRange(it) }
        } else {
            null
        }
    }

    fun getLanguageTypeOrDefault(): String {
        // Falls back to LanguageManager's current key when no language has been stored.
        return languageType.takeIf { it.isNotBlank() } ?: LanguageManager.instance.getLanguageKey()
    }

    /** Same as [getCampaignLangCode]. */
    fun getLanguageCode(): String = getCampaignLangCode()

    /**
     * Parses the stored campaign on every call instead of reading languageType, so it reflects
     * only the lang token inside campaignInfo.
     */
    fun getCampaignLangCode(): String {
        return parseLanguageCode(campaignInfo)
    }

    /**
     * 判断是否为数字
     */
    private fun isDigits(value: String): Boolean {
        val pattern = "^[0-9]+$"
        val r: Pattern = Pattern.compile(pattern)
        val m: Matcher = r.matcher(value)
        // The ^ and $ anchors make find succeed only when the whole string is digits; an empty
        // string does not match.
        return m.find()
    }

    /**
     * 判断是否处于特殊范围
     */
    private fun isInSpecialRange(value: Long?): Boolean {
        if (value == null) return false
        // The range is inclusive, so 40000000 and 49999999 both count; an id in range still counts
        // as outside while campaignBookVideo is blank.
        return value in 40_000_000..49_999_999 && campaignBookVideo.isNotBlank()
    }


    /**
     * 提取是否听书参数
     */
    fun parseListenFlag(str: String?): String {
        // 是否听书，直接返回字符串
        val listenFlag: String = "listen"
        if (str.isNullOrEmpty()) {
            return ""
        }
        return try {
            val p: Pattern = Pattern.compile("(${listenFlag})")
            val m: Matcher = p.matcher(str)
            // Any case-sensitive occurrence counts, e.g. "bid5_listen" gives "1"; the result is
            // "1" or empty rather than a Boolean so it can be stored and reported as a string.
            if (m.find()) "1" else ""
        } catch (fe: Exception) {
            ""
        }
    }

    /**
     * 提取是否视频参数
     */
    fun parseVideoFlag(str: String?): String {
        // 是否视频，直接返回字符串
        val videoFlag: String = "video"
        if (str.isNullOrEmpty()) {
            return ""
        }
        return try {
            val p: Pattern = Pattern.compile("(${videoFlag})")
            val m: Matcher = p.matcher(str)
            // Same substring rule as the listen flag, e.g. "bid5video" gives "1".
            if (m.find()) "1" else ""
        } catch (fe: Exception) {
            ""
        }
    }

    /**
     * 提取作者ID参数
     */
    fun parseAuthorId(str: String?): String {
        // 提取 auth 的正则表达式
        val authPrefix: String = "authorid"
        if (str.isNullOrEmpty()) {
            return ""
        }
        return try {
            val p: Pattern = Pattern.compile("(${authPrefix})(\\d+)")
            val m: Matcher = p.matcher(str)
            // The result of find is ignored: with no match, group() throws IllegalStateException,
            // which the catch turns into an empty string.
            m.find()
            val result: String = m.group()
            // Strips the prefix, e.g. "x_authorid77_y" matches "authorid77" and yields "77".
            val resultNumber = result.substring(authPrefix.length, result.length)
            if (isDigits(resultNumber)) resultNumber else ""
        } catch (fe: Exception) {
            ""
        }
    }

    fun parseBookId(str:String?): String {
        // 提取 book id 的正则表达式
        // 取数字部分，然后判断是否是纯数字，是就返回，不是就返回空字符串
        val bookIdPrefix: String = "bid"
        if (str.isNullOrEmpty()) {
            return ""
        }
        return try {
            val p: Pattern = Pattern.compile("(${bookIdPrefix})(\\d+)")
            val m: Matcher = p.matcher(str)
            m.find()
            val result: String = m.group()
            // Only the first match is used, so "bid12_bid34" yields "12"; the prefix is
            // case-sensitive, which is why the deeplink handler lowercases the campaign first.
            val lastNumberBookId = result.substring(bookIdPrefix.length, result.length)
            if (isDigits(lastNumberBookId)) lastNumberBookId else ""
        } catch (fe: Exception) {
            ""
        }
    }

    fun parseLanguageCode(str: String?): String {
        // 提取 lang，只接受 lang0 ~ lang3，否则返回空字符串
        val langPrefix = "lang"
        if (str.isNullOrEmpty()) {
            return ""
        }
        return try {
            val p: Pattern = Pattern.compile("(${langPrefix})(\\d+)")
            val m: Matcher = p.matcher(str)
            // \d+ is greedy and only the first match counts, so "lang12" matches as a whole and is
            // rejected, and in "lang7_lang2" only lang7 is seen, giving an empty result.
            m.find()
            val result: String = m.group()
            if (result != "lang0"
                && result != "lang1"
                && result != "lang2"
                && result != "lang3") {
                return ""
            }
            // The whole token such as "lang2" is returned with its prefix, not just the digit.
            result
        } catch (fe: Exception) {
            ""
        }
    }
}
