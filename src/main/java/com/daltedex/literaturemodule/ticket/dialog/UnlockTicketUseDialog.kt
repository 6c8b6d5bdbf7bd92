/*
 * Shows a bottom sheet with the user's ticket counts, a progress bar and a reward value, and
 * offers an action button and a close button. The companion's show stores the source;
 * onViewCreated reads counts from UnlockTicketDelegate, fills the views, builds extraParams and
 * reports a show event. Each click reports through trackEvent, which copies extraParams and adds
 * the action, so every event carries the same source and count fields. setupWindow applies
 * immersive flags, a slide animation and a 0.6 dim, with UseWindowUiListener restoring the flags
 * after visibility changes.
 */
package com.daltedex.literaturemodule.ticket.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate

class UnlockTicketUseDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {

        /**
         * source is set before showing and is later sent under the "source" tracking key.
         */
        fun show(fm: FragmentManager, source: String) {
            val dialog = UnlockTicketUseDialog().apply {
                this.source = source
            }
            dialog.show(fm, "UnlockTicketUse")
        }
    }

    /**
     * Empty unless set through show.
     */
    private var source = ""
    /**
     * Filled once in onViewCreated and copied for each event, so the per-event action key never
     * stays behind in it.
     */
    private val extraParams = mutableMapOf<String, Any>()

    override fun getLayoutId(): Int {
        return R.layout.dialog_unlock_ticket_use
    }

    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility = FULL_SCREEN_IMMERSIVE
            decorView.setOnSystemUiVisibilityChangeListener(UseWindowUiListener(this))
            // Bottom gravity with match-parent width and wrap-content height places a full-width
            // sheet at the screen's bottom.
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(0))
            attributes.dimAmount = 0.6f
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Both buttons report the same event id and differ only in the action value.
            R.id.tvAction -> {
                UnlockTicketDelegate.onStoreEntered()
                trackEvent("unlock_ticket_use_pop_click", "button")
                dismissAllowingStateLoss()
            }
            R.id.ivClose -> {
                trackEvent("unlock_ticket_use_pop_click", "close")
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the dialog be cancelled, e.g. by back press; a cancel like that reports no click
        // event.
        isCancelable = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Spanish gets fixed dp sizes for the title, subtitle and reward line, overriding the
        // layout's sizes.
        if (LanguageManager.isSpanish()) {
            requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvTitle).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f)
            requireView().findViewById<ManropeMediumTextView>(R.id.tvSubTitle).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            requireView().findViewById<ManropeRegularTextView>(R.id.tvReward1).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            requireView().findViewById<ManropeRegularTextView>(R.id.tvReward2).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        }
        // ticketRewardInfo.first is compared with triple.first to pick the subtitle and the
        // tracking type; ticketRewardInfo.second supplies the days value.
        val ticketRewardInfo = UnlockTicketDelegate.getLatestTicketInfo()
        val triple = UnlockTicketDelegate.getTicketCounts()
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvTitle).text = ResUtils.formatString(R.string.joy_unlock_ticket_026, triple.first)
        // Equal counts use the subtitle formatted with only ticketRewardInfo.second; otherwise
        // both of its values are formatted in.
        requireView().findViewById<ManropeMediumTextView>(R.id.tvSubTitle).text = if (triple.first == ticketRewardInfo.first) {
            ResUtils.formatString(R.string.joy_unlock_ticket_031, ticketRewardInfo.second)
        } else {
            ResUtils.formatString(R.string.joy_unlock_ticket_032, ticketRewardInfo.first, ticketRewardInfo.second)
        }
        // Progress is second minus first and max is second floored at 1; e.g. second 5 and first 2
        // give 3/5, while second 0 and first 0 give 0/1 instead of a zero max.
        val progress = triple.second - triple.first
        val max = triple.second.coerceAtLeast(1)
        // max is set before progress because ProgressBar clamps progress to its current max.
        requireView().findViewById<ProgressBar>(R.id.progressBar).also {
            it.max = max
        }.progress = progress
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.progressText).text = "${progress}/${max}"
        val appName = ResUtils.getString2(R.string.joy_unlock_ticket_027)
        val reward1 = requireView().findViewById<ManropeRegularTextView>(R.id.tvReward1)
        // Bolds the first appName.length characters, which lines up with appName only when the
        // formatted string begins with it.
        val tipsStr = SpannableStringBuilder().apply {
            append(ResUtils.formatString(R.string.joy_unlock_ticket_028, appName))
            // The Typeface-based TypefaceSpan needs API 28; older versions show the line unbolded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setSpan(
                    TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                    0,
                    appName.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        reward1.text = SpannedString(tipsStr)
        // triple.third is used only here, as the "+N" reward.
        requireView().findViewById<ManropeBoldTextView>(R.id.tvReward).text = "+${triple.third}"
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener(this)
        extraParams["source"] = source
        extraParams["num"] = triple.first
        // 1 when the counts match and 2 otherwise, the same test that picks the subtitle.
        extraParams["type"] = if (triple.first == ticketRewardInfo.first) 1 else 2
        extraParams["num2"] = ticketRewardInfo.first
        extraParams["days"] = ticketRewardInfo.second
        // A null action adds no "action" key, so the show event carries only the shared fields.
        trackEvent("unlock_ticket_use_pop_show", null)
    }

    private fun trackEvent(eventId: String, action: String?) {
        // Copying keeps the action key out of extraParams, so each event starts from the same
        // base.
        val keys = extraParams.toMutableMap()
        action?.let {
            keys["action"] = it
        }
        EventReporter.reportPath(eventId, keys)
    }
}
