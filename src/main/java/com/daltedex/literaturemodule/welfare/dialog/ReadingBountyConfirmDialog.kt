/*
 * Asks the user to confirm one reading-bounty mode and reports the choice back through a callback.
 * The caller supplies a mode index and callback through show. onViewCreated looks up that mode in
 * the active entity from ReadingBountyDelegate, fills the coupon, coin and chapter texts, wires
 * the close and confirm buttons, and finally sends the show event. trackShow builds
 * analyticsParams, which trackClick later copies and extends, so click events carry the same usage
 * data and bounty size as the show event.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate

class ReadingBountyConfirmDialog : BaseDialogFragment() {
    /**
     * Position in the active entity's modeList. An index out of range closes the dialog when the
     * view is created.
     */
    private var modeIndex: Int = 0
    /**
     * Receives the mode value of the chosen entry on confirm. When null, confirm only tracks the
     * click and dismisses.
     */
    private var onAction: ((type: Int) -> Unit)? = null
    /**
     * Empty until trackShow fills it. Any click event sent before that would carry only its action
     * key.
     */
    private var analyticsParams: MutableMap<String, Any> = mutableMapOf()

    private fun trackClick(action: String) {
        // Works on a copy, so the action key is never stored in analyticsParams and each click
        // reports only its own action.
        val params = analyticsParams.toMutableMap().also { it["action"] = action }
        EventReporter.reportPath("bounty_confirm_pop_click", params)
    }

    private fun trackShow(modeIndex: Int) {
        // Starts from the delegate's usage map for the active entity, or from an empty map when
        // none is active.
        val base = ReadingBountyDelegate.getActiveEntity()?.let { ReadingBountyDelegate.buildUsageMap(it) } ?: mutableMapOf()
        analyticsParams = base.also {
            // The mode value picks the bounty size: 2 is middle, 3 is big, and any other value,
            // such as 1, is small.
            it["bounty"] = when (modeIndex) {
                2 -> "middle"
                3 -> "big"
                else -> "small"
            }
        }
        // Sends a copy, so the reporter gets a map separate from analyticsParams, which trackClick
        // keeps reading.
        EventReporter.reportPath("bounty_confirm_pop_show", analyticsParams.toMutableMap())
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_reading_bounty_confirm
    }

    override fun setupWindow() {
        val window = dialog?.window ?: return
        applyWindowStyle(window)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.attributes.dimAmount = 0.75f
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val entity = ReadingBountyDelegate.getActiveEntity()
        // A null entity, a null list or an out-of-range index all lead to dismissal before any
        // view is filled.
        val mode = entity?.modeList?.getOrNull(modeIndex) ?: run {
            dismissAllowingStateLoss()
            return
        }
        // A coupon reward of 0 or less hides both the coupon panel and its light instead of
        // showing 0%.
        if (mode.couponReward > 0) {
            requireView().findViewById<ManropeBoldTextView>(R.id.couponReward).text = "${mode.couponReward}%"
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.couponLight).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.couponContainer).visibility = View.GONE
        }
        requireView().findViewById<ManropeBoldTextView>(R.id.coinReward).text = "${mode.coinReward}"
        val chapter = "${mode.chapterNum}"
        val content = ResUtils.formatString(R.string.joy_bounty_024, mode.chapterNum)
        requireView().findViewById<ManropeRegularTextView>(R.id.tvSubTitle).text = SpannedString(SpannableStringBuilder().apply {
            append(content)
            // The chapter count is searched as text in the formatted string, and only its first
            // match is styled. For example, chapterNum 5 styles the first "5". When it is absent,
            // start is -1 and plain text is shown.
            val start = content.indexOf(chapter)
            if (start >= 0) {
                setSpan(ForegroundColorSpan(Color.parseColor("#FFE829")), start, start + chapter.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                // TypefaceSpan(Typeface) is only available from API 28
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")), start, start + chapter.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        })

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            trackClick("close")
            dismissAllowingStateLoss()
        }
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener {
            trackClick("confirm")
            // The callback runs before dismissal and receives mode.mode, not modeIndex.
            onAction?.invoke(mode.mode)
            dismissAllowingStateLoss()
        }

        // Called last, so the show event is sent only when a mode was found.
        trackShow(mode.mode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores the index and callback on the new instance before showing it under the tag
         * BountyConfirm.
         */
        fun show(fm: FragmentManager, index: Int, onAction: ((type: Int) -> Unit)) {
            ReadingBountyConfirmDialog().apply {
                this.modeIndex = index
                this.onAction = onAction
            }.show(fm, "BountyConfirm")
        }
    }
}
