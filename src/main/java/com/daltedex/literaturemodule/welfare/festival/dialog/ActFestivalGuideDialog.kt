/*
 * Shows the festival guide popup: when its view is created, it records the popup as shown in
 * AppStateCache and fills two tip texts from HTML string resources, the first with the maximum
 * percent from ActFestivalDelegate. It also wires the close and action buttons and reports the
 * popup's display. Each button reports its click to ActFestivalDelegate under the "pop" entrance
 * and then dismisses the dialog. The action button also opens the festival screen.
 */
package com.daltedex.literaturemodule.welfare.festival.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ObjectivityExtraBoldSlantedTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate

class ActFestivalGuideDialog : BaseDialogFragment() {

    private var source: String? = null

    override fun getLayoutId(): Int = R.layout.dialog_act_thanksgiving_guide

    /**
     * The transparent background lets the layout draw its own shape, and the 0.75 dim darkens the
     * screen behind the popup.
     */
    override fun setupWindow() {
        dialog?.window?.run {
            applyWindowStyle(this)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.75f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.run {
            // requestFeature must run before the window gets its content, so it comes ahead of
            // super.onCreateView.
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The shown flag is written as soon as the view exists, so it is stored even if the user
        // closes the popup at once.
        AppStateCache.setActFestivalGuidePopShowChristmas2024(true)
        // If no thanksgiving data is available, the first tip is formatted with 0.
        val maxPercent = ActFestivalDelegate.getThanksGiving()?.maxPercent ?: 0
        requireView().findViewById<ObjectivityExtraBoldSlantedTextView>(R.id.tv_tips1).run {
            text = Html.fromHtml(
                ResUtils.formatString(
                    R.string.joy_act_thanksgiving_006,
                    maxPercent
                )
            )
        }
        requireView().findViewById<ObjectivityExtraBoldSlantedTextView>(R.id.tv_tips2).run {
            text = Html.fromHtml(
                ResUtils.getString2(R.string.joy_act_thanksgiving_007)
            )
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            ActFestivalDelegate.reportEntranceClick("pop", "close")
            // dismissAllowingStateLoss avoids an exception when the host has already saved its
            // state.
            dismissAllowingStateLoss()
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_btn).setOnClickListener {
            // Returns early when DoubleClickChecker flags this tap within 1000 ms, so a fast
            // second tap does not launch the screen twice.
            if (DoubleClickChecker.isDoubleClick(1000L, it)) return@setOnClickListener
            // Without an attached context the screen is not launched, but the click is still
            // reported and the dialog dismissed.
            context?.let { ctx ->
                ActivityLauncher.startActFestival(ctx,"pop")
            }
            ActFestivalDelegate.reportEntranceClick("pop", "click")
            dismissAllowingStateLoss()
        }
        // The show event is reported after the listeners are set, once per view creation.
        ActFestivalDelegate.reportEntranceShow("pop")
    }

    companion object {

        /**
         * Returns the base type, so callers show it like any other BaseDialogFragment.
         */
        fun newInstance(source: String): BaseDialogFragment =
            ActFestivalGuideDialog().also {
                it.source = source
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
