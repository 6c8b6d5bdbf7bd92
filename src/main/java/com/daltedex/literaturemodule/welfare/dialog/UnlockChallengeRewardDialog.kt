/*
 * Shows a bottom-anchored, immersive dialog announcing an unlock-challenge reward, styled as
 * either a super or a normal reward. Launcher.show copies source, book, chapter, reward amount,
 * the super flag and the badge count into the instance and shows it. onViewCreated applies the
 * matching style, fills the badge and reward texts, clears the reading-challenge level-up flag in
 * AppStateCache and reports a show event. trackAction copies the eventParams map built there for
 * the close and action click events, and both clicks then dismiss the dialog.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.FugazOneRegularTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeExtraBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker

import app.util.dimen.DimenUtils

class UnlockChallengeRewardDialog : BaseDialogFragment(), View.OnClickListener {

    companion object Launcher {
        /** Callers reach the companion as `launcher` too. */
        val launcher: Launcher get() = this

        /**
         * Fields are set directly on the new instance before show, ready for onViewCreated; the
         * tag is the same "UnlockChallenge" that UnlockChallengePurchasedDialog uses.
         */
        fun show(fm: FragmentManager, source: String, bookId: Int, chapterId: Int, rewardAmount: Int, isSuper: Boolean, badgeCount: Int) {
            val dialog = UnlockChallengeRewardDialog()
            dialog.source = source
            dialog.bookId = bookId
            dialog.chapterId = chapterId
            dialog.rewardAmount = rewardAmount
            dialog.isSuper = isSuper
            dialog.badgeCount = badgeCount
            dialog.show(fm, "UnlockChallenge")
        }
    }

    private var bookId: Int = 0
    private var chapterId: Int = 0
    private var rewardAmount: Int = 0
    /**
     * Selects between the two visual sets in applyStyle and sets the is_double value reported in
     * events.
     */
    private var isSuper = false
    private var badgeCount = 0
    /**
     * Reported as given; only the exact value "reward" leaves out bookid and chapterid.
     */
    private var source = "reward"
    private var eventParams: MutableMap<String, Any> = mutableMapOf()
    override fun getLayoutId() = R.layout.dialog_unlock_challenge_reward

    override fun setupWindow() {
        // Returns without styling when the dialog has no window yet.
        val window: Window = dialog?.window ?: return
        window.decorView.setPadding(0, 0, 0, 0)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // ImmersiveListener reapplies the hide-navigation flags on every system visibility change,
        // so the bar goes hidden again after a swipe reveals it.
        window.decorView.setOnSystemUiVisibilityChangeListener(ImmersiveListener(window))
        window.setGravity(Gravity.BOTTOM)
        // A transparent background leaves only the layout's own drawables visible, with full
        // width, wrapped height and a 0.8 dim behind the dialog.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.attributes.dimAmount = 0.8f
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setWindowAnimations(R.style.anim_slide_bottom_in_out)
    }

    override fun onClick(v: View?) {
        // A click that DoubleClickChecker flags for this view is dropped, so neither the event nor
        // the dismiss repeats.
        if (DoubleClickChecker.isDoubleClick(600, v)) {
            return
        }
        when (v?.id) {
            R.id.ivClose -> {
                trackAction("close")
                dismissAllowingStateLoss()
            }
            R.id.tvAction -> {
                // Unlike the purchased dialog, the action button opens nothing here; both views
                // only report and dismiss.
                trackAction("button")
                dismissAllowingStateLoss()
            }
        }
    }

    private class ImmersiveListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The no-title feature is requested before super builds the view, since a window feature
        // must be requested before content is added.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Each view set in one branch is also set in the other, so the layout's defaults never decide
     * the look. Super shows ivSuper, gives the badge 60dp start padding and uses the super
     * drawables and first title colour; normal hides ivSuper, pads the badge 12dp on both sides
     * and uses the normal drawables.
     */
    private fun applyStyle(isSuper: Boolean) {
        if (isSuper) {
            requireView().findViewById<ImageView>(R.id.ivSuper).visibility = View.VISIBLE
            requireView().findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).setPadding(DimenUtils.dpToPx(60), 0, DimenUtils.dpToPx(12), 0)
            requireView().findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_super_badge)
            requireView().findViewById<ConstraintLayout>(R.id.clSkuContainer).setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_super)
            requireView().findViewById<ManropeExtraBoldTextView>(R.id.tvTitle).setTextColor(Color.parseColor("#500012"))
            requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_super_action)
        } else {
            requireView().findViewById<ImageView>(R.id.ivSuper).visibility = View.GONE
            requireView().findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).setPadding(DimenUtils.dpToPx(12), 0, DimenUtils.dpToPx(12), 0)
            requireView().findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_normal_badge)
            requireView().findViewById<ConstraintLayout>(R.id.clSkuContainer).setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_normal)
            requireView().findViewById<ManropeExtraBoldTextView>(R.id.tvTitle).setTextColor(Color.parseColor("#00174B"))
            requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_normal_action)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        // Styling runs before the texts are set; the badge formats badgeCount into
        // R.string.joy_welfare_220, and a reward of 120 shows as "+120".
        applyStyle(isSuper)
        requireView().findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).text = ResUtils.formatString(R.string.joy_welfare_220, badgeCount)
        requireView().findViewById<FugazOneRegularTextView>(R.id.tvReward).text = "+$rewardAmount"
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener(this)
        // The level-up flag is cleared as soon as the view is built, before the user taps
        // anything.
        AppStateCache.setReadingChallengeLevelUp(false)

        eventParams["coin"] = rewardAmount
        eventParams["target"] = badgeCount
        // is_double is 3 for a super reward and 1 otherwise, while target repeats badgeCount.
        eventParams["is_double"] = if (isSuper) 3 else 1
        eventParams["source"] = source

        // Example: source "reader" with book 8 and chapter 2 adds bookid 8 and chapterid 2; source
        // "reward" sends neither.
        if (source != "reward") {
            eventParams["bookid"] = bookId
            eventParams["chapterid"] = chapterId
        }

        // A copy is passed, so the reporter does not receive the map that trackAction later copies
        // from.
        EventReporter.reportPath("unlock_challenge_success_pop_show", eventParams.toMutableMap())
    }

    private fun trackAction(action: String) {
        // Copying keeps "action" out of eventParams, so each click event carries only its own
        // action.
        val map = eventParams.toMutableMap()
        map["action"] = action
        EventReporter.reportPath("unlock_challenge_success_pop_click", map)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
