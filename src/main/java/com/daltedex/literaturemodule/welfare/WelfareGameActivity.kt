/*
 * Plays one randomly chosen game video from the welfare games task full screen, counts a reward
 * interval down against the playback position, and claims the reward once, either when the
 * countdown runs out or when the end page appears. onBundleReady picks the task and video and sets
 * the interval, and initViews prepares the ExoPlayer. PlayerListener receives both player events
 * and view clicks, and drives refreshRewardCountdown, which reschedules itself through a
 * main-looper Handler. The gameEnded and endPageShown flags stop the countdown and keep the reward
 * claim to a single run. schemaOpened and finishOnResume make the pause/resume pair that follows a
 * schema launch from the end page finish the activity.
 */
package com.daltedex.literaturemodule.welfare

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Pair
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.RoundCornerTransform
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareGameEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity
import com.daltedex.literaturemodule.welfare.dialog.WelfareRetentionDialog
import app.util.dimen.DimenUtils
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.util.ErrorMessageProvider
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_welfare_game.*

class WelfareGameActivity : BaseMvpFragmentActivity<MvpBinder>(), MvpContract {

    // Built on first access, with the listener attached at build time so state, volume and
    // play/pause callbacks reach PlayerListener. The true flag makes the player handle audio focus
    // itself, and the noisy-audio flag pauses playback when the output becomes noisy.
    private val player: ExoPlayer by lazy {
        val it = ExoPlayer.Builder(this).build()
        val audioAttrs = AudioAttributes.Builder().setContentType(C.CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build()
        it.setAudioAttributes(audioAttrs, true)
        it.setHandleAudioBecomingNoisy(true)
        it.addListener(playerListener)
        it
    }

    // Reward interval in milliseconds: 30 s by default, replaced by the task's extraBookInterval
    // when that is positive. countdownMs is the working countdown, recomputed in updateDuration as
    // the shorter of video length and interval.
    private var rewardIntervalMs = 30_000L
    private var countdownMs = 30_000L
    // Only progressTicker is posted here, and refreshRewardCountdown removes any pending tick
    // before posting, so at most one tick waits at a time.
    private val handler = Handler(Looper.getMainLooper())
    private val progressTicker = Runnable {
        refreshRewardCountdown()
    }

    // Base analytics parameters. Every report sends a copy made with toMutableMap, so per-event
    // keys such as action or lefttime never leak into this shared map.
    private val eventParams = mutableMapOf<String, Any>()
    // Maps every playback error to the same localized message, keyed by the error's code, for
    // display in the player view.
    private val errorMessageProvider = ErrorMessageProvider<PlaybackException> {
        Pair(it.errorCode, ResUtils.getString(R.string.joy_welfare_033))
    }
    private val playerListener = PlayerListener()

    // Assigned only on the successful path of onBundleReady. skipInit stops onDestroy from reading
    // these when that path was not taken.
    private lateinit var gameTask: WelfareTaskEntity
    private lateinit var gameInfo: WelfareGameEntity
    // Set when playback should start or restart at the next onResume: either the player was
    // prepared before the activity was resumed, or it was playing when paused.
    private var resumeAfterPause = false
    // schemaOpened marks a schema launch that the next onPause checks. finishOnResume carries that
    // result from onPause to onResume.
    private var schemaOpened = false
    private var finishOnResume = false
    // Set once by claimReward. After that, countdown refreshes return early and no second claim is
    // made.
    private var gameEnded = false
    private var endPageShown = false
    private var endPulseAnimator: AnimatorSet? = null
    // Cached video length. ExoPlayer reports an unknown duration as a negative value, which is
    // clamped to 0 so updateDuration reads it again later.
    private var totalDurationMs = 0L
    private var playedMs = 0L
    private var pageStartTime = 0L

    override fun getPresenterClass() = ModelBoundPresenter::class.java

    override fun getLayoutResId() = R.layout.activity_welfare_game

    // On a missing task, a missing video or a blank URL, skipInit = true marks the page so
    // onDestroy skips the player and views, which were never set up.
    override fun onBundleReady(savedIntanceState: Bundle?) {
        // Takes one video at random from the task's list. The page finishes at once when there is
        // no task, no video or no usable URL.
        val task = WelfareManager.instance.getGamesVideoTask()
        val info = task?.gameVideos?.random()
        if (task == null || info == null || info.videoUrl.isNullOrBlank()) {
            skipInit = true
            finish()
            return
        }
        gameTask = task
        gameInfo = info

        // The interval arrives in seconds on the first task. For example, 45 becomes 45000 ms,
        // while 0 or a missing value keeps the 30000 ms default.
        val gameInterval = task.tasks?.firstOrNull()?.extraBookInterval ?: 0
        if (gameInterval > 0) {
            rewardIntervalMs = gameInterval * 1000L
            countdownMs = rewardIntervalMs
        }

        // Layout sizing and the window flags depend only on the screen, so they are applied as
        // soon as the task is known.
        initJoinPoints()
        setupFullscreen()
    }

    override fun initViews() {
        val videoUrl = gameInfo.videoUrl
        if (videoUrl.isNullOrBlank()) return
        // pageStartTime is the reference for the elapsed "time" field in page click events.
        pageStartTime = SystemClock.elapsedRealtime()
        eventParams["video_url"] = videoUrl
        eventParams["appid"] = gameInfo.gameInfo?.gameId ?: ""
        EventReporter.reportPath("rewards_game_page_show", eventParams.toMutableMap())

        val mediaItem = MediaItem.fromUri(videoUrl)
        player.setMediaItem(mediaItem)
        player.prepare()
        // Playback starts only if the activity is already resumed. Otherwise resumeAfterPause
        // defers it to onResume.
        if (isResumed) {
            player.play()
        } else {
            resumeAfterPause = true
        }
    }

    override fun initData() {
        // Every clickable view shares the one PlayerListener, which dispatches by view identity in
        // onClick.
        gamePlayer.setPlayer(player)
        gamePlayer.setErrorMessageProvider(errorMessageProvider)
        gameVolume.setOnClickListener(playerListener)
        gameClose.setOnClickListener(playerListener)
        gameClickArea.setOnClickListener(playerListener)
        playContainer.setOnClickListener(playerListener)
        endPlayContainer.setOnClickListener(playerListener)

        bindEndPage()
    }

    // Reading player here would build it if it did not exist, so skipInit returns before any
    // player or view access. The pending tick is removed so refreshRewardCountdown cannot run
    // against a released player.
    override fun onDestroy() {
        super.onDestroy()
        if (skipInit) return
        endPlayContainer.clearAnimation()
        endPulseAnimator?.cancel()
        player.stop()
        player.release()
        player.removeListener(playerListener)
        handler.removeCallbacks(progressTicker)
    }

    // A playing video is paused and marked to resume. A pause that follows a schema launch while
    // the end page is shown arms finishOnResume. schemaOpened is cleared on every pause, so only
    // the first pause after the launch counts.
    override fun onPause() {
        super.onPause()
        if (player.isPlaying) {
            resumeAfterPause = true
            player.pause()
        }
        if (schemaOpened && endPageShown) {
            finishOnResume = true
        }
        schemaOpened = false
    }

    // Both flags are cleared on every resume, so each one acts at most once.
    override fun onResume() {
        super.onResume()
        if (finishOnResume) {
            finish()
        } else if (resumeAfterPause) {
            player.play()
        }
        finishOnResume = false
        resumeAfterPause = false
    }

    // Back presses are ignored, so closeGame through the close button is the only way out that
    // this class handles.
    override fun onBackPressed() = Unit

    override fun shouldApplyStatusBar() = false

    override fun setTopSpaceWithCutout(view: View?) = Unit

    // System bars can reappear when focus is lost, so immersive mode is applied again whenever
    // focus returns.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setupFullscreen()
        }
    }

    // There are three outcomes. Before the reward, a retention dialog shows the remaining seconds
    // (12.4 s rounds to 12), and its callback either quits or resumes playback. After the reward,
    // the first close opens the end page with type "close", and a later close finishes the page.
    private fun closeGame() {
        player.pause()
        if (!gameEnded) {
            val leftTime = (calcRemainingMs() / 1000f).roundToInt()
            trackPageClick("close_not_end")
            WelfareRetentionDialog.show(
                supportFragmentManager,
                leftTime,
                R.string.joy_welfare_028,
                R.string.joy_welfare_030,
            ) { finishGame ->
                if (finishGame) {
                    trackEvent("rewards_game_page_pop_click", leftTime, "quit")
                    finish()
                } else {
                    trackEvent("rewards_game_page_pop_click", leftTime, "contine")
                    player.play()
                }
            }
            trackEvent("rewards_game_page_pop_show", leftTime)
            return
        }
        if (!endPageShown) {
            trackPageClick("close_end")
            showEndPage("close")
        } else {
            trackEndClick("close")
            finish()
        }
    }

    // gameEnded is set before the request, so repeated callers such as the countdown and
    // showEndPage trigger a single request. A missing task id is sent as an empty string. A
    // failure shows a toast and closes the page.
    private fun claimReward() {
        if (gameEnded) return
        gameEnded = true
        WelfareManager.instance.doTask(
            gameTask.tasks?.firstOrNull()?.taskId ?: "",
            gameInfo.videoId,
            0,
            {
                trackTaskSuccess()
                WelfareManager.instance.welfareCount = it.rewardNum
                gameReward.text = String.format(ResUtils.getString(R.string.joy_welfare_025), it.rewardNum)
            },
            {
                ToastUtils.showStyledToast(this, ResUtils.getString(R.string.joy_welfare_032))
                player.pause()
                finish()
            },
        )
    }

    // Called from the ticker and from player events, and it stops rescheduling once the reward is
    // claimed or the end page is shown. When remaining time reaches 0 or less, the label shows 0
    // and the reward is claimed. Otherwise the remaining time is shown in rounded seconds.
    private fun refreshRewardCountdown() {
        if (gameEnded) return
        if (endPageShown) return

        handler.removeCallbacks(progressTicker)
        updateDuration()
        val remainingMs = calcRemainingMs()
        // The play button container slides in once 2 s of video have played.
        if (playedMs >= 2000) {
            showPlayContainer()
        }
        if (remainingMs <= 0) {
            gameReward.text = String.format(ResUtils.getString(R.string.joy_welfare_024), 0)
            claimReward()
            return
        }

        gameReward.text = String.format(ResUtils.getString(R.string.joy_welfare_024), (remainingMs / 1000f).roundToInt())
        val playbackState = player.playbackState
        if (player.isPlaying) {
            // Tick again on the next whole second of playback
            val interval = 1000L
            // Aligns ticks to whole seconds of playback. At playedMs 3400, pastProgress is 400, so
            // the next tick is in 600 ms.
            val pastProgress = playedMs % interval
            val delayMs = (interval - pastProgress).coerceAtMost(interval)
            handler.postDelayed(progressTicker, delayMs)
        } else {
            // While buffering, the countdown polls once a second. In the ended or idle state it
            // stops until a later player event calls it again.
            if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) return
            handler.postDelayed(progressTicker, 1000L)
        }
    }

    // Worked values: a 20 s video with a 30 s interval gives a 20 s countdown, and a 60 s video
    // gives 30 s. While the duration is unknown, the countdown is 0.
    private fun updateDuration() {
        if (totalDurationMs == 0L) {
            totalDurationMs = player.duration.coerceAtLeast(0)
        }
        countdownMs = totalDurationMs.coerceAtMost(rewardIntervalMs)
    }

    // Also updates playedMs as a side effect. A countdown of 0 means the duration is not known
    // yet, so the full interval is returned to keep the remaining time positive.
    private fun calcRemainingMs(): Long {
        playedMs = player.currentPosition.coerceAtLeast(0)
        return if (countdownMs > 0) {
            countdownMs - playedMs
        } else {
            rewardIntervalMs
        }
    }

    // Lets content draw into the display cutout on Android P and above, and hides both system bars
    // in sticky immersive mode, so a swipe shows them only for a moment.
    private fun setupFullscreen() {
        window.apply {
            val lp = attributes
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            lp.flags = lp.flags or android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            attributes = lp
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.BLACK
            addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    // Banner height is twice itemW. On a 1080 px screen at density 3, (1080 − 108) / 2.7458 ≈ 354,
    // which gives a height of 708.
    private fun initJoinPoints() {
        // Banner strip height follows the screen width
        val itemW = (ScreenUtil.getScreenSize(this)[0] - DimenUtils.dpToPx(36)) / 2.7458f
        val infoHeight = (itemW / 9 * 18).toInt()
        (endBanners.layoutParams as ConstraintLayout.LayoutParams).let {
            it.height = infoHeight
            endBanners.layoutParams = it
        }

        // With a cutout, the volume and close controls move down by its height and the end page is
        // padded by the same amount. Without one, nothing moves.
        val cutoutHeight = ScreenMatchUtils.getCutoutHeight(this)
        if (cutoutHeight <= 0) return
        (gameVolume.layoutParams as ConstraintLayout.LayoutParams).let {
            it.topMargin += cutoutHeight
            gameVolume.layoutParams = it
        }
        (closeContainer.layoutParams as ConstraintLayout.LayoutParams).let {
            it.topMargin += cutoutHeight
            closeContainer.layoutParams = it
        }
        endContainer.setPadding(0, cutoutHeight, 0, 0)
    }

    // Does nothing without a schema. schemaOpened lets the following onPause decide whether to
    // finish the page on return.
    private fun openGameSchema() {
        val schema = gameInfo.gameInfo?.schema ?: return
        if (schema.isNullOrBlank()) return
        schemaOpened = true
        WelfareManager.instance.launchPackage(this, schema)
    }

    // The same icon is loaded twice with different corner radii, once for the play container and
    // once for the end page. Up to five banner URLs are shown, views without a URL are hidden, and
    // any URLs beyond five are ignored.
    private fun bindEndPage() {
        val info = gameInfo.gameInfo ?: return
        ImageLoader.with(this)
            .load(info.gameIcon)
            .placeholder(R.drawable.bg_head_pic)
            .transform(RoundCornerTransform(DimenUtils.dpToPx(10)))
            .into(playIcon)
        ImageLoader.with(this)
            .load(info.gameIcon)
            .placeholder(R.drawable.bg_head_pic)
            .transform(RoundCornerTransform(DimenUtils.dpToPx(15)))
            .into(endIcon)
        endTitle.text = info.gameName
        endSlogan.text = info.gameSlogan
        endStar.rating = info.gameRate.toFloat()
        endDownload.text = info.gameDownload
        endLike.text = info.gameLike
        listOf(endBanner1, endBanner2, endBanner3, endBanner4, endBanner5).forEachIndexed { index, view ->
            val url = info.gameBanners?.getOrNull(index)
            if (url == null) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
                ImageLoader.with(this)
                    .load(url)
                    .placeholder(R.drawable.bg_head_pic)
                    .transform(RoundCornerTransform(DimenUtils.dpToPx(15)))
                    .into(view as android.widget.ImageView)
            }
        }
    }

    // Slides in from the right by the container's own width over 198 ms. The visibility check
    // limits this to a single run.
    private fun showPlayContainer() {
        if (playContainer.visibility == View.VISIBLE) return
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, 0f,
        ).apply {
            duration = 198L
        }.also {
            playContainer.startAnimation(it)
        }
        playContainer.visibility = View.VISIBLE
    }

    private fun trackTaskSuccess() {
        EventReporter.reportPath("rewards_game_task_success", eventParams.toMutableMap())
    }

    private fun trackPageClick(action: String) {
        EventReporter.reportPath(
            "rewards_game_page_click",
            eventParams.toMutableMap().apply {
                this["action"] = action
                // Whole seconds since the page was shown; integer division drops the fraction.
                this["time"] = (SystemClock.elapsedRealtime() - pageStartTime) / 1000
            },
        )
    }

    private fun trackEndClick(action: String) {
        EventReporter.reportPath(
            "rewards_game_end_page_click",
            eventParams.toMutableMap().apply {
                this["action"] = action
            },
        )
    }

    private fun trackEndShow(type: String) {
        EventReporter.reportPath(
            "rewards_game_end_page_show",
            eventParams.toMutableMap().apply {
                this["type"] = type
            },
        )
    }

    private fun trackEvent(eventName: String, leftTime: Int, action: String? = null) {
        EventReporter.reportPath(
            eventName,
            eventParams.toMutableMap().apply {
                this["lefttime"] = leftTime
                if (action != null) {
                    this["action"] = action
                }
            },
        )
    }

    // Runs only on its first call, with type "auto" when the video ends or "close" from the close
    // button. It restyles the top bar for the light end page, then claims the reward, so reaching
    // the end page grants it even before the countdown finishes.
    private fun showEndPage(type: String) {
        if (endPageShown) return
        endPageShown = true
        closeContainer.setBackgroundResource(R.drawable.shape_welfare_game_end)
        gameReward.setTextColor(Color.parseColor("#1A1A1A"))
        gameClose.setImageResource(R.drawable.ic_welfare_game_end_close)
        endContainer.visibility = View.VISIBLE
        trackEndShow(type)
        startEndPulseAnimation()
        claimReward()
    }

    // Pulses the end-page play button between 0.95 and 1.05 scale every 1.5 s forever. The set is
    // kept in endPulseAnimator so onDestroy can cancel it.
    private fun startEndPulseAnimation() {
        val scaleX = ObjectAnimator.ofFloat(
            endPlayContainer,
            "scaleX",
            0.95f,
            1.05f,
            0.95f
        ).apply {
            repeatCount = ValueAnimator.INFINITE
        }
        val scaleY = ObjectAnimator.ofFloat(
            endPlayContainer,
            "scaleY",
            0.95f,
            1.05f,
            0.95f
        ).apply {
            repeatCount = ValueAnimator.INFINITE
        }
        endPulseAnimator = AnimatorSet().apply {
            play(scaleX).with(scaleY)
            duration = 1500
            start()
        }
    }

    // Serves both as the player listener and as the click listener for every control on the page.
    private inner class PlayerListener : Player.Listener, View.OnClickListener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // The duration is first read on reaching READY, so the countdown can be capped
                    // to the video length.
                    updateDuration()
                }
                Player.STATE_ENDED -> {
                    showEndPage("auto")
                }
            }
        }

        override fun onEvents(exoPlayer: Player, events: Player.Events) {
            // One refresh per batch of events that changes the play state, instead of one per
            // callback.
            if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_IS_PLAYING_CHANGED)) {
                refreshRewardCountdown()
            }
        }

        /**
         * The screen stays on while playback is requested. The pause icon appears only when paused
         * in the READY state, so buffering or an ended video does not show it.
         */
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) {
                playPause.visibility = View.GONE
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                if (player.playbackState == Player.STATE_READY) {
                    playPause.visibility = View.VISIBLE
                }
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        override fun onVolumeChanged(volume: Float) {
            val volumeIcon = when (volume) {
                0f -> R.drawable.ic_welfare_game_volume_off
                else -> R.drawable.ic_welfare_game_volume_on
            }
            gameVolume.setImageResource(volumeIcon)
        }

        override fun onClick(v: View) {
            // Repeat clicks on the same view within 500 ms are dropped.
            if (DoubleClickChecker.isDoubleClick(500, v)) {
                return
            }
            when {
                v == gameClose -> {
                    closeGame()
                }
                v == gameVolume -> {
                    // Toggles mute, and reports the state being switched to.
                    player.setVolume(if (player.volume == 0f) 1f.also {
                        trackPageClick("turn_on")
                    } else 0f.also {
                        trackPageClick("turn_off")
                    })
                }
                v == gameClickArea -> {
                    // On a tap, a player error retries, preparing again first if the player has
                    // dropped to idle. A visible pause icon resumes playback. Tapping while
                    // playing opens the game. Taps during buffering do nothing.
                    if (player.playerError != null) {
                        if (player.playbackState == Player.STATE_IDLE) {
                            player.prepare()
                        }
                        player.play()
                    } else if (playPause.visibility == View.VISIBLE) {
                        player.play()
                    } else if (player.isPlaying) {
                        trackPageClick("other")
                        openGameSchema()
                    }
                }
                v == playContainer -> {
                    trackPageClick("button")
                    openGameSchema()
                }
                v == endPlayContainer -> {
                    trackEndClick("button")
                    openGameSchema()
                }
            }
        }
    }

    companion object {
    }
}
