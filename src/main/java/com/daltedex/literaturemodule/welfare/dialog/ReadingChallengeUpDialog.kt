/*
 * Shows a bottom-sheet dialog for a reading challenge upgrade in three stages: an offer (0), an
 * in-progress view (1) and a completion view (2). The caller sets the stage, coins, winner count,
 * challenge entity and dismiss callback through the companion show function before the fragment is
 * shown. onViewCreated then calls applyStageLayout to resize and show or hide the shared views,
 * and showStage to fill in text, start the countdown and report an analytics event. Accepting the
 * offer syncs with ReadingChallengeDelegate, slides the card out and back in, and switches to
 * stage 1. Every exit goes through dismissWithResult, which tells the caller whether to refresh.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.Paint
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
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.FugazOneRegularTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeEntity
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate

import app.util.dimen.DimenUtils

import kotlinx.coroutines.Job

/**
 * 升级挑战弹窗
 */
class ReadingChallengeUpDialog : BaseDialogFragment(), View.OnClickListener {
    /**
     * Chooses both the layout variant in applyStageLayout and the action button's meaning in
     * onClick; any value outside 0..2 matches no branch in either place.
     */
    private var stage = 1 /* 0-升级弹窗，1-升级中弹窗，2-升级完成弹窗 */
    private var rewardCoins = 0
    private var winnerCount = 0
    private var challenge: WelfareReadingChallengeEntity? = null
    /**
     * True while the upgrade request is in flight, so onClick ignores every button until
     * ReadingChallengeDelegate calls back.
     */
    private var upgrading = false
    private var dismissCallback: ((Boolean) -> Unit)? = null
    private var timerJob: Job? = null
    /**
     * Set only when onPause cancels a running countdown, so onResume restarts the timer only if
     * one was running before the pause.
     */
    private var timerPaused = false
    /**
     * Shared by all three stage reports and by logClick, so click events carry the fields of the
     * last stage shown plus an action entry.
     */
    private var extraParams = mutableMapOf<String, Any>()

    override fun getLayoutId(): Int = R.layout.dialog_reading_challenge_up

    /**
     * Docks the window at the bottom at full width, makes it transparent with a 0.8 dim behind it,
     * hides the navigation bar, and keeps it hidden through ImmersiveListener.
     */
    override fun setupWindow() {
        dialog?.window?.run {
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

            decorView.setOnSystemUiVisibilityChangeListener(ImmersiveListener(this))
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(0))
            attributes.run {
                dimAmount = 0.8f
            }
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Asks for a window with no title bar before super inflates the content, because a window
        // feature has to be requested before content is added.
        dialog?.window?.let {
            it.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // The container background is built in code, so the layout file's background does not
        // decide how this dialog looks.
        view.findViewById<ConstraintLayout>(R.id.clContainer).background = ReadingChallengeDelegate.createBackground(true)
        // Layout has to be applied before showStage, because showStage writes into views whose
        // visibility and size depend on the stage.
        applyStageLayout()
        // The 500 value is only the progress animation's start delay in stage 1; stages 0 and 2
        // ignore it.
        showStage(500)

        view.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        view.findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener(this)
        view.findViewById<ManropeRegularTextView>(R.id.tvGiveUp).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // Ignores taps while an upgrade is pending, and taps that DoubleClickChecker reports as
        // repeats within the 600 window.
        if (upgrading || DoubleClickChecker.isDoubleClick(600, view)) {
            return
        }
        when (view?.id) {
            R.id.ivClose -> {
                logClick("close")
                dismissWithResult(true)
            }
            R.id.tvAction -> {
                logClick("button")
                // The action button upgrades in stage 0, dismisses without refresh in stage 1, and
                // dismisses with refresh in stage 2.
                when (stage) {
                    0 -> upgradeChallenge()
                    1 -> dismissWithResult(false)
                    2 -> dismissWithResult(true)
                }
            }
            R.id.tvGiveUp -> {
                logClick("giveup")
                dismissWithResult(true)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling the countdown stops it from dismissing the dialog while it is not visible.
        timerJob?.let {
            it.cancel()
            timerJob = null
            timerPaused = true
        }
    }

    override fun onResume() {
        super.onResume()
        if (timerPaused) {
            // startTimer works out the remaining seconds from the challenge again, so the
            // countdown picks up the time that passed while paused.
            startTimer()
        }
        timerPaused = false
    }

    /**
     * Makes three independent checks, one for each stage. For example, stage 1 gets a body 112dp
     * high and 345dp wide, a 232dp content text, a visible progress bar and upgrade reward, and a
     * hidden close icon. Stage 2 gets 112dp by 327dp, a 96dp gift, a visible close icon and
     * doubling text, and no timer or content.
     */
    private fun applyStageLayout() {
        requireView().let {
            if (stage == 0) {
                // Reassigning the modified layoutParams, rather than only changing them, makes the
                // view lay itself out again with the new size.
                it.findViewById<ConstraintLayout>(R.id.clBody).layoutParams = it.findViewById<ConstraintLayout>(R.id.clBody).layoutParams.apply {
                    height = DimenUtils.dpToPx(96)
                }
                it.findViewById<ManropeRegularTextView>(R.id.tvWinUsers).visibility = View.VISIBLE
                it.findViewById<ManropeRegularTextView>(R.id.tvGiveUp).visibility = View.VISIBLE
            } else {
                it.findViewById<ConstraintLayout>(R.id.clBody).layoutParams = it.findViewById<ConstraintLayout>(R.id.clBody).layoutParams.apply {
                    height = DimenUtils.dpToPx(112)
                }
                it.findViewById<ManropeRegularTextView>(R.id.tvWinUsers).visibility = View.GONE
                it.findViewById<ManropeRegularTextView>(R.id.tvGiveUp).visibility = View.GONE
            }

            if (stage == 1) {
                it.findViewById<ConstraintLayout>(R.id.clBody).layoutParams = it.findViewById<ConstraintLayout>(R.id.clBody).layoutParams.apply {
                    width = DimenUtils.dpToPx(345)
                }
                it.findViewById<ManropeBoldTextView>(R.id.tvContent).layoutParams = it.findViewById<ManropeBoldTextView>(R.id.tvContent).layoutParams.apply {
                    width = DimenUtils.dpToPx(232)
                }
                it.findViewById<View>(R.id.vLight).visibility = View.GONE
                it.findViewById<FugazOneRegularTextView>(R.id.tvReward).visibility = View.GONE
                it.findViewById<FugazOneRegularTextView>(R.id.tvUpReward).visibility = View.VISIBLE
                it.findViewById<ProgressBar>(R.id.tvProgress).visibility = View.VISIBLE
            } else {
                it.findViewById<ConstraintLayout>(R.id.clBody).layoutParams = it.findViewById<ConstraintLayout>(R.id.clBody).layoutParams.apply {
                    width = DimenUtils.dpToPx(327)
                }
                it.findViewById<ManropeBoldTextView>(R.id.tvContent).layoutParams = it.findViewById<ManropeBoldTextView>(R.id.tvContent).layoutParams.apply {
                    width = DimenUtils.dpToPx(214)
                }
                it.findViewById<View>(R.id.vLight).visibility = View.VISIBLE
                it.findViewById<FugazOneRegularTextView>(R.id.tvReward).visibility = View.VISIBLE
                it.findViewById<FugazOneRegularTextView>(R.id.tvUpReward).visibility = View.GONE
                it.findViewById<ProgressBar>(R.id.tvProgress).visibility = View.GONE
            }

            if (stage == 2) {
                it.findViewById<AppCompatImageView>(R.id.ivGift).layoutParams = it.findViewById<AppCompatImageView>(R.id.ivGift).layoutParams.apply {
                    height = DimenUtils.dpToPx(96)
                }
                it.findViewById<AppCompatImageView>(R.id.ivClose).visibility = View.VISIBLE
                it.findViewById<ManropeRegularTextView>(R.id.tvTimer).visibility = View.GONE
                it.findViewById<ManropeBoldTextView>(R.id.tvDoubling).visibility = View.VISIBLE
                it.findViewById<ManropeBoldTextView>(R.id.tvContent).visibility = View.GONE
            } else {
                it.findViewById<AppCompatImageView>(R.id.ivGift).layoutParams = it.findViewById<AppCompatImageView>(R.id.ivGift).layoutParams.apply {
                    height = DimenUtils.dpToPx(80)
                }
                it.findViewById<AppCompatImageView>(R.id.ivClose).visibility = View.GONE
                it.findViewById<ManropeRegularTextView>(R.id.tvTimer).visibility = View.VISIBLE
                it.findViewById<ManropeBoldTextView>(R.id.tvDoubling).visibility = View.GONE
                it.findViewById<ManropeBoldTextView>(R.id.tvContent).visibility = View.VISIBLE
            }
        }
    }

    private fun showStage(delay: Long) {
        when (stage) {
            0 -> showUpgradePop()
            1 -> showProgressStage(delay)
            2 -> showUpgradeSuccessPop()
        }
    }

    /**
     * Fills the offer stage and colors the winner count inside its formatted string; a search that
     * finds nothing returns -1, and no span is added then.
     */
    private fun showUpgradePop() {
        requireView().let {
            it.findViewById<FugazOneRegularTextView>(R.id.tvTitle).setText(R.string.joy_welfare_176)
            it.findViewById<ManropeBoldTextView>(R.id.tvAction).setText(R.string.joy_welfare_214)
            val coins = rewardCoins
            val winners = winnerCount
            val remainChaps = challenge?.upgradeLevel?.remainChaps ?: 0
            val afterReward = challenge?.upgradeLevel?.afterReward ?: 0
            it.findViewById<FugazOneRegularTextView>(R.id.tvReward).text = "+$coins"
            it.findViewById<ManropeRegularTextView>(R.id.tvWinUsers).text = SpannedString(SpannableStringBuilder().apply {
                append(ResUtils.formatString(R.string.joy_welfare_213, winners)).run {
                    indexOf(winners.toString()).let { offset ->
                        if (offset >= 0) {
                            setSpan(ForegroundColorSpan(Color.parseColor("#FF6800")), offset, offset + winners.toString().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            })
            it.findViewById<ManropeBoldTextView>(R.id.tvContent).text = SpannedString(SpannableStringBuilder().apply {
                // The chapter count is found from the start of the text and the reward from the
                // end, so each is searched from its own side of the message.
                append(ResUtils.formatString(R.string.joy_welfare_217, remainChaps, afterReward)).run {
                    indexOf(remainChaps.toString()).let { offset ->
                        if (offset >= 0) {
                            setSpan(ForegroundColorSpan(Color.parseColor("#FF6800")), offset, offset + remainChaps.toString().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                    lastIndexOf(afterReward.toString()).let { offset ->
                        if (offset >= 0) {
                            setSpan(ForegroundColorSpan(Color.parseColor("#FF6800")), offset, offset + afterReward.toString().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            })
            it.findViewById<ManropeRegularTextView>(R.id.tvGiveUp).paintFlags = it.findViewById<ManropeRegularTextView>(R.id.tvGiveUp).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // Starts the countdown only for an active challenge, as startTimer decides.
            startTimer()
            extraParams["mode"] = challenge?.modeId ?: 0
            extraParams["coins"] = coins
            extraParams["target_chapter"] = challenge?.upgradeLevel?.afterChaps ?: 0
            // Remaining seconds come from the delegate at the moment the stage is shown, and fall
            // back to 0 when there is no challenge.
            extraParams["lefttime"] = challenge?.run { ReadingChallengeDelegate.getRemainingSeconds(this) } ?: 0L
            extraParams["leftchapter"] = remainChaps
            // A copy of extraParams is reported, so later changes to the shared map do not reach
            // the map already passed to EventReporter.
            EventReporter.reportPath("reading_challenge_upgrade_pop_show", extraParams.toMutableMap())
        }
    }

    /**
     * Fills the in-progress stage and animates the progress bar from 0 up to the chapters already
     * read, after the given delay.
     */
    private fun showProgressStage(delay: Long) {
        requireView().let {
            it.findViewById<FugazOneRegularTextView>(R.id.tvTitle).setText(R.string.joy_welfare_216)
            it.findViewById<ManropeBoldTextView>(R.id.tvAction).setText(R.string.joy_welfare_004)
            val remainChaps = challenge?.upgradeLevel?.remainChaps ?: 0
            val afterChaps = challenge?.upgradeLevel?.afterChaps ?: 0
            val afterReward = challenge?.upgradeLevel?.afterReward ?: 0
            // Max and target are both multiplied by 10, so the filled fraction is (afterChaps -
            // remainChaps) / afterChaps. For example, afterChaps 30 and remainChaps 12 give max
            // 300 and target 180, which is 60%.
            it.findViewById<ProgressBar>(R.id.tvProgress).max = afterChaps * 10
            // The read count is clamped at 0, so a remainChaps larger than afterChaps leaves the
            // bar empty rather than asking for negative progress.
            ObjectAnimator.ofInt(it.findViewById<ProgressBar>(R.id.tvProgress), "progress", 0, (afterChaps - remainChaps).coerceAtLeast(0) * 10).apply {
                startDelay = delay
                duration = 500
                interpolator = LinearInterpolator()
            }.start()
            it.findViewById<FugazOneRegularTextView>(R.id.tvUpReward).setText(afterReward.toString())
            it.findViewById<ManropeBoldTextView>(R.id.tvContent).text = SpannedString(SpannableStringBuilder().apply {
                append(ResUtils.formatString(R.string.joy_welfare_217, remainChaps, afterReward)).run {
                    indexOf(remainChaps.toString()).let { offset ->
                        if (offset >= 0) {
                            setSpan(ForegroundColorSpan(Color.parseColor("#FF6800")), offset, offset + remainChaps.toString().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                    lastIndexOf(afterReward.toString()).let { offset ->
                        if (offset >= 0) {
                            setSpan(ForegroundColorSpan(Color.parseColor("#FF6800")), offset, offset + afterReward.toString().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            })
            startTimer()
            extraParams["mode"] = challenge?.modeId ?: 0
            // In this stage the coins field reports the upgraded reward, not rewardCoins.
            extraParams["coins"] = afterReward
            extraParams["target_chapter"] = challenge?.upgradeLevel?.afterChaps ?: 0
            extraParams["lefttime"] = challenge?.run { ReadingChallengeDelegate.getRemainingSeconds(this) } ?: 0L
            extraParams["leftchapter"] = remainChaps
            EventReporter.reportPath("reading_challenge_upgrade_during_pop_show", extraParams.toMutableMap())
        }
    }

    /**
     * Shows the completion stage with the reward coins; this stage neither starts nor shows a
     * countdown.
     */
    private fun showUpgradeSuccessPop() {
        requireView().let {
            it.findViewById<FugazOneRegularTextView>(R.id.tvTitle).setText(R.string.joy_welfare_218)
            it.findViewById<ManropeBoldTextView>(R.id.tvAction).setText(R.string.joy_welfare_177)
            val coins = rewardCoins
            it.findViewById<FugazOneRegularTextView>(R.id.tvReward).text = "+$coins"
            extraParams["mode"] = challenge?.modeId ?: 0
            extraParams["coins"] = rewardCoins
            EventReporter.reportPath("reading_challenge_upgrade_success_pop_show", extraParams.toMutableMap())
        }
    }

    /**
     * Runs the upgrade: on success it swaps to stage 1 between two slide animations, on a finished
     * challenge it closes with refresh, and otherwise it shows a toast and stays on the offer.
     */
    private fun upgradeChallenge() {
        upgrading = true
        ReadingChallengeDelegate.syncReadingChallenge { success, finished ->
            if (success) {
                // The slide distance is the container's measured height, with 338dp used when the
                // view has not been measured yet and reports 0.
                var h = requireView().findViewById<ConstraintLayout>(R.id.clContainer).height.toFloat()
                if (h <= 0f) h = DimenUtils.dpToPx(338).toFloat()
                ObjectAnimator.ofFloat(requireView().findViewById<ConstraintLayout>(R.id.clContainer), "translationY", 0f, h).apply {
                    duration = 200
                    interpolator = LinearInterpolator()
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            // The stage is switched while the card is off screen, so the relayout
                            // is not seen before the card slides back up over 300.
                            stage = 1
                            applyStageLayout()
                            showStage(400)
                            ObjectAnimator.ofFloat(requireView().findViewById<ConstraintLayout>(R.id.clContainer), "translationY", h, 0f).apply {
                                duration = 300
                                interpolator = LinearInterpolator()
                            }.start()
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                            // Hides the light effect as soon as the slide-out starts; stage 1's
                            // layout later sets it to GONE.
                            requireView().findViewById<View>(R.id.vLight).visibility = View.INVISIBLE
                        }

                    })
                }.start()
            } else if (finished) {
                dismissWithResult(true)
            } else {
                ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_coin_007))
            }
            // The flag is cleared once the result has been handled, which happens before the slide
            // animation ends.
            upgrading = false
        }
    }

    /**
     * Cancels any running countdown before starting one, so no more than one job updates the timer
     * text. No timer is started unless the challenge status is 200.
     */
    private fun startTimer() {
        timerJob?.cancel()
        timerJob = null
        val total = challenge?.takeIf { it.status == 200 }?.let {
            ReadingChallengeDelegate.getRemainingSeconds(it)
        } ?: return
        // The fragment is passed as the owner of the countdown. Each tick updates the timer text
        // through view?, so a tick that arrives after the view is destroyed does nothing.
        timerJob = ReadingChallengeDelegate.startCountDown(this, total, {
            view?.findViewById<ManropeRegularTextView>(R.id.tvTimer)?.setText(
                    ResUtils.formatString(R.string.joy_coin_073, it))
        }) {
            // When the countdown ends, the job is dropped and the dialog closes with refresh.
            timerJob?.cancel()
            timerJob = null
            dismissWithResult(true)
        }
    }

    private fun logClick(action: String) {
        // Stage 1, and any value not listed, reports as the during-upgrade click.
        val eventName = when (stage) {
            0 -> "reading_challenge_upgrade_pop_click"
            2 -> "reading_challenge_upgrade_success_pop_click"
            else -> "reading_challenge_upgrade_during_pop_click"
        }
        // Adds the action to a copy, so the shared extraParams never keeps an action key.
        EventReporter.reportPath(eventName, extraParams.toMutableMap().apply {
            set("action", action)
        })
    }

    /**
     * Dismisses even after state has been saved. The refresh flag is false only for the stage 1
     * action button; close, give up, stage 2, a finished challenge and a timeout all pass true.
     */
    private fun dismissWithResult(refresh: Boolean) {
        dismissAllowingStateLoss()
        dismissCallback?.invoke(refresh)
    }

    /**
     * 监听系统符号栏刷新的监听器
     */
    private class ImmersiveListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
        /**
         * Sets the immersive flags again whenever the system bars change visibility, so bars the
         * user brings up are hidden again.
         */
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    companion object {
        /**
         * Sets every field on a new instance before show, so the values are in place when
         * onViewCreated reads them.
         */
        fun show(fm: FragmentManager, stage: Int, rewardCoins: Int, winnerCount: Int, info: WelfareReadingChallengeEntity, callback: (Boolean) -> Unit) {
            ReadingChallengeUpDialog().apply {
                this@apply.stage = stage
                this@apply.rewardCoins = rewardCoins
                this@apply.winnerCount = winnerCount
                this@apply.challenge = info
                this@apply.dismissCallback = callback
                show(fm, "ReadingChallengeUp")
            }
        }
    }
}
