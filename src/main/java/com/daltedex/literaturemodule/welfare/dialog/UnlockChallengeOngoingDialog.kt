/*
 * Shows a bottom-sheet dialog for an ongoing unlock challenge. It reads the current challenge from
 * UnlockChallengeDelegate, styles itself by whether the challenge was purchased, and fills the
 * badge, the reward and an animated progress bar. It also runs a countdown that closes the dialog
 * when it ends. onPause cancels the countdown job, and onResume restarts it only if it was
 * running, re-reading the remaining time on each start. analyticsParams is filled once in
 * onViewCreated and copied into the show event and into each click event.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.LinearInterpolator

import androidx.fragment.app.FragmentManager

import app.util.dimen.DimenUtils

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate

import kotlinx.android.synthetic.main.dialog_unlock_challenge_ongoing.*
import kotlinx.coroutines.Job

class UnlockChallengeOngoingDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {
        /**
         * Sets the fields on the new instance before it is shown, so onViewCreated can use them
         * when it builds analytics.
         */
        fun show(fm: FragmentManager, source: String, bookId: Int, chapterId: Int) {
            UnlockChallengeOngoingDialog().apply {
                this.source = source
                this.bookId = bookId
                this.chapterId = chapterId
            }.show(fm, "UnlockChallenge")
        }
    }

    /**
     * Handle to the running countdown, or null when none runs; onPause uses it to decide whether
     * the timer counts as paused.
     */
    private var timerJob: Job? = null
    private var bookId: Int = 0
    private var chapterId: Int = 0
    private var source: String = "reward"
    private val analyticsParams = mutableMapOf<String, Any>()
    /**
     * Set only when onPause cancelled a live countdown, so onResume restarts the timer only in
     * that case and then clears the flag.
     */
    private var timerPaused = false

    override fun getLayoutId(): Int = R.layout.dialog_unlock_challenge_ongoing

    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            // Immersive sticky mode with the navigation bar hidden; re-applied whenever it changes
            decorView.systemUiVisibility = 4610
            decorView.setOnSystemUiVisibilityChangeListener {
                decorView.systemUiVisibility = 4610
            }
            // Docks the dialog at the bottom at full width on a transparent window background, so
            // only the layout's own shapes show over the dim.
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.8f
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onClick(v: View?) {
        // A tap that DoubleClickChecker flags against the 600 threshold is dropped before any
        // tracking or dismissal.
        if(DoubleClickChecker.isDoubleClick(600,v)) {
            return
        }
        val id = v?.id
        when (id) {
            R.id.ivClose -> {
                trackAction("close")
                dismissAllowingStateLoss()
            }
            R.id.tvAction -> {
                trackAction("button")
                // Only the reward source opens home tab 1; from any other source the button just
                // closes the dialog.
                if (source == "reward") {
                    ActivityLauncher.openHomeTabSlide(1)
                }
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before content is set, so this runs before the base
        // class builds the view.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        if (timerJob != null) {
            timerJob?.cancel()
            timerJob = null
            timerPaused = true
        }
    }

    override fun onResume() {
        super.onResume()
        if (timerPaused) {
            startTimer()
        }
        timerPaused = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = true
        // Without a valid challenge the dialog closes at once, before any view is filled, the
        // timer starts or the show event is sent.
        val entity = UnlockChallengeDelegate.getValidEntity() ?: run {
            dismissAllowingStateLoss()
            return
        }

        val isSuper = entity.isPurchased == 1
        applyPurchasedStyle(isSuper)

        tvBadge.text = ResUtils.formatString(R.string.joy_welfare_220, entity.unlockedTarget)

        // The same chosen value is reported below as coin.
        val reward = if (isSuper) entity.purchasedReward else entity.baseReward
        tvReward.text = "+$reward"

        updateProgress(entity.unlockedCount, entity.unlockedTarget)

        startTimer()

        ivClose.setOnClickListener(this)
        tvAction.setOnClickListener(this)

        analyticsParams["coin"] = reward
        analyticsParams["target"] = entity.unlockedTarget
        analyticsParams["chapters"] = entity.unlockedCount
        // Purchased challenges report 3, all others 1.
        analyticsParams["is_double"] = if (isSuper) 3 else 1
        // Any source other than "reward" is reported as "reader" together with the book and
        // chapter ids.
        if (source == "reward") {
            analyticsParams["source"] = "reward"
        } else {
            analyticsParams["source"] = "reader"
            analyticsParams["bookid"] = bookId
            analyticsParams["chapterid"] = chapterId
        }

        // Sends a copy, which leaves analyticsParams as the shared base for click events.
        EventReporter.reportPath("unlock_challenge_during_pop_show", analyticsParams.toMutableMap())
    }

    /**
     * Both branches set the same views, so the result never depends on the layout's defaults or on
     * an earlier call.
     */
    private fun applyPurchasedStyle(isSuper: Boolean) {
        if (isSuper) {
            ivSuper.visibility = View.VISIBLE
            tvBadge.setPadding(DimenUtils.dpToPx(60), 0, DimenUtils.dpToPx(12), 0)
            tvBadge.setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_super_badge)
            clSkuContainer.setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_super)
            tvTitle.setTextColor(Color.parseColor("#500012"))
            tvProgressChaps.setTextColor(Color.parseColor("#FE8D33"))
            tvMaxChaps.setTextColor(Color.parseColor("#CC500012"))
            progressBar.progressDrawable = ResUtils.getDrawable(R.drawable.shape_unlock_challenge_dlg_super_progress)
            tvAction.setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_super_action)
        } else {
            ivSuper.visibility = View.GONE
            tvBadge.setPadding(DimenUtils.dpToPx(12), 0, DimenUtils.dpToPx(12), 0)
            tvBadge.setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_normal_badge)
            clSkuContainer.setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_normal)
            tvTitle.setTextColor(Color.parseColor("#00174B"))
            tvProgressChaps.setTextColor(Color.parseColor("#264A9A"))
            tvMaxChaps.setTextColor(Color.parseColor("#CC264A9A"))
            progressBar.progressDrawable = ResUtils.getDrawable(R.drawable.shape_unlock_challenge_dlg_normal_progress)
            tvAction.setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_normal_action)
        }

        val timerBg = if (isSuper) R.drawable.shape_unlock_challenge_dlg_super_timer else R.drawable.shape_unlock_challenge_dlg_normal_timer
        tvHour.setBackgroundResource(timerBg)
        tvMinute.setBackgroundResource(timerBg)
        tvSecond.setBackgroundResource(timerBg)

        val timerTextColor = if (isSuper) Color.parseColor("#FF1900") else Color.parseColor("#264A9A")
        tvHour.setTextColor(timerTextColor)
        tvMinute.setTextColor(timerTextColor)
        tvSecond.setTextColor(timerTextColor)
        tvSplit1.setTextColor(timerTextColor)
        tvSplit2.setTextColor(timerTextColor)
    }

    private fun updateProgress(unlockedCount: Int, unlockedTarget: Int) {
        tvProgressChaps.text = "$unlockedCount"
        tvMaxChaps.text = ResUtils.formatString(R.string.joy_welfare_232, unlockedTarget)
        // Both values are scaled by 10 so the integer animation moves in finer steps. For example,
        // 3 of 10 chapters gives a max of 100 and animates progress from 0 to 30.
        progressBar.max = unlockedTarget * 10
        val anim = ObjectAnimator.ofInt(progressBar, "progress", 0, unlockedCount * 10)
        anim.startDelay = 500
        anim.duration = 500
        anim.interpolator = LinearInterpolator()
        anim.start()
    }

    private fun startTimer() {
        // Cancels any earlier job first, so a repeat call from onResume never leaves two
        // countdowns updating the same views.
        timerJob?.cancel()
        timerJob = null
        val entity = UnlockChallengeDelegate.getValidEntity() ?: return
        // When the delegate reports that no timing is needed, timerJob stays null, so onPause will
        // not flag the timer for restart.
        if (!UnlockChallengeDelegate.isNeedTiming(entity)) return
        val endTime = UnlockChallengeDelegate.getRemainingSeconds(entity)
        // The first callback writes the hour, minute and second strings on each tick; the second
        // runs at the end, clearing the job and closing the dialog.
        timerJob = UnlockChallengeDelegate.startActTimerHms(this@UnlockChallengeOngoingDialog, endTime,
            { hour, minute, second ->
                tvHour.text = hour
                tvMinute.text = minute
                tvSecond.text = second
            },
            {
                timerJob?.cancel()
                timerJob = null
                dismissAllowingStateLoss()
            })
    }

    private fun trackAction(action: String) {
        // Copies the shared params so the action key never enters the base map or later events.
        val params = analyticsParams.toMutableMap()
        params["action"] = action
        EventReporter.reportPath("unlock_challenge_during_pop_click", params)
    }
}
