/*
 * Decides whether the trailer page should appear, loads trailers and sends shorts actions through
 * ShortsActionModel, and tracks two pending notification-permission prompts. Each prompt has two
 * steps. A request method shows ShortTrailerNotiDialog and sets a flag when notifications are off.
 * The matching handle method, called when a screen resumes, clears that flag and checks whether
 * notifications are now enabled. The two flags live only in memory, while openTrailerByDeeplink is
 * written through to PreferenceStore. Network calls pass through ioMainTransformer and
 * RetryWithDelay(1, 1000) and report to optional callbacks.
 */
package com.daltedex.literaturemodule.shorts

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.shorts.dialog.ShortTrailerNotiDialog
import com.daltedex.literaturemodule.shorts.model.ShortsActionModel
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.literaturemodule.utils.ToastUtils

object ShortTrailerManager {
    /**
     * Only 1 lets shouldShowTrailer return true; any other value makes it return false.
     */
    var trailerOpenType = 0

    /**
     * Read from preferences when the object is first used; the setter writes each change back so
     * it outlasts the process.
     */
    var openTrailerByDeeplink = PreferenceStore.getBoolean("OPEN_TRAILER_BY_DEEPLINK", false)
        set(value) {
            PreferenceStore.putBoolean("OPEN_TRAILER_BY_DEEPLINK", value)
            field = value
        }

    private val mService by lazy { ShortsActionModel() }

    // Set while the notification permission dialog is pending; checked when the user comes back.
    private var waitingNotiPermission = false
    /**
     * Kept apart from waitingNotiPermission so the video-end prompt and the subscribe prompt never
     * consume each other's result.
     */
    private var waitingVideoEndNotiPermission = false

    /**
     * Only English with trailerOpenType 1 can pass. The deeplink flag then wins outright;
     * otherwise the experiment value must be "0" and the day threshold non-negative. With
     * shortTrailerShowDays 3, a user first active 4 days ago passes, but one first active 3 days
     * ago does not, because the comparison is strict.
     */
    fun shouldShowTrailer(): Boolean {
        val isEn = LanguageManager.isEnglish()
        if (isEn && trailerOpenType == 1) {
            if (openTrailerByDeeplink) {
                return true
            }
            if (ShortsHelper.ShortsExpValue != "0") {
                return false
            }
            if (EzUtil.shortTrailerShowDays < 0) {
                return false
            }
            return ActiveDayTracker.getDaysSinceFirstActive() > EzUtil.shortTrailerShowDays
        }
        return false
    }

    fun handleNotiPermissionResult(context: Context) {
        if (waitingNotiPermission) {
            // Cleared before checking, so each request is handled on one resume only; if the user
            // denied, there is no toast and no event.
            waitingNotiPermission = false
            if (NotificationPermission.isNotificationEnabled(context)) {
                EventReporter.reportValue("notification_success", "source", 10)
                ToastUtils.showTextToast(context, ResUtils.getString(R.string.joy_shorts_035))
            }
        }
    }

    fun requestNotiPermission(context: FragmentActivity) {
        // When notifications are already on, it shows a toast and no dialog, and the pending flag
        // stays unset.
        if (NotificationPermission.isNotificationEnabled(context)) {
            ToastUtils.showTextToast(context, ResUtils.getString(R.string.joy_shorts_034))
        } else {
            waitingNotiPermission = true
            // Video id 0L and false separate this prompt from the video-end one.
            ShortTrailerNotiDialog.show(context.supportFragmentManager, 0L, false)
        }
    }

    /**
     * Returns true only if a video-end prompt was pending and notifications are now on. Once the
     * flag was set, the event is reported with result 1 or 0 either way.
     */
    fun handleVideoEndNotify(context: Context, videoId: Long): Boolean {
        if (waitingVideoEndNotiPermission) {
            waitingVideoEndNotiPermission = false
            val isSuccess = NotificationPermission.isNotificationEnabled(context)
            EventReporter.reportPath("path_video_end_notify_pop",
                    mapOf("video_id" to videoId, "action" to "notify", "result" to if (isSuccess) 1 else 0))
            if (isSuccess) {
                ToastUtils.showTextToast(context, ResUtils.getString(R.string.joy_shorts_035))
                return true
            }
        }
        return false
    }

    fun requestVideoEndNotiPermission(context: FragmentActivity, videoId: Long) {
        if (NotificationPermission.isNotificationEnabled(context)) {
            ToastUtils.showTextToast(context, ResUtils.getString(R.string.joy_shorts_035))
        } else {
            waitingVideoEndNotiPermission = true
            ShortTrailerNotiDialog.show(context.supportFragmentManager, videoId, true)
        }
    }

    /**
     * The callback gets it.shorts on success, which may be null, or null on error.
     */
    fun fetchShortTrailers(callback: ((List<Shorts>?) -> Unit)?) {

        mService.fetchTrailer()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx {
                onNext {
                    callback?.invoke(it.shorts)
                }
                onError {
                    callback?.invoke(null)
                }
            }

    }

    /**
     * The callback gets true on onNext and false on onError; action defaults to 0.
     */
    fun doShortsAction(id: Long, action: Int = 0, actionType: String,
                       callback: ((Boolean) -> Unit)? = null) {
        mService.sendShortsAction(id, action, actionType)
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeEx {
                onNext {
                    callback?.invoke(true)
                }
                onError {
                    callback?.invoke(false)
                }
            }
    }

    /**
     * Returns the request as is, with no transformer, retry or subscription; the caller subscribes
     * and handles threading.
     */
    fun fetchFreeSubInfo(id: Long) = mService.sendShortsAction(id, 0, "free_sub")

}
