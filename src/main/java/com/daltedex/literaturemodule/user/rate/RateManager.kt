/*
 * Decides whether the rating prompt may be shown, and opens the app's store listing. Remote
 * integer params read through EzUtil set the thresholds. The rated flag and the show count are
 * saved in PreferenceStore and kept in fields. shouldShow joins the ready flag, the show limit and
 * the rated flag; the dialog's companion then adds the read-time or sign-in check.
 */
package com.daltedex.literaturemodule.user.rate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.welfare.WelfareManager

object RateManager {
    /**
     * Not saved, so it starts false on each launch; until something sets it, shouldShow returns
     * false.
     */
    var ready = false
    val levelLimit: Int
        get() = EzUtil.getIntParam("guide_review_level", 5)


    /**
     * Read once when the object starts; the setter writes the preference before the field, so the
     * two stay in step.
     */
    var rated: Boolean = PreferenceStore.getBoolean("key_user_rated", false)
        set(value) {
            PreferenceStore.putBoolean("key_user_rated", value)
            field = value
        }

    var popTime: Int = PreferenceStore.getInt("key_user_rate_pop_time", 0)
        set(value) {
            PreferenceStore.putInt("key_user_rate_pop_time", value)
            field = value
        }

    private val isPopLimitReached: Boolean
        get() {
            // With the default 0, a popTime of 0 already counts as reached. With a limit of 3, the
            // prompt can show at counts 0, 1 and 2 and is blocked at 3.
            val popLimitTime = EzUtil.getIntParam("guide_review_pop_time", 0)
            return popTime >= popLimitTime
        }

    val isRewardSignedIn: Boolean
        get() {
            // Only a param value of exactly 1 turns this on; any null along the sign-in chain then
            // gives false.
            return if (EzUtil.getIntParam("guide_review_reward", 0) == 1) {
                WelfareManager.getSignModule()?.signIns?.lastOrNull()?.hasSignIn == 1
            } else {
                false
            }
        }

    fun shouldShow(): Boolean {
        return ready && !isPopLimitReached && !rated
    }

    val isReadTimeReached: Boolean
        get() {
            val currentReadTime = ReadTimeTracker.getTodayReadTime()
            val readTimeLimit = EzUtil.getIntParam("guide_review_read", 0)
            // The limit must be in 1..9998, so 0 or 9999 turns the check off; a limit of 10 needs
            // a tracker value of at least 600.
            return readTimeLimit in 1 until 9999 && currentReadTime >= readTimeLimit * 60
        }

    fun openStore(context: Context) {
        val appPackageName = context.packageName
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // First tries the market URI, pinned to the Play Store package; if no activity takes
            // it, the web URL goes out with no package set.
            intent.data = Uri.parse("market://details?id=$appPackageName")
            intent.setPackage("com.android.vending")
            context.startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
            context.startActivity(intent)
        }
    }
}
