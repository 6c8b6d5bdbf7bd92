/*
 * Decides whether a campaign-book splash should be offered and keeps its data as JSON in
 * preferences. checkSplash clears the stored info when the user is not eligible or the show count
 * has reached the limit. Otherwise it looks up the campaign book asynchronously and stores a bean
 * if the book has never been read. getSplashInfo reads that JSON back.
 */
package com.daltedex.literaturemodule.splash.camp

import app.util.json.JsonUtils
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository

object CampBookDelegate {

    private const val SP_KEY_CAMP_BOOK_SHOW_TIMES = "CAMP_BOOK_SPLASH_SHOW_TIMES"
    private const val SP_KEY_CAMP_BOOK_INFO = "CAMP_BOOK_SPLASH_INFO"

    /**
     * Read from preferences once, when the object is first used; the setter persists each new
     * value before updating the field.
     */
    var showTimes: Int = PreferenceStore.getInt(SP_KEY_CAMP_BOOK_SHOW_TIMES, 0)
        set(value) {
            PreferenceStore.putInt(SP_KEY_CAMP_BOOK_SHOW_TIMES, value)
            field = value
        }

    fun clearSplashInfo() {
        // An empty string is the "no splash" marker, which getSplashInfo reports as null.
        PreferenceStore.putString(SP_KEY_CAMP_BOOK_INFO, "")
    }

    /** The campaign book was opened: its splash is no longer offered. */
    fun onCampBookRead() = clearSplashInfo()

    fun getSplashInfo(): CampBookSplashBean? {
        val info = PreferenceStore.getString(SP_KEY_CAMP_BOOK_INFO, "")
        if (info.isBlank()) {
            return null
        }
        return JsonUtils.fromJson(info, CampBookSplashBean::class.java)
    }

    fun checkSplash() {
        // For example, with a limit of 3 and showTimes at 3, the info is cleared and no lookup
        // starts.
        if (!EzUtil.newCampEligible || showTimes >= EzUtil.activateFlashLimit) {
            clearSplashInfo()
            return
        }
        // 找到camp书籍且没有读过
        BookRepository.get().getCampBookAsync {
            // The callback may run later; if the book is null or already read, nothing is written
            // and any earlier info stays.
            if (it != null && it.lastReadTime <= 0) {
                val splashBean = CampBookSplashBean(
                    it.bookId, it.bookTitle ?: "",
                    it.bookCoverImage ?: "",
                    it.bookDesc ?: "",
                    EzUtil.activateFlashLimit
                )
                // If toJson returns null, the empty marker is stored instead.
                PreferenceStore.putString(SP_KEY_CAMP_BOOK_INFO, JsonUtils.toJson(splashBean) ?: "")
            }
        }
    }
}
