/*
 * Shows a dimmed pop-up for the current reading activity and sends the user to the reading screen
 * when they tap it. onViewCreated pulls the activity entity from ReadingActDelegate and closes at
 * once if there is none. Otherwise it picks one of two reward presentations depending on whether
 * the delegate reports expansion, formats the date range, wires the close and container taps, and
 * reports a show event. newInstance marks the pop-up as shown in AppStateCache as soon as the
 * instance is built, before any show call.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate

class ReadingActDialog : BaseDialogFragment() {

    /**
     * Origin passed on to the reading screen. It stays POPUP unless newInstance replaces it.
     */
    private var source = "POPUP"

    override fun getLayoutId(): Int {
        return R.layout.dialog_reading_act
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
        // A missing entity dismisses the dialog and returns before any view is touched, so no show
        // event is reported in that case.
        val entity = ReadingActDelegate.getReadingAct() ?: run {
            dismissAllowingStateLoss()
            return
        }

        // Both reward views start hidden and each branch below reveals only its own, so the other
        // stays hidden whatever the layout's defaults are.
        requireView().findViewById<DDinProBoldTextView>(R.id.tvReward).visibility = View.GONE
        requireView().findViewById<DDinProBoldTextView>(R.id.tvExpansionReward).visibility = View.GONE
        if(ReadingActDelegate.isExpansion()) {
            requireView().findViewById<ConstraintLayout>(R.id.clContainer).setBackgroundResource(R.drawable.expansion_reading_act_dlg)
            val reward = entity.totalCoins.toString()
            // The reward number is located in the formatted text so that only its digits are
            // enlarged. For example, if totalCoins is 120 and is found at index 4, indices 4 to 7
            // get a 28dp size.
            val format = String.format(ResUtils.getString2(R.string.joy_expansion_015), entity.totalCoins)
            val start = format.indexOf(reward)
            requireView().findViewById<DDinProBoldTextView>(R.id.tvExpansionReward).text = SpannedString(SpannableStringBuilder().apply {
                append(format)
                // If the number does not appear, indexOf returns -1 and the text is shown without
                // the size span. If it appears more than once, only the first match is enlarged.
                if (start >= 0) setSpan(AbsoluteSizeSpan(28, true), start, start + reward.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            })
            requireView().findViewById<DDinProBoldTextView>(R.id.tvExpansionReward).visibility = View.VISIBLE
        }else {
            requireView().findViewById<ConstraintLayout>(R.id.clContainer).setBackgroundResource(R.drawable.reading_act_dlg)

            requireView().findViewById<DDinProBoldTextView>(R.id.tvReward).text = entity.totalCoins.toString()
            requireView().findViewById<DDinProBoldTextView>(R.id.tvReward).visibility = View.VISIBLE
        }

        // Start and end are compared after formatting, so two timestamps on the same short date
        // count as one day and show a fixed string instead of a range.
        val sd = DateTimeUtils.formatShortDate(entity.startTimestamp)
        val ed = DateTimeUtils.formatShortDate(entity.endTimestamp)
        with(requireView().findViewById<ManropeBoldTextView>(R.id.tvDate)) {
            text = if (sd == ed) {
                ResUtils.getString2(R.string.joy_welfare_057)
            } else {
                "- $sd-$ed -"
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            ReadingActDelegate.reportEntranceClick("pop", "close")
            dismissAllowingStateLoss()
        }
        // Tapping anywhere on the container reports a click and opens the reading screen with
        // source.
        requireView().findViewById<ConstraintLayout>(R.id.clContainer).setOnClickListener {
            ReadingActDelegate.reportEntranceClick("pop", "click")
            ActivityLauncher.startReadingActivity(requireContext(), source)
            dismissAllowingStateLoss()
        }
        // Reached only after a successful setup, because the missing-entity path returned earlier.
        ReadingActDelegate.reportEntranceShow("pop")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Sets the popup-shown flag as soon as the instance is created, even if the caller never
         * shows it.
         */
        fun newInstance(source: String): BaseDialogFragment {
            return ReadingActDialog().apply {
                this.source = source
                AppStateCache.setReadingActPopupShow(true)
            }
        }
    }
}
