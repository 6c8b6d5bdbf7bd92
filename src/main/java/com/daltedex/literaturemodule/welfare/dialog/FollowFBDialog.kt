/*
 * Shows a reward prompt for following a page and closes itself once the user comes back from the
 * page that the action button opened. onStop and onResume work together through two flags. A tap
 * on the action button sets clickedFollow, a stop while it is set turns it into pendingDismiss,
 * and the next resume dismisses the dialog with setDismissResult(false). Both flags are cleared
 * after each check, so a stop without a tap, or a resume without a stop, changes nothing.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ObjectivityExtraBoldSlantedTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.delegate.FacebookFollowDelegate

class FollowFBDialog : BaseDialogFragment() {

    /**
     * Set by the action button and read by the next onStop.
     */
    private var clickedFollow = false
    /**
     * Set in onStop and read by the next onResume.
     */
    private var pendingDismiss = false

    override fun getLayoutId(): Int {
        return R.layout.dialog_follow_fb
    }

    override fun setupWindow() {
        val window = dialog?.window ?: return
        window.apply {
            applyWindowStyle(window)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.75F
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (pendingDismiss) {
            // The dismiss result is set to false before the dialog closes.
            setDismissResult(false)
            dismissAllowingStateLoss()
        }
        // Cleared on every resume, so only a stop that happens after a tap can lead to a
        // dismissal.
        pendingDismiss = false
        clickedFollow = false
    }

    override fun onStop() {
        super.onStop()
        if (clickedFollow) {
            pendingDismiss = true
        }
        // Cleared so that a later stop without a new tap does not schedule a dismissal.
        clickedFollow = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val theTask = FacebookFollowDelegate.firstTaskDetail
        // Falls back to 0 when the delegate has no first task detail, so the text still formats.
        val rewardAmount = theTask?.rewardNum ?: 0

        val tvReward = requireView().findViewById<ObjectivityExtraBoldSlantedTextView>(R.id.tvReward)
        tvReward.text = ResUtils.formatString(R.string.joy_welfare_016, rewardAmount)

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            EventReporter.reportValue("Guide_frame_click", "action", "close")
            dismissAllowingStateLoss()
        }
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener {
            // Set before the page opens, so the onStop caused by leaving the app sees it.
            clickedFollow = true
            FacebookFollowDelegate.openFacebookPage(it.context)
            EventReporter.reportValue("Guide_frame_click", "action", "button")
        }

        EventReporter.recordUsage("Guide_frame_show")
    }

    companion object Launcher {
        fun create(): FollowFBDialog {
            return FollowFBDialog()
        }
    }
}
