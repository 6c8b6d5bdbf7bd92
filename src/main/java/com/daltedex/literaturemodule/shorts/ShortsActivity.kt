/*
 * Plays a series of short-video episodes, one per page of a vertical ViewPager2, and puts locked
 * episodes behind an unlock view and the end of the series behind a finish view. The presenter
 * supplies the series and its episodes. showEpisodes fills the adapter with episodes up to and
 * including the first locked one, and attachFirstPlayer then registers the page callback and moves
 * to the saved episode. Each page selection goes through playSelectedEpisode, which either plays
 * the episode or enters "mock" play with the controls off and the unlock view shown.
 * startPlayMedia moves the one set of listeners, the media session and the shared controller from
 * the previous page's player unit to the new one, and waits on the adapter if that page is not yet
 * bound. State such as currentEpisodeId, currentEpisode, positionMs, isMockPlay and
 * maxFreeEpisodeId is shared by the pager, controller, media-button, dialog and lifecycle
 * callbacks.
 */
package com.daltedex.literaturemodule.shorts

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.v4.media.session.MediaSessionCompat
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.core.AppHostUrlEnvironment
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.shorts.adaper.ShortsPlayerAdapter
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayEntrance
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayRecord
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp
import com.daltedex.literaturemodule.shorts.contract.ShortsDetailView
import com.daltedex.literaturemodule.shorts.contract.ShortsPlayPresenter
import com.daltedex.literaturemodule.shorts.core.ShortsPlayerUnit
import com.daltedex.literaturemodule.shorts.listener.ShortsPageListener
import com.daltedex.literaturemodule.shorts.listener.ShortsFinishListener
import com.daltedex.literaturemodule.shorts.listener.IShortFavoriteListener
import com.daltedex.literaturemodule.shorts.listener.ShortsStateListener
import com.daltedex.literaturemodule.shorts.persenter.ShortsPresenter
import com.daltedex.literaturemodule.shorts.ui.ShortsPlayerControlView
import com.daltedex.literaturemodule.shorts.ui.ShortsPlayerFinishView
import com.daltedex.literaturemodule.shorts.ui.ShortsPlayerUnlockView
import com.daltedex.literaturemodule.shorts.ui.ShortsPlayerView
import com.daltedex.literaturemodule.shorts.ui.ShortsPlaylistsDialog
import com.daltedex.literaturemodule.shorts.ui.ShortsToast
import com.daltedex.literaturemodule.shorts.utils.ShortFavoriteManager
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.literaturemodule.shorts.utils.ShortsPlayTracker
import com.daltedex.literaturemodule.utils.CountFormatUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.PlayerManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.util.ErrorMessageProvider

/**
 * Acts as the presenter's view and also receives error-page retries, favorite changes and
 * bookshelf additions. mPresenter, mShortsEntrance and mShortsUsage exist only after onBundleReady
 * has accepted the entrance.
 */
class ShortsActivity :
    BaseMvpFragmentActivity<ShortsPlayPresenter>(),
    ShortsDetailView,
    PageListener,
    IShortFavoriteListener,
    IBookShelfListener {

    /**
     * Slides the head bar from one bar-height above its place down into place. Its duration is set
     * in setupHeadBarPadding from the final bar height.
     */
    private val mBarShowAnimation: Animation by lazy {
        TranslateAnimation(
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            0f,
            Animation.RELATIVE_TO_SELF,
            -1f,
            Animation.RELATIVE_TO_SELF,
            0f
        )
    }

    /**
     * Reverse of mBarShowAnimation: slides the head bar up by its own height. It runs while the
     * bar is being set to GONE.
     */
    private val mBarHideAnimation: Animation by lazy {
        TranslateAnimation(
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            -1f
        )
    }

    private val mSmartToast: ShortsToast by lazy { ShortsToast(this) }
    private val mErrorFragment: ErrorFragment by lazy { ErrorFragment.newInstance(this) }
    private val mPlayerAdapter: ShortsPlayerAdapter by lazy { ShortsPlayerAdapter(this) }
    /**
     * Media-button intents go to eventHandler. The player is attached in startPlayMedia and
     * detached in onDestroy. Because the block is lazy, it runs on first use, after eventHandler
     * (declared further down) has been initialised.
     */
    private val mMediaSessionConnector: MediaSessionConnector by lazy {
        MediaSessionConnector(MediaSessionCompat(this, "Joylit")).apply {
            setMediaButtonEventHandler(eventHandler)
        }
    }
    /**
     * Non-null only while a playlists dialog opened by showPlaylists is up. onDismissResult clears
     * it, and showPlayingEpisode uses it to move the dialog's selection.
     */
    private var playlistsDialog: ShortsPlaylistsDialog? = null

    /**
     * Set in onBundleReady. If the entrance is rejected they stay unset, and skipInit keeps
     * onDestroy from touching them.
     */
    private lateinit var mPresenter: ShortsPlayPresenter
    private lateinit var mShortsEntrance: ShortsPlayEntrance
    private lateinit var mShortsUsage: ShortsPlayTracker

    private var isTrailer = false
    /**
     * Number of window-inset callbacks seen so far. setupHeadBarPadding stops listening after more
     * than 10.
     */
    private var insetCount = 0
    /**
     * Id of the episode on screen. It is 0 until attachFirstPlayer or showPlayingEpisode sets it.
     */
    private var currentEpisodeId = 0
    private var currentEpisode: Episodes? = null
    /**
     * True while the episode on screen is locked. The page then shows the player with the time bar
     * and controls off, and play, drag and playlist taps reopen the unlock view instead of
     * playing.
     */
    private var isMockPlay = false
    /**
     * Start position in ms of the current episode. onPageSelected reuses it only when the same
     * episode is selected again.
     */
    private var positionMs = 0L
    /**
     * Set when onPause stopped a playing player, or when a player became ready while the activity
     * was not resumed. onResume consumes it.
     */
    private var wasPlayingOnPause = false
    /**
     * Set by addToFavorite, so that only a favorite change started from this screen's like button
     * shows a toast.
     */
    private var favoriteToastPending = false

    // Episode, unit and view currently bound to the playback listeners
    private var attachedEpisode: Episodes? = null
    private var currentUnit: ShortsPlayerUnit? = null
    private var attachedPlayerView: ShortsPlayerView? = null

    /**
     * Player of the unit bound by the last startPlayMedia. It is null before the first bind and
     * between a detach and the next bind.
     */
    private val currentPlayerOrNull: ExoPlayer? get() = currentUnit?.getPlayer()
    private val playerViewOrNull: ShortsPlayerView? get() = attachedPlayerView

    /**
     * Follows the finish view through finishCallback.onHiddenChanged. onPageSelected plays only
     * while it is true, and hideFinishView restores the player only while it is false.
     */
    private var isPageActive = true
    /**
     * Follows the unlock view's visibility callback. It gates media-button handling, the
     * controller shown after a dialog closes, and whether hideUnlockView acts.
     */
    private var controlsEnabled = true
    /**
     * Id of the first locked episode, which is the last page in the adapter, or -1 when no episode
     * is locked or none is loaded yet. appendFreeEpisodes and showShortsLoading use it to grow or
     * shrink the pager.
     */
    private var maxFreeEpisodeId = -1
    /**
     * Last index of the full episode list, not of the adapter. onPageSettled compares page
     * positions with it.
     */
    private var episodeIndexLimit = -1

    /**
     * Changes the like locally only when the trailer action reports success. For example,
     * likedStatus 1 with likeNumber 1500 becomes 0 and 1499, is reported, and is redrawn through
     * bindLikeButton.
     */
    private val trailerCallback: (Boolean) -> Unit = {
        if (it) {
            mPresenter.getShorts().run {
                if (likedStatus == 1) {
                    likedStatus = 0
                    likeNumber -= 1L
                } else {
                    likedStatus = 1
                    likeNumber += 1L
                }
                EventReporter.reportPath("short_trailer_like", mapOf("video_id" to shortsId, "result" to likedStatus))
                bindLikeButton(this)
            }
        }
    }

    /**
     * Callbacks from the unlock view. currentEpisode must be set before any of them fires.
     */
    private val unlockCallback = object : ShortsStateListener {
        // The current episode has just been unlocked. The presenter records it, the episodes that
        // are now reachable are appended to the pager, and the episode is played again, this time
        // unlocked.
        override fun onPositionChanged(unlockType: Int) {
            val episode = currentEpisode!!
            mPresenter.playEpisode(episode, unlockType)
            appendFreeEpisodes()
            playEpisode(episode)
            mSmartToast.showInfoToast()
        }

        override fun onReset() {
            // Asks the presenter for the series' purchase state again.
            mPresenter.fetchShortPurchase(mShortsEntrance.shortsId)
        }

        override fun onStart() {
            // Shows the unlock view for the current episode and brings the controls up with it.
            findViewById<ShortsPlayerUnlockView>(R.id.shorts_unlock)
                .show(mPresenter.getShorts(), currentEpisode!!)
            showControls()
        }

        override fun onVisibilityChanged(enable: Boolean) {
            controlsEnabled = enable
        }
    }

    /**
     * Callbacks from the finish page that ends the series.
     */
    private val finishCallback = object : ShortsFinishListener {
        override fun onNotifyClick() {
            ShortTrailerManager.requestVideoEndNotiPermission(this@ShortsActivity, mShortsEntrance.shortsId)
        }

        override fun onDiscoverClick() {
            ActivityLauncher.openHomeTabSlide(4)
        }

        override fun onSubscribeClick() {
            mPresenter.getShorts().run {
                ShortFavoriteManager.subscribeShort(this)
                EventReporter.reportPath("short_trailer_subscribe", mapOf("video_id" to shortsId, "source" to "end"))
            }
        }

        // When the finish page hides, the controller comes back and isPageActive becomes true, so
        // page selection plays again. While the page shows, the controller is hidden and
        // isPageActive is false.
        override fun onHiddenChanged(hidden: Boolean) {
            findViewById<ShortsPlayerControlView>(R.id.shorts_controller).run {
                if (hidden) show(false) else hide()
            }
            isPageActive = hidden
        }
    }

    /**
     * Gives the player view an error code and text. getErrorText maps the network codes 2001 and
     * 2002 to a connection message and every other code to a general one.
     */
    private val errorProvider = object : ErrorMessageProvider<PlaybackException> {
        override fun getErrorMessage(it: PlaybackException): Pair<Int, String> {
            return Pair(it.errorCode, getErrorText(it.errorCode))
        }
    }

    /**
     * Detects a drag that ends on the page it started from, which onPageSelected never reports.
     */
    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {

        // Page under the finger when the last drag started, or -1 before any drag.
        private var lastPosition = -1

        override fun onPageScrollStateChanged(state: Int) {
            // A drag records the starting page. When scrolling goes idle on that same page, the
            // drag is treated as a bounce against the edge or against the lock.
            when (state) {
                ViewPager2.SCROLL_STATE_IDLE -> {
                    val position = findViewById<ViewPager2>(R.id.shorts_player_pager).currentItem
                    if (position == lastPosition) {
                        onPageSettled(position)
                    }
                }

                ViewPager2.SCROLL_STATE_DRAGGING -> {
                    lastPosition = findViewById<ViewPager2>(R.id.shorts_player_pager).currentItem
                }
            }
        }

        override fun onPageSelected(position: Int) {
            // Starts the episode of the newly selected page. It resumes from positionMs only when
            // the page holds the episode already current, as after attachFirstPlayer or a restore;
            // otherwise it starts from 0. Nothing plays while the finish page is up.
            if (isPageActive) mPlayerAdapter.getEpisode(position)?.let {
                playSelectedEpisode(
                    it,
                    if (currentEpisodeId == it.episodeId) positionMs else 0L
                )
            }
        }

        // Dragged without changing page: re-check the lock or show the edge tip
        private fun onPageSettled(position: Int) {
            // On a locked current page the unlock view is offered again. Otherwise the first page
            // shows the false-state tip and the page at episodeIndexLimit shows the true-state
            // tip. Because episodeIndexLimit indexes the full list, the end tip appears only once
            // the adapter holds every episode.
            if (isMockPlay) {
                val episodes = mPlayerAdapter.getEpisode(position)
                if (episodes != null && episodes.episodeId == currentEpisodeId) {
                    checkUnlock()
                    return
                }
            }
            if (position == 0) {
                mSmartToast.showToastForState(false)
            } else if (position == episodeIndexLimit) {
                mSmartToast.showToastForState(true)
            }
        }
    }

    /**
     * One object serves as player listener, media-button handler, click listener, controller
     * listener, action interceptor, dialog dismiss callback and playlist listener. This lets
     * startPlayMedia add and remove it as a single unit.
     */
    private val eventHandler = object :
        Player.Listener,
        MediaSessionConnector.MediaButtonEventHandler,
        View.OnClickListener,
        ShortsPlayerControlView.VisibilityListener,
        ShortsPlayerControlView.ActionInterceptor,
        BaseDialogFragment.DismissCallback,
        ShortsPageListener {

        override fun onMediaButtonEvent(player: Player, mediaButtonEvent: Intent): Boolean {
            val keyEvent = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            // Any intent that carries a key event is consumed, even when it is ignored. The key
            // reaches the player view only when the activity is resumed, controls are enabled, the
            // episode is not locked, the finish page is not up, and the current episode is marked
            // playing.
            return if (keyEvent != null) {
                if (isActivityResumed() && controlsEnabled && !isMockPlay && isPageActive) {
                    if (currentEpisode?.isPlaying == true) {
                        playerViewOrNull?.dispatchKeyEvent(keyEvent)
                    }
                }
                true
            } else false
        }

        override fun onPlayerError(error: PlaybackException) {
            currentEpisode?.let {
                // Reports result 3 with ExoPlayer's error code and message, then shows the
                // controls so the retry action can be reached.
                mShortsUsage.reportPlayerResult(it, 3, error.errorCode, error.message)
            }
            showControls()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The end of an episode advances to the next one as a completed watch, which for
            // trailers also sends the watch_end action.
            if (playbackState == Player.STATE_ENDED) {
                playNextEpisode(true)
            }
        }

        override fun interceptRetry(): Boolean {
            // Handles retry only while the player view shows an error. It restarts the current
            // episode from positionMs and returns true, so the controller does not also retry.
            // Otherwise it returns false.
            if (playerViewOrNull?.isShowingError() == true) {
                currentEpisode?.let { startPlayMedia(false, it, positionMs) }
                return true
            }
            return false
        }

        override fun interceptPlay(): Boolean {
            // Stops play on a locked episode that is still on the current page and shows the
            // unlock flow instead. Returning true keeps the controller from starting the player.
            if (isMockPlay) {
                val episodes = mPlayerAdapter.getEpisode(findViewById<ViewPager2>(R.id.shorts_player_pager).currentItem)
                if (episodes != null && episodes.episodeId == currentEpisodeId) {
                    checkUnlock()
                    return true
                }
            }
            return false
        }

        override fun onDismissResult(byUser: Boolean) {
            // Clears the reference first, so that a later showPlayingEpisode does not update a
            // closed dialog. The controller comes back only when the episode is playable and the
            // finish page is not up.
            playlistsDialog = null
            if (controlsEnabled && !isMockPlay && isPageActive) {
                findViewById<ShortsPlayerControlView>(R.id.shorts_controller).show(false)
            }
            if (byUser) {
                mShortsUsage.reportPlaylistClick(currentEpisodeId, "close")
            }
        }

        override fun onEpisodeSelected(episodeId: Int) {
            // Choosing the locked episode already on screen only reopens the unlock flow, since
            // the pager is already on it. Any other choice moves playback to that episode.
            if (isMockPlay && episodeId == currentEpisodeId) {
                checkUnlock()
            } else {
                playEpisodeAt(episodeId)
            }
            mShortsUsage.reportPlaylistClick(episodeId, "chapter")
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                currentEpisode?.let { mShortsUsage.reportPlayerResult(it, 0) }
                // The screen is kept on while the player reports playing. The flag is dropped as
                // soon as playback pauses, ends or fails.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        override fun onClick(view: View) {
            // Taps that repeat on the same view within 1000 ms are ignored.
            if (DoubleClickChecker.isDoubleClick(1000L, view)) return

            mSmartToast.hideIfExpired()
            // The tapped view is compared with the current views by identity. The like view is
            // listened to for trailers through bindLikeButton, and otherwise only while the series
            // is not yet favorited.
            when (view) {
                findViewById<ImageButton>(R.id.shorts_bar_back) -> onExitRequested()
                findViewById<ShortsPlayerControlView>(R.id.shorts_controller).likeView -> {
                    if (isTrailer) onLikeRequestedForTrailer()
                    else {
                        addToFavorite()
                        mShortsUsage.reportMenuClick("like", currentPlayerOrNull)
                    }
                }
                // Either playlists button opens the same dialog. It is reported as an end-page
                // action when the finish page is showing, and as a menu action otherwise.
                findViewById<ManropeMediumTextView>(R.id.shorts_bar_playlists),
                findViewById<ShortsPlayerControlView>(R.id.shorts_controller).playlistsView -> {
                    if (findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).isShowing()) {
                        mShortsUsage.reportEndPage("playlist")
                    } else {
                        mShortsUsage.reportMenuClick("playlist", currentPlayerOrNull)
                    }
                    showPlaylists()
                }
            }
        }

        override fun onControllerVisibilityChanged(isFullscreen: Boolean, allowAutoHide: Boolean) {
            // isFullscreen true means the controller has hidden, so the window goes immersive and
            // the head bar slides away. The reverse brings the bar back and reports a menu show: 0
            // when it may auto-hide, 1 otherwise.
            setFullscreen(isFullscreen)
            if (isFullscreen) {
                mSmartToast.hideIfExpired()
                findViewById<ConstraintLayout>(R.id.shorts_head_bar).startAnimation(mBarHideAnimation)
                findViewById<ConstraintLayout>(R.id.shorts_head_bar).visibility = View.GONE
            } else {
                findViewById<ConstraintLayout>(R.id.shorts_head_bar).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.shorts_head_bar).startAnimation(mBarShowAnimation)
                mShortsUsage.reportMenuShow(if (allowAutoHide) 0 else 1, currentPlayerOrNull)
            }
        }

        override fun onAction(action: String) {
            mShortsUsage.reportMenuClick(action, currentPlayerOrNull)
        }
    }

    override fun onBookAdded(bookId: Long, shelfTime: Long) {
        // Passes whether the activity is resumed along with the added book.
        findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).markBookAdded(bookId, isActivityResumed())
    }

    override fun onShortSubscribed(shortsId: Long) {
        val shorts = mPresenter.getShorts()
        // Acts only on the series on screen. It marks the series subscribed, redraws the finish
        // page if it is up, and asks for notification permission only while the activity is in
        // front.
        if (shortsId == shorts.shortsId) {
            shorts.subscribedStatus = 1
            if (findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).isShowing()) {
                onFinishRecordRestored()
            }
            if (isActivityResumed()) ShortTrailerManager.requestNotiPermission(this)
        }
    }

    override fun onShortFavorited(shortsId: Long, favoritedTime: Long) {
        // Updates the series and the like button for this series only. The toast appears only when
        // addToFavorite set the pending flag.
        mPresenter.getShorts().run {
            if (shortsId == this.shortsId) {
                isFavorited = true
                this.favoritedTime = favoritedTime
                bindLikeState(true)
                if (favoriteToastPending) {
                    mSmartToast.showWarningToast()
                }
            }
        }
        // The flag is cleared whatever the id, so a request that went to another series cannot
        // toast later.
        favoriteToastPending = false
    }

    /**
     * Same as onShortFavorited but for removal: it clears favoritedTime, shows the unfavorited
     * button and the error toast.
     */
    override fun onShortFavoriteRemoved(shortsId: Long) {
        mPresenter.getShorts().run {
            if (shortsId == this.shortsId) {
                isFavorited = false
                favoritedTime = 0L
                bindLikeState(false)
                if (favoriteToastPending) {
                    mSmartToast.showErrorToast()
                }
            }
        }
        favoriteToastPending = false
    }

    /**
     * Binds the series header and the trailer or favorite like button, asks for purchase state,
     * and loads the finish cover. It then passes unlockFree to ShortsHelper as the episode limit
     * before initialising it.
     */
    override fun showShorts(short: Shorts) {
        short.loadTitle(findViewById<ShortsPlayerControlView>(R.id.shorts_controller).titleView)
        short.loadUpdated(findViewById<ShortsPlayerControlView>(R.id.shorts_controller).episodesView)
        bindLikeButton(short)
        bindLikeState(short.isFavorited)
        mPresenter.fetchShortPurchase(short.shortsId)
        findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).loadShortsCover(short)
        ShortsHelper.setEpisodeLimit(short.shortsId, short.unlockFree)
        ShortsHelper.initialize()
    }

    override fun showRecommendBooks(data: ShortsRcdBooksResp?) {
        findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).bindRecommend(data)
    }

    override fun showEpisodes(episodes: List<Episodes>) {
        // The adapter must be filled by applyFirstFreeEpisodes before attachFirstPlayer looks up
        // the saved episode's index in it.
        dismissLoading()
        setErrorVisible(false)
        val shorts = mPresenter.getShorts()
        // An entrance can ask for the series to be favorited on opening. This goes through
        // ShortFavoriteManager, so onShortFavorited updates the button, without a toast because no
        // request is pending.
        if (mShortsEntrance.autoFavorite && !shorts.isFavorited) {
            ShortFavoriteManager.addFavorite(shorts)
        }
        applyFirstFreeEpisodes()
        attachFirstPlayer()
    }

    override fun onPageResumed() {
        // Retry from the error page. While offline it returns and the error page stays.
        if (!NetworkUtils.isNetworkAvailable()) {
            return
        }
        setErrorVisible(false)
        mPresenter.playFromEntrance(mShortsEntrance)
    }

    override fun showShortsError() {
        dismissLoading()
        setErrorVisible(true)
    }

    override fun getPresenterClass(): Class<out ShortsPlayPresenter> {
        return ShortsPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_shorts
    }

    override fun initData() {
        mShortsUsage.reportVideoStart()
        mPresenter.playFromEntrance(mShortsEntrance)
    }

    override fun onBundleReady(bundle: Bundle?) {
        // The entrance must carry a standard series id, otherwise the activity ends at once.
        // skipInit tells onDestroy to skip its teardown, because the lateinit fields were never
        // set.
        val entrance = intent.getParcelableExtra<Parcelable>("entrance") as? ShortsPlayEntrance
        if (!with(Shorts) { (entrance?.shortsId ?: 0L).isStandardId() }) {
            skipInit = true
            finish()
            return
        }
        mPresenter = presenter!!
        mShortsEntrance = entrance!!
        mShortsUsage = ShortsPlayTracker(entrance)
        isTrailer = entrance.isTrailer()
        // From Android P, content may extend into the display cutout, which is what
        // setupHeadBarPadding pads for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.BLACK
        setupHeadBarPadding()
        setFullscreen(true)
    }

    override fun initViews() {
        findViewById<ViewPager2>(R.id.shorts_player_pager).run {
            // Keeps one page on each side of the current one bound, so a neighbouring episode's
            // view and player unit usually exist when it is selected. The page callback is
            // registered later, in attachFirstPlayer.
            offscreenPageLimit = 1
            orientation = ViewPager2.ORIENTATION_VERTICAL
            adapter = mPlayerAdapter
        }
        findViewById<ImageButton>(R.id.shorts_bar_back).setOnClickListener(eventHandler)
        findViewById<ShortsPlayerUnlockView>(R.id.shorts_unlock).setup(isTrailer, mShortsUsage, unlockCallback)
        findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).bind(
            findViewById<ManropeSemiBoldTextView>(R.id.shorts_bar_title),
            findViewById<ManropeMediumTextView>(R.id.shorts_bar_playlists),
            isTrailer,
            mShortsUsage,
            finishCallback
        )
        findViewById<ManropeMediumTextView>(R.id.shorts_bar_playlists).setOnClickListener(eventHandler)
        findViewById<ShortsPlayerControlView>(R.id.shorts_controller).setPlayerButton(
            findViewById<ImageButton>(R.id.shorts_player_button)
        )
        findViewById<ShortsPlayerControlView>(R.id.shorts_controller).playlistsView.setOnClickListener(eventHandler)
        findViewById<ShortsPlayerControlView>(R.id.shorts_controller).setActionInterceptor(eventHandler)
        BookShelfManager.addListener(getTag2(), this)
        ShortFavoriteManager.addListener(getTag2(), this)
    }

    override fun onBackPressed() {
        onExitRequested()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Block screenshots and screen recording in release builds
        if ("release" == AppHostUrlEnvironment.BuildType.RELEASE.type) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops here when onBundleReady rejected the entrance, since every field used below is
        // unset.
        if (skipInit) return
        // The final play report counts the episode as unlocked when none is current.
        val unlocked = currentEpisode?.let { ShortsHelper.canPlayEpisode(it) } ?: true
        mShortsUsage.reportVideoPlay(currentPlayerOrNull, unlocked)
        // The player is detached from the connector before the session is released.
        mMediaSessionConnector.setPlayer(null)
        mMediaSessionConnector.mediaSession.release()
        findViewById<ViewPager2>(R.id.shorts_player_pager).unregisterOnPageChangeCallback(pageCallback)
        mPlayerAdapter.release()
        PlayerManager.removeTag("VIDEO")
        mSmartToast.hideIfExpired(true)
        findViewById<ShortsPlayerUnlockView>(R.id.shorts_unlock).unregisterListener()
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView, null)
        BookShelfManager.removeListener(getTag2())
        ShortFavoriteManager.removeListener(getTag2())
    }

    /**
     * Pauses only a player that is actually playing, and remembers that for onResume. The play
     * record is saved on every pause.
     */
    override fun onPause() {
        super.onPause()
        currentPlayerOrNull?.run {
            if (isPlaying) {
                wasPlayingOnPause = true
                pause()
            }
        }
        saveReadRecord()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Replaces the entrance with the saved one, whose episodeId was set in
        // onSaveInstanceState. The presenter reloads that episode after an 800 ms delay on the
        // main thread.
        savedInstanceState.getParcelable<ShortsPlayEntrance>("entrance")?.let {
            mShortsEntrance = it
            isTrailer = it.isTrailer()
            Handler(Looper.getMainLooper()).postDelayed({
                presenter?.playFromEntrance(mShortsEntrance)
            }, 800)
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes only playback that onPause stopped, or that became ready while the activity was
        // not resumed.
        if (wasPlayingOnPause) {
            currentPlayerOrNull?.let { findViewById<ShortsPlayerControlView>(R.id.shorts_controller).resumePlay(it) }
        }
        wasPlayingOnPause = false
        ShortTrailerManager.handleNotiPermissionResult(this)
        // Redraws the finish page when a pending video-end notification has been handled while
        // that page is showing.
        if (ShortTrailerManager.handleVideoEndNotify(this, mShortsEntrance.shortsId) &&
            findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).isShowing()
        ) {
            onFinishRecordRestored()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the current episode in the entrance so that a restore opens that episode.
        mShortsEntrance.episodeId = currentEpisodeId
        outState.putParcelable("entrance", mShortsEntrance)
    }

    override fun showShortsLoading() {
        // Brings the pager in line with the current unlock state. It is skipped while
        // maxFreeEpisodeId is -1, that is, before episodes load or when none was locked at load.
        if (maxFreeEpisodeId == -1) return

        val episodes = mPresenter.getShorts().episodes ?: return
        val episodesId = episodes.firstOrNull { !ShortsHelper.canPlayEpisode(it) }?.episodeId
            ?: -1

        // For example, with the adapter ending at locked id 5: if the first locked id is now 8,
        // appendFreeEpisodes adds 6, 7 and 8. If nothing is locked any more, it appends to the end
        // of the series. If the first locked id is now 3, the pages after 3 are removed and
        // maxFreeEpisodeId becomes 3.
        if (episodesId == -1 || episodesId > maxFreeEpisodeId) {
            appendFreeEpisodes()
        } else if (episodesId < maxFreeEpisodeId) {
            // The first locked episode moved back: drop the episodes after it
            val index = mPlayerAdapter.countEpisodesAfter(episodesId)
            if (index > 0) {
                mPlayerAdapter.removeLast(index)
            }
            maxFreeEpisodeId = episodesId
        }
    }

    private fun isActivityResumed() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    override fun dismissLoading() {
        playerViewOrNull?.setLoading(false)
    }

    override fun showLoading() {
        playerViewOrNull?.setLoading(true)
    }

    fun needTopSpace(): Boolean {
        return false
    }

    override fun setTopSpaceWithCutout(view: View?) {
    }

    private fun saveReadRecord() {
        // Position is 0 when no player is bound. The finish flag lets a later session reopen the
        // finish page instead of an episode.
        val position = currentPlayerOrNull?.currentPosition ?: 0L
        mPresenter.restorePlayRecord(
            ShortsPlayRecord(
                currentEpisodeId,
                position,
                findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).isShowing()
            )
        )
    }

    /**
     * Loads the pager with every episode up to and including the first locked one, compared by id
     * and not by index. For example, with ids 1 to 10 where 4 is the first locked,
     * maxFreeEpisodeId is 4 and the pager holds 1 to 4, with the locked page last. If nothing is
     * locked, it holds all of them.
     */
    private fun applyFirstFreeEpisodes() {
        mPresenter.getShorts().episodes?.let { episodes ->
            episodeIndexLimit = episodes.lastIndex
            maxFreeEpisodeId = -1
            episodes
                .firstOrNull { !ShortsHelper.canPlayEpisode(it) }
                ?.let { maxFreeEpisodeId = it.episodeId }
            if (maxFreeEpisodeId >= 0) {
                mPlayerAdapter.setNewData(episodes.filter { it.episodeId <= maxFreeEpisodeId }.toMutableList())
            } else {
                mPlayerAdapter.setNewData(episodes.toMutableList())
            }
        }
    }

    /**
     * The page callback is registered only after the adapter is filled, so setNewData does not
     * trigger playback. currentEpisodeId and positionMs are set before playEpisode, so the
     * onPageSelected that a page jump causes resumes the saved position.
     */
    private fun attachFirstPlayer() {
        PlayerManager.addTag("VIDEO")
        findViewById<ViewPager2>(R.id.shorts_player_pager).registerOnPageChangeCallback(pageCallback)
        val pair = mPresenter.getCurrentEpisodeAndPosition()
        currentEpisodeId = pair.first?.episodeId ?: 0
        positionMs = pair.second
        playEpisode(pair.first, pair.second, true)
    }

    private fun showPlayError() {
        // With no network, error code 2001 is used so getErrorText picks the connection message.
        // Otherwise code 0 gives the general one.
        val errorCode = if (NetworkUtils.isNetworkAvailable()) 0 else 2001
        playerViewOrNull?.setCustomErrorMessage(getErrorText(errorCode))
        showControls()
    }

    private fun checkUnlock() {
        val unlockView = findViewById<ShortsPlayerUnlockView>(R.id.shorts_unlock)
        // If the unlock view reports that the current episode can be unlocked, it only refreshes
        // its state. Otherwise it is shown in full with the controls.
        if (unlockView.canUnlock(mPresenter.getShorts(), currentEpisode!!)) {
            unlockView.updateUnlock(mPresenter.getShorts(), currentEpisode!!)
        } else {
            unlockView.show(mPresenter.getShorts(), currentEpisode!!)
            showControls()
        }
    }

    private fun showControls() {
        // With no player view bound, the shared controller is forced visible, and the head bar and
        // window are switched as in a controller visibility change. Otherwise the bound player
        // view shows its own controller.
        if (playerViewOrNull == null) {
            val controller = findViewById<ShortsPlayerControlView>(R.id.shorts_controller)
            if (!controller.isShowing()) {
                controller.forceShow(false)
                eventHandler.onControllerVisibilityChanged(false, false)
            }
        } else {
            playerViewOrNull?.showControllerView()
        }
    }

    private fun onFinishRecordRestored() {
        // Recommendations are fetched only when markRecommendRequested returns true. The finish
        // page is always redrawn with the series.
        if (findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).markRecommendRequested()) {
            mPresenter.fetchFinishRcdBooks(mShortsEntrance.shortsId)
        }
        findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).showShorts(mPresenter.getShorts())
    }

    private fun hideFinishView() {
        // isPageActive is false only while the finish page is up, so only then is the player
        // brought back.
        if (!isPageActive) {
            findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).restorePlayer()
        }
    }

    private fun hideUnlockView() {
        // controlsEnabled is false while the unlock view is showing, so only then is there
        // anything to hide.
        if (!controlsEnabled) {
            findViewById<ShortsPlayerUnlockView>(R.id.shorts_unlock).hide()
        }
    }

    private fun setNavigationInset(inset: Int) {
        // The container takes the full real screen height and pads its bottom by the navigation
        // inset, and the finish view gets what remains. For example, 2400 px with a 126 px inset
        // leaves 2274 px.
        val screenHeight = ScreenUtil.getRealScreenSize(this)[1]
        findViewById<ConstraintLayout>(R.id.shorts_container).let {
            with(it.layoutParams) {
                height = screenHeight
            }
            // Assigning the params back makes the view lay out again with the new height.
            it.layoutParams = it.layoutParams
            it.setPadding(0, 0, 0, inset)
        }
        findViewById<ShortsPlayerControlView>(R.id.shorts_controller).setAnimation(inset)
        findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).setFinishHeight(
            screenHeight - inset
        )
    }

    private fun getErrorText(errorCode: Int): String {
        // 2001 and 2002 are network connection errors
        return ResUtils.getString(
            if (2001 == errorCode || 2002 == errorCode) {
                R.string.joy_shorts_021
            } else {
                R.string.joy_shorts_022
            }
        )
    }

    private fun setupHeadBarPadding() {
        // The top padding is the cutout height when there is one, and the status bar height
        // otherwise.
        val statusHeight = ScreenMatchUtils.getCutoutHeight(this).takeIf { it > 0 }
            ?: StatusBarUtil.getStatusBarHeight(this)
        val bottomPadding = DimenUtils.dpToPx(32F)
        val headBar = findViewById<ConstraintLayout>(R.id.shorts_head_bar)
        val params = headBar.layoutParams as ConstraintLayout.LayoutParams
        // The bar grows by the top inset plus 32 dp. For example, 100 px + 80 px + 96 px (32 dp at
        // density 3) = 276 px, which gives a 220 ms show animation and a 165 ms hide animation.
        params.height += statusHeight + bottomPadding
        headBar.layoutParams = params
        headBar.setPadding(0, statusHeight, 0, bottomPadding)
        findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).setTopPadding(statusHeight + DimenUtils.dpToPx(48F))
        val barHeight = params.height.toLong().toFloat()
        mBarShowAnimation.duration = (barHeight * 0.8F).toLong()
        mBarHideAnimation.duration = (barHeight * 0.6F).toLong()
        val screenSize = ScreenUtil.getRealScreenSize(this)
        findViewById<ViewPager2>(R.id.shorts_player_pager).let {
            val pagerParams = it.layoutParams as ConstraintLayout.LayoutParams
            // The pager and finish view first take the full real screen height. setNavigationInset
            // shrinks the finish view once a navigation bar inset is known.
            pagerParams.height = screenSize[1]
            it.layoutParams = pagerParams
        }
        findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).setFinishHeight(screenSize[1])
        // Stop listening once the navigation bar inset is known, or after 10 attempts
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val containsNav = insets.isVisible(WindowInsetsCompat.Type.navigationBars())
            // The bottom of the mandatory system gesture insets is used as the navigation height.
            // It counts only while the navigation bars are visible.
            val navHeight = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom
            insetCount++
            if (containsNav && navHeight > 0) {
                setNavigationInset(navHeight)
                ViewCompat.setOnApplyWindowInsetsListener(window.decorView, null)
            } else if (insetCount > 10) {
                ViewCompat.setOnApplyWindowInsetsListener(window.decorView, null)
            }
            // The insets are returned unconsumed, so the views still receive them.
            insets
        }
    }

    private fun bindLikeState(isFavorited: Boolean) {
        // Trailers use bindLikeButton instead. For a full series, once it is favorited the click
        // listener is removed, so the button cannot remove the favorite.
        if (isTrailer) {
            return
        }
        findViewById<ShortsPlayerControlView>(R.id.shorts_controller).likeView.let {
            if (isFavorited) {
                it.setOnClickListener(null)
                it.setText(R.string.joy_shorts_004)
                it.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shorts_liked, 0, 0)
            } else {
                it.setOnClickListener(eventHandler)
                it.setText(R.string.joy_shorts_003)
                it.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shorts_like, 0, 0)
            }
        }
    }

    private fun setFullscreen(isFullscreen: Boolean) {
        // Immersive mode hides both system bars and lays content out under them. Leaving it drops
        // the fullscreen and no-limits flags but keeps the layout-fullscreen flag, so content does
        // not move.
        if (isFullscreen) {
            val attributes = window.attributes
            attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.attributes = attributes
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            val attributes = window.attributes
            attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = attributes
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    private fun bindLikeButton(shorts: Shorts) {
        // Used only for trailers. The shown count is never below 1000: 250 likes are shown as the
        // formatted 1000.
        if (!isTrailer) {
            return
        }
        findViewById<ShortsPlayerControlView>(R.id.shorts_controller).likeView.let {
            it.setOnClickListener(eventHandler)
            it.text = CountFormatUtils.format(shorts.likeNumber.coerceAtLeast(1000L))
            if (shorts.likedStatus == 1) {
                it.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shorts_liked, 0, 0)
            } else {
                it.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shorts_like, 0, 0)
            }
        }
    }

    private fun showPlayingEpisode(
        episode: Episodes,
        progress: Long,
        force: Boolean,
        seam: Boolean
    ) {
        // Moves the isPlaying mark from the previous episode to this one. force means the episode
        // is locked: the time bar and controller are turned off rather than shown. seam is passed
        // on to the playlists dialog's selection.
        mShortsUsage.setEpisode(episode)
        currentEpisodeId = episode.episodeId
        currentEpisode?.isPlaying = false
        currentEpisode = episode.apply { isPlaying = true }
        positionMs = progress
        playlistsDialog?.updateSelection(currentEpisodeId, seam)
        findViewById<ManropeSemiBoldTextView>(R.id.shorts_bar_title).text = episode.realEpisodeTitle
        isMockPlay = force
        if (force) {
            findViewById<ShortsPlayerControlView>(R.id.shorts_controller).setTimeBarEnable(false)
            findViewById<ShortsPlayerControlView>(R.id.shorts_controller).hide()
        } else {
            findViewById<ShortsPlayerControlView>(R.id.shorts_controller).setTimeBarEnable(true)
            findViewById<ShortsPlayerControlView>(R.id.shorts_controller).show(true)
        }
    }

    private fun playEpisode(episode: Episodes?, startMs: Long = 0L, isInitial: Boolean = false) {
        // A null episode means there is no next episode. The presenter's current episode is
        // marked, and the finish page is shown with the controls.
        if (episode == null) {
            // No further episode: show the finish page
            showPlayingEpisode(mPresenter.getCurrentEpisode(), startMs, false, true)
            hideUnlockView()
            onFinishRecordRestored()
            showControls()
            return
        }
        hideFinishView()
        val index = mPlayerAdapter.indexOfEpisode(episode)
        val pager = findViewById<ViewPager2>(R.id.shorts_player_pager)
        // When the episode is already on the current page, no page change and so no onPageSelected
        // will occur, so it is played here, unless this is the first attach. Otherwise the pager
        // jumps without animation and onPageSelected plays it. An episode not in the adapter
        // (index -1) goes to page 0.
        if (index == pager.currentItem) {
            if (!isInitial) {
                playSelectedEpisode(episode, startMs)
            }
        } else {
            findViewById<ViewPager2>(R.id.shorts_player_pager).setCurrentItem(index.coerceAtLeast(0), false)
        }
    }

    private fun playSelectedEpisode(episode: Episodes, startMs: Long) {
        // The outgoing episode's play is reported first, with its own unlock state.
        currentEpisode?.let {
            val unlocked = ShortsHelper.canPlayEpisode(it)
            mShortsUsage.reportVideoPlay(currentPlayerOrNull, unlocked)
        }
        val locked = !ShortsHelper.canPlayEpisode(episode)
        showPlayingEpisode(episode, startMs, locked, false)
        // A locked episode pauses the old player and shows the unlock flow. Its page's player is
        // still bound in mock mode, without the ready callback, so it neither seeks nor resumes.
        if (locked) {
            currentPlayerOrNull?.pause()
            hideFinishView()
            checkUnlock()
            startPlayMedia(true, episode, startMs)
            return
        }
        hideUnlockView()
        // An invalid episode shows a toast and is skipped in favor of the next one.
        if (!episode.isValid()) {
            mSmartToast.showPlainToast()
            playNextEpisode()
            return
        }
        startPlayMedia(false, episode, startMs)
    }

    private fun playNextEpisode(completed: Boolean = false) {
        // Only a completed trailer episode sends watch_end. Skips and invalid episodes just
        // advance.
        if (completed && isTrailer) {
            ShortTrailerManager.doShortsAction(mShortsEntrance.shortsId, currentEpisodeId, "watch_end")
        }
        // getEpisodeAt with the current id gives the following episode, or null at the end, which
        // opens the finish page.
        playEpisode(mPresenter.getEpisodeAt(currentEpisodeId))
    }

    private fun startPlayMedia(isMock: Boolean, episode: Episodes, positionMs: Long) {
        // Unbinds the previous unit completely before binding another. Its listener is removed and
        // it is paused, then the view loses its player, its unit is released, and the view's
        // controller, listeners, error state and loading state are cleared.
        if (attachedEpisode != null) {
            currentUnit?.let { unit ->
                unit.getPlayer()?.removeListener(eventHandler)
                unit.pause()
            }
            attachedPlayerView?.let { view ->
                view.setPlayer(null)
                currentUnit?.release()
                view.setControllerVisibilityListener(null)
                view.setActionInterceptor(null)
                view.attachController(null)
                view.setErrorMessageProvider(null)
                view.setCustomErrorMessage(null)
                view.setLoading(false)
            }
            attachedEpisode = null
            currentUnit = null
            attachedPlayerView = null
        }
        val pair = mPlayerAdapter.findPlayerAndView(episode)
        // Binding requires the adapter to have both the player unit and the view for this
        // episode's page. Otherwise the call waits for that page.
        if (pair.first != null && pair.second != null) {
            ShortsPlayTracker.markPlayStart()
            attachedEpisode = episode
            currentUnit = pair.first
            attachedPlayerView = pair.second
            pair.second?.let { view ->
                view.attachController(findViewById<ShortsPlayerControlView>(R.id.shorts_controller))
                view.setControllerVisibilityListener(eventHandler)
                view.setActionInterceptor(eventHandler)
                view.setErrorMessageProvider(errorProvider)
            }
            pair.first?.let { unit ->
                unit.startPlayback()
                unit.getPlayer()?.let { player ->
                    player.addListener(eventHandler)
                    // The new player becomes the one the media session and its button events
                    // control.
                    mMediaSessionConnector.setPlayer(player)
                    pair.second?.setPlayer(player)
                }
                // Mock play stops here, so a locked episode is never sought or resumed.
                if (isMock) {
                    return
                }
                unit.whenReady { player: ExoPlayer?, code: Int ->
                    if (code == 0) {
                        if (positionMs > 0L && player != null) {
                            player.seekTo(positionMs)
                        }
                        if (isActivityResumed()) {
                            if (player != null) {
                                findViewById<ShortsPlayerControlView>(R.id.shorts_controller).resumePlay(player)
                            }
                        } else {
                            wasPlayingOnPause = true
                        }
                    } else {
                        showPlayError()
                        currentEpisode?.let { mShortsUsage.reportPlayerResult(it, code) }
                    }
                }
            }
            return
        }
        waitPlayerAttached(isMock, episode, positionMs)
    }

    private fun waitPlayerAttached(isMock: Boolean, episode: Episodes, positionMs: Long) {
        val index = mPlayerAdapter.indexOfEpisode(episode)
        // The adapter runs the callback once that page is bound. The callback is ignored if the
        // user has moved to another episode in the meantime.
        mPlayerAdapter.setPendingCallback(index) {
            if (currentEpisodeId == episode.episodeId) {
                startPlayMedia(isMock, episode, positionMs)
            }
        }
    }

    private fun playEpisodeAt(episodeId: Int) {
        currentPlayerOrNull?.pause()
        // Pauses first, so the old episode stops even when the target turns out to be on the
        // current page.
        playEpisode(mPresenter.getNextEpisode(episodeId))
    }

    private fun setErrorVisible(visible: Boolean) {
        // Only showing the error replaces the container with the error fragment. Hiding only
        // changes visibility.
        findViewById<FrameLayout>(R.id.shorts_error_view).visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            FragmentUtils.replaceFragment(supportFragmentManager, R.id.shorts_error_view, mErrorFragment)
        }
    }

    private fun showPlaylists() {
        val dialog = ShortsPlaylistsDialog.show(
            supportFragmentManager,
            mPresenter.getShorts(),
            currentEpisodeId,
            findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).isShowing(),
            eventHandler
        )
        // If the dialog does not open, the controller and the reference stay as they were.
        if (dialog != null) {
            playlistsDialog = dialog
            findViewById<ShortsPlayerControlView>(R.id.shorts_controller).hide()
            playlistsDialog?.setDismissCallback(eventHandler)
        }
    }

    private fun onLikeRequestedForTrailer() {
        // The action is the opposite of the current like state. The local count changes only when
        // trailerCallback receives success.
        val action = if (mPresenter.getShorts().likedStatus == 1) "like_cancel" else "like"
        ShortTrailerManager.doShortsAction(
            mShortsEntrance.shortsId,
            actionType = action,
            callback = trailerCallback
        )
    }

    private fun appendFreeEpisodes() {
        // Nothing happens while no locked episode bounds the pager.
        if (maxFreeEpisodeId < 0) {
            return
        }
        val newEpisodes = ArrayList<Episodes>()
        var stop: Boolean
        // Walks forward from the current last page, adding each following episode up to and
        // including the next locked one. For example, if page 4 was just unlocked and 5 is free
        // and 6 locked, it adds 5 and 6 and sets maxFreeEpisodeId to 6. The walk also stops at the
        // end of the series.
        do {
            stop = true
            mPresenter.getEpisodeAt(maxFreeEpisodeId)?.let {
                maxFreeEpisodeId = it.episodeId
                newEpisodes.add(it)
                stop = !ShortsHelper.canPlayEpisode(it)
            }
        } while (!stop)
        if (newEpisodes.isNotEmpty()) {
            mPlayerAdapter.appendEpisodes(newEpisodes)
        }
    }

    private fun addToFavorite() {
        val shorts = mPresenter.getShorts()
        // The flag is set before the request, so the favorite callback knows to show a toast.
        favoriteToastPending = true
        ShortFavoriteManager.addFavorite(shorts)
    }

    private fun onExitRequested() {
        // The back action is reported as an unlock, end-page or menu action, depending on which
        // view is showing.
        currentPlayerOrNull?.pause()
        if (findViewById<ShortsPlayerUnlockView>(R.id.shorts_unlock).isShowing()) {
            mShortsUsage.reportChapterUnlock("back")
        } else if (findViewById<ShortsPlayerFinishView>(R.id.shorts_finish).isShowing()) {
            mShortsUsage.reportEndPage("back")
        } else {
            mShortsUsage.reportMenuClick("back", currentPlayerOrNull)
        }
        this.finish()
    }
}
