/*
 * Dialog shown at the end of reading that asks the user to turn on notifications. show adds it
 * only when no fragment with its tag is present and stores the type in notifyType, which picks
 * both the title string and the analytics source value. Opening it reports notification_show; the
 * button reports action 1, opens the notification settings and dismisses, while the close icon
 * reports action 2 and dismisses.
 */
package com.daltedex.literaturemodule.book.read.finish

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.daltedex.dialer.base.baseutil.textspan.TextSpanUtil
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.permission.NotificationPermission

class ReadFinishNotifyDialog : BaseDialogFragment() {

    /**
     * 0 selects title joy_ongoing_015 and source 3; any other value selects joy_ongoing_011 and
     * source 5.
     */
    private var notifyType = 0
    /**
     * One map reused for every event of this dialog, so once a button sets action, it is still in
     * the map for any later report.
     */
    private val statParams = mutableMapOf<String, Any>()

    companion object {
        // Returns early when a fragment tagged ReadFinishNotifyDialog is already in fm, so
        // repeated calls leave one dialog.
        fun show(fm: FragmentManager, type: Int) {
            if (fm.findFragmentByTag("ReadFinishNotifyDialog") != null) {
                return
            }
            ReadFinishNotifyDialog().apply {
                notifyType = type
            }.show(fm, "ReadFinishNotifyDialog")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_read_finish_notify
    }

    override fun setupWindow() {
        dialog?.window?.run {
            // Dims the content behind to half strength and clears the window background, so only
            // the layout's own drawing is visible.
            setDimAmount(0.5f)
            applyWindowStyle(this)
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The feature must be requested before content is added, so it comes before
        // super.onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        statParams["source"] = if (notifyType == 0) 3 else 5
        EventReporter.reportPath("notification_show", statParams)
        view.findViewById<ImageView>(R.id.iv_close)?.setOnClickListener {
            statParams["action"] = 2
            EventReporter.reportPath("notification_click", statParams)
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_btn)?.setOnClickListener {
            // When the fragment has no activity, the tap neither reports, opens settings nor
            // dismisses.
            activity?.let { activity ->
                statParams["action"] = 1
                EventReporter.reportPath("notification_click", statParams)
                NotificationPermission.openNotificationSettings(activity)
                dismissAllowingStateLoss()
            }
        }
        view.findViewById<TextView>(R.id.tv_title)?.setText(if (notifyType == 0) {
            ResUtils.getString2(R.string.joy_ongoing_015)
        } else {
            ResUtils.getString2(R.string.joy_ongoing_011)
        })
        // Builds spanned text from two string resources and the grey and orange colors;
        // BufferType.SPANNABLE keeps those spans when it is set on the view.
        val spannableStr = TextSpanUtil.highlightText(
            ResUtils.getString2(R.string.joy_ongoing_012),
            ResUtils.getString2(R.string.joy_ongoing_013),
            "#717171", "#FF7900"
        )
        view.findViewById<TextView>(R.id.tv_tips)?.setText(spannableStr, TextView.BufferType.SPANNABLE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
