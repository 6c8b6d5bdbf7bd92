/*
 * Shows a dialog that prompts the user to open the system notification settings. It can be reached
 * from a notification or from an in-app pop. The fromNotification flag is set by show before the
 * dialog is added. That flag decides which analytics events the show, close and settings actions
 * report. videoId is sent only on the in-app path.
 */
package com.daltedex.literaturemodule.shorts.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.permission.NotificationPermission

class ShortTrailerNotiDialog : BaseDialogFragment() {

    companion object {
        /**
         * If a fragment tagged ShortTrailerNotiDialog is already in fm, this returns at once, so
         * repeated calls give one dialog. The fields are set on the new instance before show adds
         * it, because onViewCreated reads them.
         */
        fun show(fm: FragmentManager, videoId: Long, fromNotification: Boolean) {
            if (fm.findFragmentByTag("ShortTrailerNotiDialog") != null) return
            ShortTrailerNotiDialog().also {
                it.fromNotification = fromNotification
                it.videoId = videoId
            }.show(fm, "ShortTrailerNotiDialog")
        }
    }
    private var videoId: Long = 0
    /**
     * Defaults to true, so an instance not built through show reports the notification events;
     * videoId likewise stays 0.
     */
    private var fromNotification: Boolean = true
    /**
     * Used only on the in-app path; it sends the action together with videoId under
     * path_video_end_notify_pop.
     */
    private fun logPopAction(action: String) {
        val params = mapOf(
            "video_id" to videoId,
            "action" to action
        )
        EventReporter.reportPath("path_video_end_notify_pop", params)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_short_trailer_noti
    }

    override fun setupWindow() {
        dialog?.window?.apply {
            setDimAmount(0.6f)
            applyWindowStyle(this)
            // With a transparent window background, only the layout's own background is drawn over
            // the 0.6 dim.
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Android accepts requestFeature only before content is added, so it must come before
        // super inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (fromNotification) {
            EventReporter.reportValue("notification_show", "source", 10)
        } else {
            logPopAction("show")
        }
        // Close reports action 2 on the notification path and a close pop action otherwise.
        // dismissAllowingStateLoss avoids an exception if state was already saved.
        view?.findViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener {
            if (fromNotification) {
                EventReporter.reportPath("notification_click",
                    mapOf(
                        "source" to 10,
                        "action" to 2))
            } else {
                logPopAction("close")
            }
            this@ShortTrailerNotiDialog.dismissAllowingStateLoss()
        }
        view?.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener {
            // While no activity is attached, tapping does nothing, not even dismissing. The button
            // reports action 1 only on the notification path.
            activity?.let {
                if (fromNotification) {
                    EventReporter.reportPath("notification_click",
                        mapOf(
                            "source" to 10,
                            "action" to 1))
                }
                NotificationPermission.openNotificationSettings(it)
                this@ShortTrailerNotiDialog.dismissAllowingStateLoss()
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
