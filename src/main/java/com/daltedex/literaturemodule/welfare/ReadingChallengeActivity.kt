/*
 * Shows a reading challenge page with a level track, a mode banner, a countdown and an anchor
 * marker, all built from the entity held by ReadingChallengeDelegate. initViews checks that
 * entity, binds the views once and picks a path: a join animation for the popup source, a result
 * or upgrade request, an upgrade dialog, or a plain delayed reveal. The reveal is a chain of
 * animators: match view, level fade, connector bars, anchor. At its end resumeChallenge either
 * opens the reward or upgrade dialog or unlocks the page and starts the timer, ripple and button
 * pulse. The locked flag blocks clicks and back until that chain ends or a request fails, while
 * paused and needsRestart carry the looping work across onPause and onResume.
 */
package com.daltedex.literaturemodule.welfare

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeUpgrade
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate
import com.daltedex.literaturemodule.welfare.dialog.ReadingChallengeRewardDialog
import com.daltedex.literaturemodule.welfare.dialog.ReadingChallengeUpDialog
import com.daltedex.literaturemodule.welfare.view.ReadingChallengeLevelView
import app.util.dimen.DimenUtils
import app.util.json.DrawableUtil
import kotlinx.android.synthetic.main.activity_reading_challenge.*
import kotlinx.coroutines.Job

/**
 * onPageResumed, from PageListener, relocks the page and re-runs whichever request fits the
 * entity.
 */
class ReadingChallengeActivity : BaseMvpFragmentActivity<MvpBinder>(), PageListener {

    /**
     * When true, the action button and a declined upgrade dialog close the page instead of opening
     * home tab slide 1.
     */
    private var isReader = false
    /**
     * True between onPause and onResume; resumeChallenge reads it to defer starting the looping
     * work.
     */
    private var paused = false
    /**
     * Set when the timer, ripple and pulse were stopped or skipped while paused; onResume restarts
     * them once and clears it.
     */
    private var needsRestart = false

    /**
     * Coroutine returned by ReadingChallengeDelegate.startCountDown; it is cancelled before being
     * replaced so only one countdown updates tvTimer.
     */
    private var countdownJob: Job? = null
    /**
     * Level slot whose state is 0 in updateLevelViews; its ripple runs only while the page is
     * unlocked and resumed.
     */
    private var currentLevelView: ReadingChallengeLevelView? = null
    /**
     * Infinite pulse on tvAction, kept so onPause can cancel it.
     */
    private var pulseAnimator: AnimatorSet? = null

    /**
     * Passed to the reward dialog; set only in the finished-level branch of initViews, otherwise
     * it stays 0.
     */
    private var modeId = 0
    /**
     * Pair of readNum and remainNum from the last successful doChallenge; null until then.
     */
    private var levelProgress: Pair<Int, Int>? = null

    /**
     * Set only in the finished-level and upgrade branches of initViews; while it is null,
     * showUpgradeDialog does nothing and onPageResumed takes the doReadingChallenge path.
     */
    private var entity: WelfareReadingChallengeEntity? = null
    /**
     * A non-null value makes showRewardOrUpgrade open the upgrade dialog instead of the reward
     * dialog.
     */
    private var upgrade: WelfareReadingChallengeUpgrade? = null
    private var source = PARAM_SOURCE_REWARD
    /**
     * One of KEY_JOIN, KEY_INIT or KEY_REWARD; resumeChallenge checks it for KEY_REWARD when the
     * reveal ends.
     */
    private var state = KEY_INIT
    /**
     * Starts true so nothing reacts to input until the reveal finishes or a request fails.
     */
    private var locked = true

    /**
     * Level slots already finished (state 2) that fade in; bindEntity runs once, so the list is
     * filled once and never cleared.
     */
    private val levelViews = arrayListOf<View>()
    /**
     * Connector bars leading into a finished or current level, in track order, animated one after
     * another.
     */
    private val spaceViews = arrayListOf<ProgressBar>()
    /**
     * Created on first use and reused for every failed request, then removed again in
     * onPageResumed.
     */
    private val errorFragment by lazy { ErrorFragment.create(this) }

    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java
    override fun getLayoutResId(): Int = R.layout.activity_reading_challenge
    /**
     * The status bar is styled in initData with a transparent colour, so the base handling and the
     * cutout spacer are both turned off.
     */
    override fun shouldApplyStatusBar(): Boolean = false
    override fun setTopSpaceWithCutout(statusBarSpace: View?) {}

    /**
     * Reads the launch extras; without KEY_SOURCE the source stays "reward".
     */
    override fun onBundleReady(bundle: Bundle?) {
        isReader = intent.getBooleanExtra(KEY_READER, false)
        intent.getStringExtra(KEY_SOURCE)?.let { source = it }
    }

    /**
     * Closes the page at once when there is no entity or its status is not 200; otherwise views
     * are bound before any branch runs.
     */
    override fun initViews() {
        val validEntity = ReadingChallengeDelegate.getValidEntity()
        if (validEntity == null || validEntity.status != 200) {
            skipInit = true
            finish()
            return
        }
        bindEntity(validEntity)
        // A null action reports the page-show event.
        trackEvent(null)
        // Popup: skip upgrade data check, start join animation immediately
        if (source == PARAM_SOURCE_POPUP) {
            // Waits for the first layout pass; the listener removes itself first, so the match
            // view is shown and the join state entered only once.
            clContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    clContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    cMatchView.show(clContainer)
                    updateState(KEY_JOIN)
                }
            })
            return
        }
        // Check upgrade status
        if (!validEntity.isUpLevel()) {
            // Without an upgrade, a current level already marked finished means the result must be
            // fetched before anything is shown.
            val level = validEntity.getCurrentLevel()
            if (level != null && level.isFinished == 1) {
                modeId = validEntity.modeId
                entity = validEntity
                doReadingChallenge()
                return
            }
        }
        if (validEntity.isUpLevel()) {
            entity = validEntity
            val level = validEntity.upgradeLevel
            // Zero remaining chapters goes straight to the upgrade request. A null upgradeLevel
            // compares unequal to 0, so it falls through to the static track and the DATA_INIT
            // dialog.
            if (level?.remainChaps == 0) {
                doUpReadingChallenge()
                return
            }
            initJoinPoints()
            showUpgradeDialog(DATA_INIT, 0, 0)
            return
        }
        // No pending result or upgrade: just reveal the track after a short delay.
        updateState(KEY_INIT)
    }

    /**
     * Sizes the page so the action button fits on screen, sets a partly bold subtitle, and picks
     * the button label by source.
     */
    override fun initData() {
        StatusBarUtil.applyStatusBarStyle(this, Color.TRANSPARENT, null)
        clContainer.background = ReadingChallengeDelegate.createBackground(false)
        smartTitleBar.initTitleBar(this)
        smartTitleBar.setScrollChange(scrollView)
        // Adjust layout paddings to ensure button is visible
        val item = 1
        // Index 1 of the screen size array is used as the height.
        val screenHeight = ScreenUtil.getScreenSize(this)[item]
        val heightAnchor = DimenUtils.dpToPx(562).toInt()
        val heightTitle = smartTitleBar.barHeight
        val subTitlePadding = DimenUtils.dpToPx(12).toInt()
        var paddingTop = (heightTitle - subTitlePadding).coerceAtLeast(0)
        var paddingBottom = DimenUtils.dpToPx(138).toInt()
        val heightButton = DimenUtils.dpToPx(34).toInt()
        // Worked example at density 3 on a 2340 px screen with a 150 px title bar: paddingTop
        // 150-36=114 and paddingBottom 414, so leftSpace 2340-1686-114-414=126, which is at least
        // the 102 px button.
        val leftSpace = screenHeight - heightAnchor - paddingTop - paddingBottom
        if (leftSpace >= heightButton) {
            paddingBottom += heightButton
            tvAction.layoutParams = (tvAction.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(0, 0, 0, DimenUtils.dpToPx(66).toInt())
            }
            // Split the remaining space between top and bottom paddings
            val halfOffset = (leftSpace - heightButton) / 2
            if (halfOffset > 0) {
                val limitOffset = halfOffset.coerceAtMost(DimenUtils.dpToPx(48).toInt())
                paddingTop += limitOffset
                paddingBottom += limitOffset
            }
        }
        clActPage.setPadding(0, paddingTop, 0, paddingBottom)
        // Show part of the subtitle in bold
        val subTitle = SpannableStringBuilder()
        val lightColor = ResUtils.getString(R.string.joy_welfare_167)
        val originColor = ResUtils.getString(R.string.joy_welfare_178)
        // indexOf returns -1 when the highlighted string is not inside the full string, and the
        // subtitle then stays plain.
        val start = subTitle.append(originColor).indexOf(lightColor)
        // The TypefaceSpan constructor that takes a Typeface exists only from API 28, so older
        // devices get unstyled text.
        if (start >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val type = TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")
            subTitle.setSpan(TypefaceSpan(type), start, start + lightColor.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // SpannedString stores an immutable copy of the builder in the view.
        tvSubTitle.text = SpannedString(subTitle)
        // Update button text
        if (source == PARAM_SOURCE_POPUP) {
            tvAction.setText(R.string.joy_welfare_183)
        } else {
            tvAction.setText(R.string.joy_welfare_004)
        }
        tvRules.setOnClickListener(this)
        tvAction.setOnClickListener(this)
        // Resets the cached level-up flag every time the page sets up its data.
        AppStateCache.setReadingChallengeLevelUp(false)
    }

    /**
     * Every click is ignored while locked, and a second click on the same view within 1000 ms is
     * dropped.
     */
    override fun onViewClick(view: View) {
        if (locked) return
        if (DoubleClickChecker.isDoubleClick(1000L, view)) return
        when (view.id) {
            R.id.stbBack -> {
                trackEvent(EVENT_BACK)
                finish()
            }
            R.id.tvRules -> {
                trackEvent(EVENT_RULE)
                ReadingChallengeDelegate.showTipsDialog(this, onDismiss = {
                    trackEvent(EVENT_CLOSE)
                })
            }
            R.id.tvAction -> {
                trackEvent(EVENT_READ)
                // Outside the reader the home tab opens and this page stays in the stack.
                if (isReader) finish() else {
                    ActivityLauncher.openHomeTabSlide(1)
                }
            }
        }
    }

    /**
     * Back is swallowed while the reveal or a request is still pending.
     */
    override fun onBackPressed() {
        if (locked) return
        super.onBackPressed()
    }

    /**
     * Called to retry after a failure: relocks, removes the error page and repeats the request
     * that fits the entity.
     */
    override fun onPageResumed() {
        locked = true
        FragmentUtils.removeFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
        if (entity?.isUpLevel() == true) {
            doUpReadingChallenge()
        } else {
            doReadingChallenge()
        }
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // Restarts only what onPause or resumeChallenge marked; the flag is cleared either way.
        if (needsRestart) {
            startChallengeTimer()
            currentLevelView?.startRipple()
            startActionPulse()
        }
        needsRestart = false
    }

    /**
     * While locked it returns before stopping anything; otherwise the timer, ripple and pulse stop
     * and are marked for restart.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        if (locked) return
        countdownJob?.cancel()
        countdownJob = null
        currentLevelView?.stopRipple()
        pulseAnimator?.cancel()
        pulseAnimator = null
        needsRestart = true
    }

    // Bind entity data (timer, mode banner, level views, anchor)
    private fun bindEntity(data: WelfareReadingChallengeEntity) {
        // Fills the timer once with the current remaining time so the text is correct before the
        // countdown starts.
        val leftSeconds = ReadingChallengeDelegate.getRemainingSeconds(data)
        tvTimer?.text = ResUtils.formatString(R.string.joy_coin_073, DateTimeUtils.formatClock(leftSeconds))
        updateModeBanner(data)
        updateLevelViews(data)
        updateAnchorPosition(data)
    }

    // Show upgrade dialog or final reward dialog
    private fun showRewardOrUpgrade() {
        // With no result yet the defaults (0, 100) give 0 read and 0 remaining. A result of (12,
        // 30) gives read 12 and remaining 100-30=70.
        val (totalChapters, currentChapters) = levelProgress ?: Pair(0, 100)
        val readChapters = totalChapters
        val remainChapters = 100 - currentChapters
        if (upgrade != null) {
            showUpgradeDialog(DATA_REWARD, readChapters, remainChapters)
        } else {
            // Dismissing the reward dialog finishes the page whatever its result.
            ReadingChallengeRewardDialog.show(supportFragmentManager, modeId, readChapters, remainChapters,
                object : BaseDialogFragment.DismissCallback {
                    override fun onDismissResult(result: Boolean) {
                        finish()
                    }
                })
        }
    }

    // Play match animation, then reveal the level views
    private fun startJoinAnimation() {
        cMatchView.visibility = View.VISIBLE
        // The callback continues the reveal chain once the match sequence ends.
        cMatchView.startSequence(cAnchor) { animateLevelViews() }
    }

    // Fade in the finished level views together
    private fun animateLevelViews() {
        // With no finished levels the fade is skipped and the chain goes straight to the connector
        // bars.
        if (levelViews.isEmpty()) {
            animateProgressBars()
            return
        }
        val animatorList = ArrayList<Animator>()
        levelViews.forEach { levelView ->
            val animator = ObjectAnimator.ofFloat(levelView, "alpha", 0f, 1f)
            animatorList.add(animator)
        }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animatorList.toList())
        // All fades share one 500 ms run, and only its end continues the chain.
        animatorSet.duration = 500
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {}
            override fun onAnimationEnd(p0: Animator) { animateProgressBars() }
            override fun onAnimationCancel(p0: Animator) {}
            override fun onAnimationStart(p0: Animator) {}
        })
        animatorSet.start()
    }

    // Animate progress bar between levels one by one
    private fun animateProgressBars() {
        // With no connectors the chain jumps to the anchor.
        if (spaceViews.isEmpty()) {
            animateAnchor()
            return
        }
        val progressList = ArrayList<Animator>()
        spaceViews.forEach { progressBar ->
            val animator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100)
            animator.duration = 200
            animator.interpolator = LinearInterpolator()
            progressList.add(animator)
        }
        val animatorSet = AnimatorSet()
        // Bars fill in track order at 200 ms each, so three connectors take 600 ms before the
        // anchor starts.
        animatorSet.playSequentially(progressList.toList())
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {}
            override fun onAnimationEnd(p0: Animator) { animateAnchor() }
            override fun onAnimationCancel(p0: Animator) {}
            override fun onAnimationStart(p0: Animator) {}
        })
        animatorSet.start()
    }

    // Animate anchor object at last
    private fun animateAnchor() {
        val scaleXAnimator = ObjectAnimator.ofFloat(cAnchor, "scaleX", 0f, 1f)
        scaleXAnimator.duration = 500
        scaleXAnimator.interpolator = LinearInterpolator()
        val scaleYAnimator = ObjectAnimator.ofFloat(cAnchor, "scaleY", 0f, 1f)
        scaleYAnimator.duration = 500
        scaleYAnimator.interpolator = LinearInterpolator()
        // The countdown animator starts at 400 ms and ends at 800 ms, after the 500 ms scale, so
        // the whole set ends at 800 ms.
        val progressAnimator = cAnchor.getCountdownAnimator()
        progressAnimator.startDelay = 400
        progressAnimator.duration = 400
        progressAnimator.interpolator = LinearInterpolator()
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, progressAnimator)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {}
            override fun onAnimationEnd(p0: Animator) { resumeChallenge() }
            // The anchor is made visible only when scaling starts from 0, so it does not flash at
            // full size.
            override fun onAnimationStart(p0: Animator) { cAnchor.visibility = View.VISIBLE }
            override fun onAnimationCancel(p0: Animator) {}
        })
        animatorSet.start()
    }

    /**
     * End of the reveal chain. A known result keeps the page locked and hands over to a dialog;
     * otherwise the page unlocks and starts its looping work, or defers it while paused.
     */
    private fun resumeChallenge() {
        if (state == KEY_REWARD) {
            // Challenge result is known, show the dialog
            showRewardOrUpgrade()
        } else {
            locked = false
            if (paused) {
                needsRestart = true
            } else {
                startChallengeTimer()
                currentLevelView?.startRipple()
                startActionPulse()
            }
        }
    }

    private fun startActionPulse() {
        // Scales between 0.95 and 1.05 forever; updateState pre-sets 0.95 so the first frame does
        // not jump.
        val scaleUpX = ObjectAnimator.ofFloat(tvAction, "scaleX", 0.95f, 1.05f, 0.95f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        val scaleUpY = ObjectAnimator.ofFloat(tvAction, "scaleY", 0.95f, 1.05f, 0.95f).apply {
            repeatCount = ObjectAnimator.INFINITE
        }
        pulseAnimator = AnimatorSet().apply {
            playTogether(scaleUpX, scaleUpY)
            // Duration on the set is applied to both children, so each pulse cycle lasts 2000 ms.
            duration = 2000L
            start()
        }
    }

    /**
     * Reads the entity again so each restart counts down from the current remaining time; a
     * missing entity or a non-200 status leaves no timer running.
     */
    private fun startChallengeTimer() {
        countdownJob?.cancel()
        countdownJob = null
        val data = ReadingChallengeDelegate.getValidEntity()
        if (data == null || data.status != 200) return
        countdownJob = ReadingChallengeDelegate.startCountDown(this@ReadingChallengeActivity,
            ReadingChallengeDelegate.getRemainingSeconds(data), { timer ->
                tvTimer?.text = ResUtils.formatString(R.string.joy_coin_073, timer)
            },
            {
                // The finish callback drops the job so a later restart begins cleanly.
                countdownJob?.cancel()
                countdownJob = null
            })
    }

    // Bind level views and collect the views to animate
    private fun updateLevelViews(data: WelfareReadingChallengeEntity) {
        val levelList = data.levelList?.takeIf { it.isNotEmpty() } ?: return
        // The current level is the last finished one; with none finished its id is 0.
        val currentLevel = levelList.lastOrNull { it.isFinished == 1 }
        val curLevelId = currentLevel?.level ?: 0
        // Seven level slots and six connectors, where connector index-1 joins a slot to the one
        // before it.
        val items = listOf(cLevel_0, cLevel_1, cLevel_2, cLevel_3, cLevel_4, cLevel_5, cLevel_6)
        val spaces = listOf(cSpace_0, cSpace_1, cSpace_2, cSpace_3, cSpace_4, cSpace_5)
        levelList.forEachIndexed { index, level ->
            // Current level gets state 0, the others their finished flag plus one
            val state = if (curLevelId == level.level) {
                0
            } else {
                level.isFinished + 1
            }
            items[index]?.updateLevel(state, level.level, level.chapterNum)
            if (state == 0) {
                currentLevelView = items[index]
                if (index > 0) spaceViews.add(spaces[index - 1])
            } else if (state == 2) {
                levelViews.add(items[index])
                if (index > 0) spaceViews.add(spaces[index - 1])
            }
        }
    }

    // Update banner layout of current mode
    private fun updateModeBanner(data: WelfareReadingChallengeEntity) {
        // Returns silently without a mode list or a mode matching modeId.
        val modes = data.modeList ?: return
        val mode = modes.find { it.mode == data.modeId } ?: return
        val curModeIndex = modes.indexOf(mode)
        cBanner_a.text = mode.chapterNum.toString()
        cBanner_reward.text = "+${mode.reward}"
        // The mode's position in the list picks the style: 1 gives the b assets, 2 the c assets,
        // and every other position the a assets.
        when (curModeIndex) {
            1 -> {
                cBanner.setBackgroundResource(R.drawable.reading_challenge_banner_mode_b)
                cBanner_abg.setBackgroundResource(R.drawable.reading_challenge_tag_mode_b)
                cBanner_cbg.background = DrawableUtil.roundedRectDrawable(Color.parseColor("#FFEAD6"), 14)
                cBanner_c.setTextColor(Color.parseColor("#FE8933"))
            }
            2 -> {
                cBanner.setBackgroundResource(R.drawable.reading_challenge_banner_mode_c)
                cBanner_abg.setBackgroundResource(R.drawable.reading_challenge_tag_mode_c)
                cBanner_cbg.background = DrawableUtil.roundedRectDrawable(Color.parseColor("#FDD7DF"), 14)
                cBanner_c.setTextColor(Color.parseColor("#FF0F6B"))
            }
            else -> {
                cBanner.setBackgroundResource(R.drawable.reading_challenge_banner_mode_a)
                cBanner_abg.setBackgroundResource(R.drawable.reading_challenge_tag_mode_a)
                cBanner_cbg.background = DrawableUtil.roundedRectDrawable(Color.parseColor("#E2EFFF"), 14)
                cBanner_c.setTextColor(Color.parseColor("#3A91FF"))
            }
        }
    }

    /**
     * Moves the anchor to the slot of the current level and sets its bar range.
     */
    private fun updateAnchorPosition(data: WelfareReadingChallengeEntity) {
        val levelList = data.levelList?.takeIf { it.isNotEmpty() } ?: return
        val currentLevel = levelList.lastOrNull { it.isFinished == 1 }
        val curLevelId = currentLevel?.level ?: 0
        // Set translation by current level
        val offsetX = DimenUtils.dpToPx(120.5f).toFloat()
        val offsetY = DimenUtils.dpToPx(132).toFloat()
        val offsetCenter = DimenUtils.dpToPx(7).toFloat()
        // Example: level 2 moves the anchor to (-120.5 dp, 139 dp). Level 4 and any id not listed
        // keep it at (0, 0).
        val level = when (curLevelId) {
            0 -> Pair(offsetX, offsetY + offsetCenter)
            1 -> Pair(0f, offsetY + offsetCenter)
            2 -> Pair(-offsetX, offsetY + offsetCenter)
            3 -> Pair(-offsetX, 0f)
            5 -> Pair(offsetX, offsetCenter)
            6 -> Pair(offsetX, -offsetY)
            else -> Pair(0f, 0f)
        }
        cAnchor.translationX = level.first
        cAnchor.translationY = level.second
        // Set anchor bar
        val findProgress = levelList.firstOrNull { it.level == curLevelId - 1 }
        val startUser = findProgress?.finishedUser ?: 0
        val finishUser = currentLevel?.finishedUser ?: 100
        cAnchor.bind(startUser, finishUser)
    }

    /**
     * Resets the views for a fresh reveal and then starts it in the way the new state needs.
     */
    private fun updateState(index: Int) {
        // Hides the finished slots so the fade can start from 0.
        levelViews.forEach { it.alpha = 0f }
        if (index != KEY_REWARD) {
            tvAction.scaleX = 0.95f
            tvAction.scaleY = 0.95f
        }
        errorContainer.visibility = View.GONE
        state = index
        when (index) {
            KEY_JOIN -> startJoinAnimation()
            KEY_INIT -> {
                // The initial reveal waits 340 ms; KEY_REWARD starts at once.
                clContainer.postDelayed({ animateLevelViews() }, 340)
            }
            else -> animateLevelViews()
        }
    }

    // Request the challenge result
    private fun doReadingChallenge() {
        // On success the result is stored and the reveal replays in KEY_REWARD, ending in a
        // dialog. On failure the error page is shown and the page unlocks so back and clicks work.
        ReadingChallengeDelegate.doChallenge { isOK, readNum, remainNum, newLevel ->
            if (isOK) {
                levelProgress = Pair(readNum, remainNum)
                upgrade = newLevel
                entity?.upgradeLevel = newLevel
                updateState(KEY_REWARD)
            } else {
                errorContainer.visibility = View.VISIBLE
                FragmentUtils.replaceFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
                locked = false
            }
        }
    }

    // Request the level upgrade
    private fun doUpReadingChallenge() {
        // The callback's modeId shadows the field and is passed to the dialog as highNum.
        ReadingChallengeDelegate.doUpChallenge { isOK, modeId ->
            if (isOK) {
                initJoinPoints()
                showUpgradeDialog(DATA_UPGRADE, modeId, 0)
            } else {
                errorContainer.visibility = View.VISIBLE
                FragmentUtils.replaceFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
                locked = false
            }
        }
    }

    // Show the level views in their final state without animation
    private fun initJoinPoints() {
        state = KEY_INIT
        errorContainer.visibility = View.GONE
        levelViews.forEach { it.alpha = 1f }
        spaceViews.forEach { it.progress = 100 }
        cAnchor.showTargetCount()
        cAnchor.visibility = View.VISIBLE
    }

    // Show upgrade dialog
    private fun showUpgradeDialog(key: Int, highNum: Int, newLevel: Int) {
        // Nothing is shown while entity is null.
        val validEntity = entity ?: return
        ReadingChallengeUpDialog.show(supportFragmentManager, key, highNum, newLevel, validEntity,
            callback = { isContinue ->
                if (isContinue) finish()
                else if (isReader) finish() else ActivityLauncher.openHomeTabSlide(1)
            })
    }

    private fun trackEvent(action: String?) {
        // Nothing is reported without an entity. The level is the last finished one, or 0 when
        // none is finished.
        val data = ReadingChallengeDelegate.getValidEntity() ?: return
        val level = data.levelList?.lastOrNull { it.isFinished == 1 }?.level ?: 0
        val params = mutableMapOf<String, Any>(
            PARAM_MODE to data.modeId,
            PARAM_LEVEL to level,
            PARAM_TIME to ReadingChallengeDelegate.getRemainingSeconds(data),
        )
        // A null action reports the page-show event; any other action is added to the params and
        // reported as a click.
        val event = if (action == null) {
            EVENT_PAGE_SHOW
        } else {
            params[PARAM_ACTION] = action
            EVENT_PAGE_CLICK
        }
        EventReporter.reportPath(event, params)
    }

    companion object {
        /**
         * Page states held in state.
         */
        private const val KEY_JOIN = 0x00
        private const val KEY_INIT = 0x01
        private const val KEY_REWARD = 0x02

        /**
         * Dialog modes passed as the key argument of ReadingChallengeUpDialog.show.
         */
        private const val DATA_REWARD = 0x00
        private const val DATA_INIT = 0x01
        private const val DATA_UPGRADE = 0x02

        /**
         * Intent extra names read in onBundleReady.
         */
        private const val KEY_READER = "KEY_READER"
        private const val KEY_SOURCE = "KEY_SOURCE"

        private const val PARAM_SOURCE_REWARD = "reward"
        private const val PARAM_SOURCE_POPUP = "popup"

        private const val EVENT_PAGE_SHOW = "24hours_challenge_page_show"
        private const val EVENT_PAGE_CLICK = "24hours_challenge_page_click"

        private const val PARAM_MODE = "mode"
        private const val PARAM_LEVEL = "level"
        private const val PARAM_TIME = "time"
        private const val PARAM_ACTION = "action"

        private const val EVENT_BACK = "back"
        private const val EVENT_CLOSE = "close"
        private const val EVENT_RULE = "rule"
        private const val EVENT_READ = "read"
    }
}
