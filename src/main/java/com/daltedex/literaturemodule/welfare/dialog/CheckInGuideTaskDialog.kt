/*
 * Shows a full-screen, dimmed guide popup that displays the reading-task reward and sends the user
 * on to continue reading. setupWindow styles the window and installs a listener that keeps
 * re-applying the same system UI flags, and onCreateView removes the title bar before the base
 * class inflates the layout. onViewCreated fills in the reward, wires the close and go-to-read
 * buttons, works out which check-in day today is, and then reports the show event. Every reported
 * event carries checkInDay, so the day is found before "show" is logged. Launcher.show is the
 * entry point and adds the fragment under the tag "TAG_WELFARE_TAB".
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate

class CheckInGuideTaskDialog : BaseDialogFragment() {
    /**
     * 1-based position of today's entry in the sign-in list; stays 0 when the sign module is null
     * or no entry has isToday == 1.
     */
    private var checkInDay = 0

    private fun logAction(action: String) {
        // Each call reports the action together with whatever checkInDay holds at that moment.
        EventReporter.reportPath("reward_continue_reading_pop", mapOf("day" to checkInDay, "action" to action))
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_check_in_task_guide
    }

    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            // fullscreen, layout fullscreen, immersive sticky
            decorView.systemUiVisibility = 5124
            decorView.setOnSystemUiVisibilityChangeListener(SystemUiKeepVisibleListener(this))
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.6F
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature has to be requested before content is added, so this runs before
        // super.onCreateView inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ManropeBoldTextView>(R.id.tv_btn_task_amount)?.let {
            // The reward number is shown with a plus sign; a value of 50 reads "+50".
            it.text = "+${WelfareRewardDelegate.readTaskRewardNum}"
        }

        // 关闭按钮
        requireView().findViewById<AppCompatImageView>(R.id.iv_close)?.apply {
            setOnClickListener {
                logAction("close")
                dismissAllowingStateLoss()
            }
        }
        // 去阅读按钮
        requireView().findViewById<LinearLayout>(R.id.ll_btn)?.apply {
            setOnClickListener {
                // A second tap on this view within 1000 ms is ignored, so continueReading is not
                // started twice.
                if (DoubleClickChecker.isDoubleClick(1000L, this)) {
                    return@setOnClickListener
                }
                logAction("click")
                // If the fragment has lost its context, reading is skipped but the dialog is still
                // dismissed.
                this@CheckInGuideTaskDialog.context?.let {
                    WelfareRewardDelegate.continueReading(it)
                }
                dismissAllowingStateLoss()
            }
        }
        // When several entries are flagged as today, the last one wins; a flag at index 2 gives
        // day 3.
        WelfareManager.getSignModule()?.signIns?.forEachIndexed { index, signIn ->
            if (signIn.isToday == 1) {
                checkInDay = index + 1
            }
        }
        logAction("show")
    }

    companion object Launcher {
        fun show(fm: FragmentManager) {
            val d = CheckInGuideTaskDialog()
            d.show(fm, "TAG_WELFARE_TAB")
        }
    }

    // Re-applies the immersive flags whenever the system bars change visibility
    private class SystemUiKeepVisibleListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = 5124
        }
    }
}
