/*
 * Shows a reward dialog after a reading challenge, with the challenge count in a highlighted title
 * and the coin reward as "+coins". The companion show stores mode, coins and count in the
 * arguments, and every later read goes back to that Bundle. setupWindow makes a centred,
 * full-width, dimmed window with a transparent background and a hidden navigation bar, and
 * SystemUiListener sets those flags again whenever the system changes them. onViewCreated fills
 * the texts, wires both buttons to onClick and reports the show event. A click on either button
 * reports a click event with its action and then closes the dialog.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.FugazOneRegularTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment

class ReadingChallengeRewardDialog : BaseDialogFragment(), View.OnClickListener {

    // Read from the arguments, so a dialog that the fragment manager rebuilds keeps them.
    private val mode: Int get() = requireArguments().getInt("mode")
    /**
     * Each access reads the Bundle again. A missing key reads as 0, and requireArguments throws if
     * no arguments were set.
     */
    private val coins: Int get() = requireArguments().getInt("coins")
    private val count: Int get() = requireArguments().getInt("count")

    @Suppress("unused")
    companion object {

        /**
         * The values go into the arguments before show, so they are in place when onViewCreated
         * fills the texts and reports the show event.
         */
        fun show(fm: FragmentManager, mode: Int, coins: Int, count: Int, action: BaseDialogFragment.DismissCallback) {
            ReadingChallengeRewardDialog().apply {
                arguments = Bundle().apply {
                    putInt("mode", mode)
                    putInt("coins", coins)
                    putInt("count", count)
                }
                setDismissCallback(action)
            }.show(fm, "ReadingChallengeReward")
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_reading_challenge_reward

    override fun setupWindow() {
        dialog?.window?.run {
            // Zero decor padding lets the layout reach the screen edges; sticky immersive mode
            // hides the navigation bar again after a swipe shows it.
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            // The system can clear these flags, for example when the bars are revealed, so the
            // listener puts them back.
            decorView.setOnSystemUiVisibilityChangeListener(SystemUiListener(this))
            setGravity(Gravity.CENTER)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Darkens the content behind the dialog to 80 percent.
            attributes.dimAmount = 0.8f
            // Full screen width, with the height following the content.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_dialog_scale_in)
        }
    }

    override fun onClick(view: View?) {
        // A null view or any other id sends no event but still dismisses.
        when (view?.id) {
            R.id.ivClose -> {
                trackEvent("close")
            }
            R.id.tvAction -> {
                trackEvent("button")
            }
        }

        // Allowing state loss keeps dismissal from throwing if the host state was already saved.
        dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A window feature has to be requested before content is set, so this runs before super
        // inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ManropeRegularTextView>(R.id.tvTitle).apply {
            val spannable = SpannableStringBuilder()
            val t = count.toString()
            val text = ResUtils.formatString(R.string.joy_welfare_175, t)
            spannable.append(text)
            // Highlight the count inside the formatted title
            val start = text.indexOf(t)
            // indexOf gives -1 when the formatted text does not contain the number, and the title
            // then stays uncoloured.
            if (start >= 0) {
                spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FF6800")),
                    start,
                    start + t.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            // The builder is turned into an immutable spanned text before it is set.
            this.text = SpannedString.valueOf(spannable)
        }
        // For example, coins 50 shows "+50".
        requireView().findViewById<FugazOneRegularTextView>(R.id.tvReward).text = "+$coins"
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener(this)

        // Runs after setup, so the show event is sent once for each view creation.
        trackEvent()
    }

    // A null action reports the show event, otherwise the click event
    private fun trackEvent(action: String? = null) {
        val params = mutableMapOf<String, Any>().apply {
            this["mode"] = mode
            this["coins"] = coins
        }

        val path = if (action == null) {
            "24hours_challenge_success_pop_show"
        } else {
            // Only click events carry the action key, such as "close" or "button".
            params["action"] = action
            "24hours_challenge_success_pop_click"
        }

        EventReporter.reportPath(path, params)
    }

    /**
     * Holds the dialog's window so the listener can reset its flags.
     */
    private class SystemUiListener(val window: Window) : View.OnSystemUiVisibilityChangeListener {

        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
