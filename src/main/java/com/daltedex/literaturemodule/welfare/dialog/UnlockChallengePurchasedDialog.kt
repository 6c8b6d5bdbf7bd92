/*
 * Shows a bottom-anchored, immersive dialog announcing a purchased unlock-challenge reward, with
 * an optional hours/minutes/seconds countdown driven through UnlockChallengeDelegate.
 * Launcher.show copies the caller's source, book, chapter and reward into the instance before
 * showing it. onViewCreated then looks up the delegate's valid entity, fills the texts, starts the
 * countdown and reports a show event. onPause and onResume stop and restart the countdown through
 * countdownJob and timerPending, and the countdown's finish callback dismisses the dialog. Close
 * and action clicks report a click event built from the same eventParams map, then dismiss.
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

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.FugazOneRegularTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate

import kotlinx.coroutines.Job

class UnlockChallengePurchasedDialog : BaseDialogFragment(), View.OnClickListener {

    companion object Launcher {
        /**
         * Fields are assigned directly on the new instance before show, so they are in place when
         * onViewCreated reads them; "UnlockChallenge" is the fragment tag.
         */
        fun show(fm: FragmentManager, source: String, bookId: Int, chapterId: Int, rewardAmount: Int) {
            val dialog = UnlockChallengePurchasedDialog()
            dialog.source = source
            dialog.bookId = bookId
            dialog.chapterId = chapterId
            dialog.rewardAmount = rewardAmount
            dialog.show(fm, "UnlockChallenge")
        }
    }

    private var bookId: Int = 0
    private var chapterId: Int = 0
    private var rewardAmount: Int = 0
    /**
     * Set only by onPause when a countdown was running, then consumed and cleared by onResume.
     */
    private var timerPending = false
    /**
     * Handle to the running countdown; it is null when none is running, and onPause uses that to
     * decide whether a restart is needed.
     */
    private var countdownJob: Job? = null
    /**
     * Only the exact value "reward" selects the reward path in onClick and onViewCreated; any
     * other value takes the reader path.
     */
    private var source = "reward"
    /**
     * Filled once in onViewCreated; trackAction copies it rather than changing it, so click events
     * carry the show event's keys plus action.
     */
    private var eventParams: MutableMap<String, Any> = mutableMapOf()
    override fun getLayoutId() = R.layout.dialog_unlock_challenge_purchased

    override fun setupWindow() {
        // Returns without styling when the dialog has no window yet.
        val window: Window = dialog?.window ?: return
        window.decorView.setPadding(0, 0, 0, 0)
        // Hides the navigation bar in sticky immersive mode; ImmersiveListener reapplies the same
        // flags on every system visibility change, so a swipe that reveals the bar does not leave
        // it shown.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.setOnSystemUiVisibilityChangeListener(ImmersiveListener(window))
        window.setGravity(Gravity.BOTTOM)
        // A transparent window background leaves only the inflated layout visible, anchored to the
        // bottom at full width with a 0.8 dim behind it.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.attributes.dimAmount = 0.8f
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setWindowAnimations(R.style.anim_slide_bottom_in_out)
    }

    override fun onClick(v: View?) {
        // A click that DoubleClickChecker flags for this view is dropped, so no second event or
        // dismiss is issued.
        if (DoubleClickChecker.isDoubleClick(600, v)) {
            return
        }
        when (v?.id) {
            R.id.ivClose -> {
                trackAction("close")
                dismissAllowingStateLoss()
            }
            R.id.tvAction -> {
                trackAction("button")
                // Only the reward source opens home tab 1 before dismissing; every other source
                // just dismisses.
                if (source == "reward") {
                    ActivityLauncher.openHomeTabSlide(1)
                }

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

    override fun onPause() {
        super.onPause()
        // Stop a running countdown and remember to restart it on resume
        if (countdownJob != null) {
            countdownJob?.cancel()
            countdownJob = null
            timerPending = true
        }
    }

    override fun onResume() {
        super.onResume()
        // timerPending is false on the first resume, so the countdown that onViewCreated started
        // is not started twice; a restart calls startCountdown, which asks the delegate for a
        // fresh remaining time instead of reusing the cancelled job.
        if (timerPending) {
            startCountdown()
        }
        timerPending = false
    }

    private fun startCountdown() {
        // Cancelling any previous job first keeps at most one countdown writing to the views.
        countdownJob?.cancel()
        countdownJob = null
        val entity = UnlockChallengeDelegate.instance.getValidEntity()
        // With no valid entity, or no timing needed, no job is created and countdownJob stays
        // null, so onPause will not mark a restart.
        if (entity == null || !UnlockChallengeDelegate.instance.isNeedTiming(entity)) {
            return
        }
        val seconds = UnlockChallengeDelegate.instance.getRemainingSeconds(entity)
        // The first callback writes the hour, minute and second strings into their three views;
        // the second clears countdownJob before dismissing, so a later onPause finds no job to
        // restart.
        countdownJob = UnlockChallengeDelegate.instance.startActTimerHms(this, seconds,
                { hour, minute, second ->
                    requireView().findViewById<DDinProBoldTextView>(R.id.tvHour).text = hour
                    requireView().findViewById<DDinProBoldTextView>(R.id.tvMinute).text = minute
                    requireView().findViewById<DDinProBoldTextView>(R.id.tvSecond).text = second
                },
                {
                    countdownJob?.cancel()
                    countdownJob = null
                    dismissAllowingStateLoss()
                })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        // Without a valid entity the dialog dismisses itself before binding any view or reporting
        // the show event.
        val entity = UnlockChallengeDelegate.instance.getValidEntity() ?: run {
            dismissAllowingStateLoss()
            return
        }
        // A reward of 50 shows as "+50"; the subtitle formats the entity's unlockedTarget and
        // purchasedReward into R.string.joy_welfare_230.
        requireView().findViewById<FugazOneRegularTextView>(R.id.tvReward).text = "+$rewardAmount"
        requireView().findViewById<ManropeRegularTextView>(R.id.tvSubTitle).text = ResUtils.formatString(R.string.joy_welfare_230, entity.unlockedTarget, entity.purchasedReward)
        startCountdown()
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener(this)

        eventParams["coin2"] = entity.purchasedReward
        eventParams["target"] = entity.unlockedTarget
        // Any source other than "reward" is reported as "reader" with bookid and chapterid; for
        // example, source "chapter_end" with book 12 and chapter 3 reports source "reader", bookid
        // 12 and chapterid 3.
        if (source == "reward") {
            eventParams["source"] = "reward"
        } else {
            eventParams["source"] = "reader"
            eventParams["bookid"] = bookId
            eventParams["chapterid"] = chapterId
        }
        // A copy is passed, so the reporter does not receive the map that trackAction later copies
        // from.
        EventReporter.reportPath("unlock_challenge_recharge_success_pop_show", eventParams.toMutableMap())
    }

    private fun trackAction(action: String) {
        // Copying keeps "action" out of eventParams, so a later click does not inherit an earlier
        // action.
        val map = eventParams.toMutableMap()
        map["action"] = action
        EventReporter.reportPath("unlock_challenge_recharge_success_pop_click", map)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
