/*
 * Runs a reading-reward page for one book in up to three modes: an optional video preview, a timed
 * reading countdown over a scrolling list of book text, and a completion screen. applyMode
 * switches between them, and pageMode decides what onPause, onResume, showLoading, the countdown
 * and auto-scroll are allowed to do. Book and task data are read from WelfareManager in
 * onBundleReady, which must run before initViews and initData because both use the lateinit book.
 * Text items arrive through onWelfareListLoaded, and a CountDownTimer plus a main-thread Handler
 * drive the countdown text and a slow automatic scroll. When the countdown ends, claimReward asks
 * WelfareManager for the reward. Continuing to the reader first saves a scroll position through
 * the presenter and then opens the reader from onWelfareRewardClaimed.
 */
package com.daltedex.literaturemodule.welfare

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.imageloader.transform.ImageTransformOptions
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProMediumTextView
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRange
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.shorts.ui.ShortsPlayerView
import com.daltedex.literaturemodule.utils.CountFormatUtils
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.adapter.WelfareBookAdapter
import com.daltedex.literaturemodule.welfare.bean.TextBlock
import com.daltedex.literaturemodule.welfare.bean.WelfareBookVideo
import com.daltedex.literaturemodule.welfare.bean.WelfareMultiItem
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity
import com.daltedex.literaturemodule.welfare.contract.ReadPageWelfareCallback
import com.daltedex.literaturemodule.welfare.contract.WelfareListCallback
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.dialog.WelfareRetentionDialog
import com.daltedex.literaturemodule.welfare.presenter.WelfareBookPresenter
import com.daltedex.literaturemodule.welfare.view.WelfareReadingView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.util.ErrorMessageProvider
import app.util.dimen.DimenUtils

class WelfareBookActivity : BaseMvpFragmentActivity<ReadPageWelfareCallback>(),
    WelfareListCallback, IBookShelfListener, PageListener {

    companion object {
        const val EXTRA_TASK = "extra_task"
        /**
         * Handler message codes: one advances the video preview countdown and the other starts the
         * next automatic scroll step; both are sent to messageHandler.
         */
        const val MSG_VIDEO_PROGRESS = 10048
        const val MSG_AUTO_SCROLL = 10084

        /**
         * Page modes in the order a visit normally passes through them; pageMode holds the current
         * one.
         */
        private const val PAGE_MODE_VIDEO_PLAY = 1
        private const val PAGE_MODE_READ_COUNTDOWN = 2
        private const val PAGE_MODE_COMPLETE = 3

        /**
         * Item types stored in WelfareMultiItem: the book header at position 0, text blocks, and a
         * guide item appended after the reward is requested. getScrollTarget also reuses
         * ITEM_TYPE_GUIDE as a marker value.
         */
        private const val ITEM_TYPE_BOOK = 1
        private const val ITEM_TYPE_TEXT = 2
        private const val ITEM_TYPE_GUIDE = 3
    }

    /**
     * Runs on the main looper, so both callbacks touch views directly; every pending message is
     * removed by message code before a new one is sent.
     */
    private val messageHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_VIDEO_PROGRESS -> onVideoTick()
                MSG_AUTO_SCROLL -> autoScroll()
            }
        }
    }

    /**
     * Built lazily on first access, which happens in prepareVideo, after all property initializers
     * have run, so playerListener is already set when it is attached here. onDestroy only touches
     * the player when bookVideo exists, so it is never built for pages without a video.
     */
    private val player: ExoPlayer by lazy {
        ExoPlayer.Builder(this).build()
            .also {
                // The true flag lets ExoPlayer manage audio focus itself, and
                // setHandleAudioBecomingNoisy pauses playback when audio output becomes noisy, for
                // example when headphones are unplugged.
                it.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    true
                )
                it.setHandleAudioBecomingNoisy(true)
                it.addListener(playerListener)
            }
    }

    /**
     * Maps any playback error to its own error code paired with one fixed localized message, which
     * the player view displays.
     */
    private val errorMessageProvider: ErrorMessageProvider<PlaybackException> =
        ErrorMessageProvider {
            android.util.Pair(it.errorCode, ResUtils.getString2(R.string.joy_welfare_033))
        }

    private val readAdapter by lazy { WelfareBookAdapter() }

    private val readLayoutManager by lazy { LinearLayoutManager(this) }

    /**
     * Keeps the volume icon, play button, screen-on flag and preview countdown in step with the
     * player.
     */
    private val playerListener = object : Player.Listener {
        override fun onVolumeChanged(volume: Float) {
            findViewById<AppCompatImageView>(R.id.playVolume).setImageResource(
                if (volume == 0f) R.drawable.ic_welfare_game_volume_off
                else R.drawable.ic_welfare_game_volume_on)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // When the video plays to its end, the page moves to the reading countdown;
            // onPageResumed then requests the text list, which onWelfareListLoaded ignores while
            // still in video mode.
            if (playbackState == Player.STATE_ENDED) {
                videoWatched = true
                applyMode(PAGE_MODE_READ_COUNTDOWN)
                onPageResumed()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // While playing, the play button is hidden and the screen stays on. A pause in the
            // ready state shows the play button again, while buffering, idle or ended states only
            // release the screen-on flag.
            if (isPlaying) {
                findViewById<View>(R.id.playAction).visibility = View.GONE
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else if (player.playbackState == Player.STATE_READY) {
                findViewById<View>(R.id.playAction).visibility = View.VISIBLE
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        // Recomputes the preview countdown whenever playback state or play/pause changes, so the
        // tick loop in onVideoTick restarts after a pause or buffer.
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_IS_PLAYING_CHANGED)) {
                onVideoTick()
            }
        }
    }

    private lateinit var taskEntity: WelfareTaskEntity

    private lateinit var book: Book

    private var bookVideo: WelfareBookVideo? = null

    private var onShelf = false

    /**
     * Set from the half-reward result in claimReward; when true, closing the completion page sets
     * WelfareManager.hasLoaded.
     */
    private var rewardGranted = false

    /**
     * 剩余阅读秒数
     */
    private var rewardSeconds = 0

    /**
     * 预览结束
     */
    private var previewFinished = false

    /**
     * 领取了奖励
     */
    private var rewardRequested = false

    /**
     * 完成奖励领取
     */
    private var rewardDone = false

    /**
     * 返回任务键值
     */
    private var taskSource: String = ""

    /**
     * 预览视频时长
     */
    private var previewDuration = 5

    /**
     * 预览视频秒数
     */
    private var previewSeconds = 0

    /**
     * 翻页倒计时任务
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * 书籍时长
     */
    private var bookInterval = 30

    /**
     * 已阅读的数
     */
    private var readCount = 0

    /**
     * 页面模式
     */
    private var pageMode = PAGE_MODE_VIDEO_PLAY

    /**
     * 页面开始时间
     */
    private var startTime3 = 0L

    /**
     * 恢复时继续播放
     */
    private var pendingPlay = false

    /**
     * 是否加载数据
     */
    private var dataLoaded = false

    /**
     * 视频已播放秒数
     */
    private var elapsedSeconds = 0

    /**
     * 是否挽留
     */
    private var retentionShown = false

    /**
     * 视频是否播放完毕
     */
    private var videoWatched = false

    /**
     * 是否继续阅读
     */
    private var readContinued = false

    /**
     * 完成页按钮动画
     */
    private var finishAnimator: AnimatorSet? = null

    override fun getPresenterClass(): Class<WelfareBookPresenter> {
        return WelfareBookPresenter::class.java
    }

    override fun getLayoutResId(): Int = R.layout.activity_welfare_book

    /**
     * The loading overlay is suppressed during the video preview and only shown in the reading and
     * completion modes.
     */
    override fun showLoading() {
        if (pageMode != PAGE_MODE_VIDEO_PLAY) {
            super.showLoading()
        }
    }

    override fun dismissLoading() {
        if (pageMode != PAGE_MODE_VIDEO_PLAY) {
            super.dismissLoading()
        }
    }

    /**
     * Re-applies the immersive window style each time the window regains focus, so the bars and
     * background stay as applyMode left them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyStatusBarStyle()
        }
    }

    /**
     * In video mode the player is prepared first. The adapter is then reset to hold only the book
     * header at position 0, which text items are later appended after, and the presenter is asked
     * for content. This visit is also recorded by adding the book to the day's welfare book task.
     */
    override fun initViews() {
        if (pageMode == PAGE_MODE_VIDEO_PLAY) {
            prepareVideo()
        }
        readAdapter.setNewData(mutableListOf())
        readAdapter.addData(WelfareMultiItem(book, ITEM_TYPE_BOOK))
        presenter?.onBookLoaded(book)
        // Start time for the "time" field of every event, reported in whole seconds by
        // buildEventParams.
        startTime3 = SystemClock.elapsedRealtime()
        ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)

        AppStateCache.refreshDayIfNew()
        val welfareBookTask = AppStateCache.getWelfareBookTask()
        welfareBookTask.addBook(book.bookId)
        AppStateCache.saveWelfareBookTask()
    }

    override fun initData() {
        // Computes remaining seconds and fills the label for the current mode before any tick
        // arrives.
        updateRemaining()
        refreshCountdownText()
        if (pageMode == PAGE_MODE_VIDEO_PLAY) {
            // The player view and the preview click targets are only wired up when a video is
            // shown.
            findViewById<ShortsPlayerView>(R.id.playView).apply {
                player = this@WelfareBookActivity.player
                setErrorMessageProvider(this@WelfareBookActivity.errorMessageProvider)
            }
            findViewById<View>(R.id.playClickArea).setOnClickListener(this)
            findViewById<AppCompatImageView>(R.id.playVolume).setOnClickListener(this)
        }
        findViewById<RecyclerView>(R.id.readRecycler).apply {
            // Item animations are turned off, so items appended during reading do not animate in.
            itemAnimator = null
            layoutManager = readLayoutManager
            adapter = readAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // When the list settles, another auto-scroll step is queued after 1 second unless
                // one is already pending (keep = true). When the user starts dragging, auto-scroll
                // is cancelled, so manual scrolling always wins until the list stops again.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            if (dataLoaded) {
                                recordScrollPosition()
                            }
                            scheduleAutoScroll(1000L, true)
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            stopScrolling()
                        }
                    }
                }
            })
        }
        // The continue-reading button inside the book header only works once; after readContinued
        // is set, further taps are ignored.
        readAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (!readContinued) {
                when (view.id) {
                    R.id.bookReading -> {
                        continueReading(0)
                    }
                }
            }
        }

        findViewById<AppCompatImageView>(R.id.closeAction).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.finishClose).setOnClickListener(this)
        findViewById<ManropeSemiBoldTextView>(R.id.finishReading).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.finishAdding).setOnClickListener(this)

        // Registered with this activity as the lifecycle owner and removed again in onDestroy.
        BookShelfManager.addListener(this, this)
    }

    /**
     * Reads the source tag from the intent, defaulting to "task", then loads the current task and
     * book from WelfareManager. If either is missing, the page closes and skipInit makes onDestroy
     * skip its teardown.
     */
    override fun onBundleReady(savedInstanceState: Bundle?) {
        taskSource = intent.getStringExtra(EXTRA_TASK) ?: "task"
        val entity = WelfareManager.getNewBookTask()
        val workBook = WelfareManager.currentBook
        if (entity != null && workBook != null) {
            taskEntity = entity
            book = workBook
            bookVideo = book.videoInfo?.takeIf { it.isValid() }
            // A negative skip time from config becomes 0; with 0, applyMode shows the close button
            // at once instead of a preview countdown.
            previewDuration = EzUtil.newBookVideoSkipTime.coerceAtLeast(0)
            // Uses the first task's extra interval only when it is positive; for example, 0 or a
            // missing value keeps the default of 30 seconds.
            bookInterval = entity.tasks?.firstOrNull()?.extraBookInterval?.takeIf {
                it.toInt() > 0
            }?.toInt() ?: bookInterval
            onShelf = book.shelfed
            TextPageLayout.updateStyle(book.isWesternLanguage())
            // The local value shadows the pageMode field; applyMode stores it. A book without a
            // valid video starts directly in reading countdown mode.
            val pageMode = if (bookVideo == null) PAGE_MODE_READ_COUNTDOWN else PAGE_MODE_VIDEO_PLAY
            applyMode(pageMode)
        } else {
            skipInit = true
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // In video mode the pause is remembered in pendingPlay only if the video was actually
        // playing. In reading mode the countdown is cancelled and auto-scroll stopped; onResume
        // restarts both.
        when (pageMode) {
            PAGE_MODE_VIDEO_PLAY -> {
                if (player.isPlaying) {
                    pendingPlay = true
                    player.pause()
                }
            }
            PAGE_MODE_READ_COUNTDOWN -> {
                cancelCountdown()
                stopScrolling()
            }
            else -> {

            }
        }
    }

    override fun onResume() {
        super.onResume()
        when (pageMode) {
            PAGE_MODE_VIDEO_PLAY -> {
                // Playback resumes only if it was playing at pause time or if prepareVideo ran
                // before the activity was resumed.
                if (pendingPlay) {
                    player.play()
                }
                pendingPlay = false
            }
            PAGE_MODE_READ_COUNTDOWN -> {
                // Restarts the countdown from the stored readCount, so time spent paused does not
                // count. Both calls check their own guards and do nothing if data is not loaded or
                // the dialog is open.
                startReadCountdown()
                scheduleAutoScroll(1000L, false)
            }
            else -> {

            }
        }
    }

    // 屏蔽返回键
    override fun onBackPressed() {}

    override fun onViewClick(v: View) {
        // After the user chose to continue reading, all buttons are ignored, so the read position
        // is not saved twice.
        if (readContinued) return
        when (v.id) {
            R.id.playVolume -> {
                val eventParams = buildEventParams(false, false)
                // Toggles between muted and full volume; the reported type is 1 when unmuting and
                // 0 when muting.
                if (player.volume == 0f) {
                    eventParams["type"] = 1
                    player.volume = 1f
                } else {
                    eventParams["type"] = 0
                    player.volume = 0f
                }
                EventReporter.reportPath("rewards_book_video_volume", eventParams)
            }
            R.id.playClickArea -> {
                // With media set, a player left in the idle state (ExoPlayer returns there after a
                // playback error) is prepared again before play is called.
                if (player.currentMediaItem != null) {
                    if (player.playbackState == Player.STATE_IDLE) {
                        player.prepare()
                    }
                    player.play()
                } else {
                    // 未加载播放
                    val resume = findViewById<View>(R.id.playAction).visibility == View.VISIBLE
                    if (resume) {
                        player.play()
                    }
                }
            }
            // The close button appears in video mode only once the preview countdown has ended.
            // There it skips the rest of the video and starts the reading countdown; in reading
            // mode it goes to the completion page if the reward is done, or otherwise opens the
            // retention dialog.
            R.id.closeAction -> {
                val eventParams = buildEventParams(true, true)
                eventParams["status"] = if (rewardDone) 1 else 0
                if (pageMode == PAGE_MODE_VIDEO_PLAY) {
                    EventReporter.reportPath("rewards_book_video_close", eventParams)
                    player.pause()
                    applyMode(PAGE_MODE_READ_COUNTDOWN)
                    onPageResumed()
                } else {
                    EventReporter.reportPath("rewards_read_browsing_page_close", eventParams)
                    if (rewardDone) {
                        applyMode(PAGE_MODE_COMPLETE)
                    } else {
                        showRetentionDialog()
                    }
                }
            }
            R.id.finishClose -> {
                EventReporter.reportPath(
                    "rewards_read_browsing_end_page_close", buildEventParams(false, true))
                // rewardGranted is only true when claimReward saw a half sign-in reward and
                // WelfareRewardDelegate reported an unfinished book task.
                if (rewardGranted) {
                    WelfareManager.hasLoaded = true
                }
                finishPage()
            }
            R.id.finishReading -> {
                continueReading(1)
            }
            R.id.finishAdding -> {
                EventReporter.reportPath(
                    "rewards_read_browsing_page_add_click", buildEventParams(false, true))
                BookShelfManager.addShelf(book)
            }
            else -> {

            }
        }
    }

    /**
     * onShelf is always updated, so a later bindFinishPage hides the add button. The visible
     * button is only restyled as added and made unclickable when the completion page is already
     * showing.
     */
    override fun onBookAdded(bookId: Long, groupId: Long) {
        if (book.bookId == bookId) {
            onShelf = true
            if (pageMode == PAGE_MODE_COMPLETE) {
                if (findViewById<LinearLayout>(R.id.finishAdding).visibility == View.VISIBLE){
                    findViewById<LinearLayout>(R.id.finishAdding).isClickable = false
                    findViewById<AppCompatImageView>(R.id.finishAddingIv).setImageResource(R.drawable.ic_welfare_book_added)
                    findViewById<ManropeSemiBoldTextView>(R.id.finishAddingTv).setText(R.string.joy_reader_004)
                    findViewById<ManropeSemiBoldTextView>(R.id.finishAddingTv).alpha = 0.4f
                }

            }
        }
    }

    /**
     * Text arriving during the video preview is dropped; onPageResumed requests it again once the
     * page switches to reading. Items are appended after the book header. An empty list, or one
     * for another book, is ignored and leaves dataLoaded unchanged.
     */
    override fun onWelfareListLoaded(bookId: Long, itemList: List<WelfareMultiItem>) {
        if (pageMode == PAGE_MODE_VIDEO_PLAY) {
            return
        }
        if (book.bookId == bookId && itemList.isNotEmpty()) {
            dataLoaded = true
            // If the reward was already requested, for example on a reload after an error, the
            // guide item is appended at the end and the countdown is not restarted.
            if (rewardRequested) {
                val items = itemList.toMutableList().apply {
                    add(WelfareMultiItem(Any(), ITEM_TYPE_GUIDE))
                }
                readAdapter.addData(items)
            } else {
                readAdapter.addData(itemList)
                startReadCountdown()
            }
            scheduleAutoScroll(1000L, false)
        }
    }

    /**
     * Shows an error fragment that receives this activity as its PageListener. Clearing dataLoaded
     * blocks both the countdown and auto-scroll through their guards.
     */
    override fun onWelfareStateLoaded(bookId: Long) {
        if (book.bookId == bookId) {
            findViewById<FrameLayout>(R.id.errorContainer).visibility = View.VISIBLE
            FragmentUtils.replaceFragment(supportFragmentManager,
                R.id.errorContainer, ErrorFragment.FACTORY.create(this))
            dataLoaded = false
        }
    }

    /**
     * Acts only after continueReading set readContinued. It then opens the reader at the given
     * saveTime with this book's recommend, shelf and model flags, and closes the page.
     */
    override fun onWelfareRewardClaimed(bookId: Long, saveTime: Long) {
        if (readContinued) {
            ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
            val bookReadEntrance = BookReadEntrance(
                bookId,
                saveTime,
                isRecommend = book.source == "RECOMMEND",
                isShelfCrs = book.crs == 1,
                ntuModel = book.ntuModel)
            ActivityLauncher.startReader(this, bookReadEntrance)
            finishPage()
        }
    }

    /**
     * Hides the error view, rebinds the header item and asks the presenter for the book content
     * again; this runs on the switch from video to reading and through the PageListener callback.
     */
    override fun onPageResumed() {
        findViewById<FrameLayout>(R.id.errorContainer).visibility = View.GONE
        readAdapter.notifyItemChanged(0)
        presenter?.onBookLoaded(book)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nothing below was set up when onBundleReady found no task or book.
        if (skipInit) {
            return
        }
        // The player is only stopped and released when a video existed, which also avoids building
        // the lazy player just to release it.
        if (bookVideo != null) {
            player.stop()
            player.release()
            player.removeListener(playerListener)
            messageHandler.removeMessages(MSG_VIDEO_PROGRESS)
        }
        findViewById<ManropeSemiBoldTextView>(R.id.finishReading).also {
            if (it as? View != null) {
                it.clearAnimation()
            }
        }
        // The pulsing animation on the continue button repeats forever, so it must be cancelled
        // here.
        finishAnimator?.cancel()
        finishAnimator = null
        BookShelfManager.removeListener(this)
    }

    /**
     * Stores the new mode first, because applyStatusBarStyle and the other helpers read pageMode.
     * Each branch sets which header views are visible and reports a show event for that mode.
     */
    private fun applyMode(pageMode: Int) {
        this.pageMode = pageMode
        when (pageMode) {
            PAGE_MODE_VIDEO_PLAY -> {
                applyStatusBarStyle()
                findViewById<ConstraintLayout>(R.id.playContainer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.closeContainer).setBackgroundResource(R.drawable.shape_welfare_game)
                findViewById<ManropeRegularTextView>(R.id.closePreview).visibility = View.VISIBLE
                findViewById<View>(R.id.closePreviewSplit).visibility = View.VISIBLE
                // With a positive preview duration, the seconds label replaces the close button
                // until onVideoTick reaches 0; otherwise the close button is shown immediately.
                if (previewDuration > 0) {
                    findViewById<ManropeMediumTextView>(R.id.closePreviewTime).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.closeAction).visibility = View.GONE
                } else {
                    showPreviewEnded()
                }
                findViewById<ManropeRegularTextView>(R.id.closeReward).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.closeAction).setImageResource(R.drawable.ic_welfare_game_close)
                EventReporter.reportPath(
                    "rewards_book_video_show", buildEventParams(false, false))
            }
            PAGE_MODE_READ_COUNTDOWN -> {
                applyStatusBarStyle()
                findViewById<ConstraintLayout>(R.id.playContainer).visibility = View.GONE
                findViewById<LinearLayout>(R.id.closeContainer).setBackgroundResource(R.drawable.shape_welfare_book)
                findViewById<ManropeRegularTextView>(R.id.closePreview).visibility = View.GONE
                findViewById<View>(R.id.closePreviewSplit).visibility = View.GONE
                findViewById<ManropeMediumTextView>(R.id.closePreviewTime).visibility = View.GONE
                findViewById<ManropeRegularTextView>(R.id.closeReward).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.closeAction).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.closeAction).setImageResource(R.drawable.ic_welfare_book_close)
                EventReporter.reportPath(
                    "rewards_read_browsing_page_show", buildEventParams(true, true))
            }
            // Completion stops auto-scroll and shows the finish overlay on top of the list; the
            // countdown is not cancelled here.
            PAGE_MODE_COMPLETE -> {
                stopScrolling()
                findViewById<ConstraintLayout>(R.id.finishContainer).visibility = View.VISIBLE
                bindFinishPage()
                EventReporter.reportPath(
                    "rewards_read_browsing_end_page_show", buildEventParams(true, true))
            }
        }
    }

    /**
     * Remaining time for the current mode, never below 0. For example, a 5 s preview with 3 s
     * elapsed leaves 2, and a 30 s interval with 12 s read leaves 18.
     */
    private fun updateRemaining() {
        when {
            pageMode == PAGE_MODE_VIDEO_PLAY -> {
                previewSeconds = (previewDuration - elapsedSeconds).coerceAtLeast(0)
            }
            else -> {
                rewardSeconds = (bookInterval - readCount).coerceAtLeast(0)
            }
        }
    }

    /**
     * Only called in video mode, which onBundleReady picks only when bookVideo is set; the video
     * URL is assumed non-null. If the activity is not yet resumed, playback waits for onResume
     * through pendingPlay.
     */
    private fun prepareVideo() {
        val currentVideo = bookVideo!!
        val mediaItem = MediaItem.fromUri(currentVideo.videoUrl!!)
        player.setMediaItem(mediaItem)
        player.prepare()
        if (isResumed) {
            player.play()
        } else {
            pendingPlay = true
        }
    }

    private fun refreshCountdownText() {
        when {
            pageMode == PAGE_MODE_VIDEO_PLAY -> {
                findViewById<ManropeMediumTextView>(R.id.closePreviewTime).text =
                    previewSeconds.toString()
            }
            else -> {
                // Once the reward is requested the label is pinned at 0, whatever readCount holds.
                val resSeconds = if (rewardRequested) 0 else rewardSeconds
                findViewById<ManropeRegularTextView>(R.id.closeReward).text =
                    String.format(ResUtils.getString2(R.string.joy_welfare_024), resSeconds)
            }
        }
    }

    /**
     * Hides the navigation bar in sticky immersive mode and lets content draw under the system
     * bars. The video mode uses a black background with dark status-bar mode; the other modes use
     * a fixed light background with light status-bar mode.
     */
    override fun applyStatusBarStyle() {
        window.navigationBarColor = Color.BLACK
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        if (pageMode == PAGE_MODE_VIDEO_PLAY) {
            findViewById<ConstraintLayout>(R.id.rootContainer).setBackgroundColor(Color.BLACK)
            com.qmuiteam.qmui.util.QMUIStatusBarHelper.setStatusBarDarkMode(this)
        } else {
            findViewById<ConstraintLayout>(R.id.rootContainer)
                .setBackgroundColor(Color.parseColor("#F4F4F4"))
            com.qmuiteam.qmui.util.QMUIStatusBarHelper.setStatusBarLightMode(this)
        }
    }

    /**
     * Computes the pair that saveReadPosition turns into a ReadRange. The first value is the text
     * block's height and the second is a line index. (ITEM_TYPE_GUIDE, 1) marks a position past
     * the last text, and (1, 0) is the fallback when nothing usable is visible or the data has not
     * loaded.
     */
    private fun getScrollTarget(bottom: Boolean): Pair<Int, Int> {
        var target = if (dataLoaded) {
            val manager = readLayoutManager
            val lastIndex = manager.findLastVisibleItemPosition()
            val lastItem = readAdapter.getItem(lastIndex)
            run {
                if (lastItem != null) {
                    when (lastItem.type) {
                        ITEM_TYPE_TEXT -> {
                            if (lastItem.data is TextBlock) {
                                var atBottom = false
                                val textBlock = lastItem.data as TextBlock
                                var result = Pair(textBlock.height, textBlock.index)
                                // With the reward requested, a guide item follows the last text
                                // block, so the last text item sits at itemCount - 2 instead of
                                // itemCount - 1.
                                val lastTextVisible = if (rewardRequested) {
                                    lastIndex == manager.itemCount - 2
                                } else {
                                    lastIndex == manager.itemCount - 1
                                }
                                // offset is the height still visible below the item's top, minus
                                // one body line. For example, a 1600 px list, an item at y 200 and
                                // 40 px text give 1360, so the first line with y at or beyond 1360
                                // is taken as the first line not fully on screen.
                                manager.findViewByPosition(lastIndex)?.let { view ->
                                    findViewById<RecyclerView>(R.id.readRecycler).let { list ->
                                        val offset = (list.bottom - list.top -
                                                view.y -
                                                TextPageLayout.getBodyTextSize())
                                        textBlock.lines.firstOrNull { line ->
                                            line.y >= offset
                                        }?.let { line ->
                                            atBottom = textBlock.lines.indexOf(line) ==
                                                    textBlock.lines.lastIndex
                                            result = Pair(textBlock.height, line.index)
                                        }
                                    }
                                }
                                // If that cut-off line is the last line of the last text block,
                                // the reader has reached the end and the marker pair replaces the
                                // line position.
                                if (lastTextVisible && atBottom) {
                                    result = Pair(ITEM_TYPE_GUIDE, 1)
                                }
                                result
                            } else {
                                Pair(1, 0)
                            }
                        }
                        ITEM_TYPE_GUIDE -> {
                            Pair(ITEM_TYPE_GUIDE, 1)
                        }
                        else -> {
                            Pair(1, 0)
                        }
                    }
                } else {
                    Pair(1, 0)
                }
            }
        } else {
            Pair(1, 0)
        }
        // With bottom set, the end marker is turned into a real position: the last text block's
        // height and its last line index, or the block's own index if it has no lines. If no text
        // block exists, the marker stays.
        if (bottom && target.first == ITEM_TYPE_GUIDE) {
            target = readAdapter.data.findLast {
                it.type == ITEM_TYPE_TEXT
            }?.let {
                if (it.data is TextBlock) {
                    val textBlock = it.data as TextBlock
                    val index = textBlock.lines.lastOrNull()?.index ?: textBlock.index
                    Pair(textBlock.height, index)
                } else {
                    null
                }
            } ?: target
        }
        return target
    }

    private fun recordScrollPosition() {
        kotlin.runCatching {
            val layoutManager = readLayoutManager
            if (layoutManager.childCount == 0) {
                return@runCatching Pair(0, 0)
            }
            val targetPosition = layoutManager.findFirstVisibleItemPosition()
            val targetView = layoutManager.findViewByPosition(targetPosition)
            if (targetView != null) {
                Pair(targetPosition, targetView.y.toInt())
            } else {
                Pair(0, 0)
            }
        }.getOrDefault(Pair(0, 0))
    }

    /**
     * With keep set, an already pending scroll step keeps its timing. Otherwise any pending step
     * is replaced, and a new one is only queued while canAutoScroll allows it.
     */
    private fun scheduleAutoScroll(delayed: Long, keep: Boolean) {
        if (keep && messageHandler.hasMessages(MSG_AUTO_SCROLL)) {
            return
        }
        messageHandler.removeMessages(MSG_AUTO_SCROLL)
        if (canAutoScroll()) {
            messageHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, delayed)
        }
    }

    /**
     * Auto-scroll runs only in reading mode with data loaded, no retention dialog open and the
     * activity resumed.
     */
    private fun canAutoScroll(): Boolean {
        return pageMode == PAGE_MODE_READ_COUNTDOWN &&
                dataLoaded && !retentionShown && isResumed
    }

    /**
     * Yields to an active user drag. Each step scrolls 1000 px over 10000 ms with linear speed,
     * about 100 px per second, and queues the next step for when this one ends, so scrolling runs
     * continuously until the bottom is reached or canAutoScroll fails; then the screen-on flag is
     * released.
     */
    private fun autoScroll() {
        val state = findViewById<RecyclerView>(R.id.readRecycler).scrollState
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            return
        }
        findViewById<RecyclerView>(R.id.readRecycler).stopScroll()
        if (canAutoScroll() && !isAtBottom()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val speed = 10000
            findViewById<RecyclerView>(R.id.readRecycler).smoothScrollBy(
                0, 1000, LinearInterpolator(), speed)
            scheduleAutoScroll(speed.toLong(), false)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * position is reported as 0 for the header button and 1 for the completion page button. The
     * reader itself is opened later, from onWelfareRewardClaimed.
     */
    private fun continueReading(position: Int) {
        EventReporter.reportPath("rewards_read_browsing_page_continue", buildEventParams(true, true
        ).apply {
            this["position"] = position
        })
        readContinued = true
        saveReadPosition(false)
    }

    /**
     * Converts the scroll target into a ReadRange, with the pair's first value as startOffset and
     * its second as endOffset, and hands it to the presenter with the book.
     */
    private fun saveReadPosition(bottom: Boolean) {
        val result = getScrollTarget(bottom)
        val range = ReadRange().apply {
            this.startOffset = result.first.toLong()
            this.endOffset = result.second.toLong()
        }
        presenter?.onBookReadPage(book, range)
    }

    /**
     * Stops ticking once the preview ended or outside video mode or while paused. Position is
     * converted to whole seconds; for example, 2300 ms counts as 2 s elapsed.
     */
    private fun onVideoTick() {
        if (pageMode != PAGE_MODE_VIDEO_PLAY || previewFinished || !isResumed) {
            return
        }
        messageHandler.removeMessages(MSG_VIDEO_PROGRESS)
        val position = player.currentPosition.coerceAtLeast(0)
        elapsedSeconds = (position / 1000).toInt()
        updateRemaining()
        refreshCountdownText()
        if (previewSeconds <= 0) {
            showPreviewEnded()
            return
        }
        val playerState = player.playbackState
        if (player.isPlaying) {
            // Schedules the next tick on the next whole second of playback; at 2300 ms the delay
            // is 700 ms, so the tick lands at 3000 ms.
            val delay = 1000L.coerceAtMost(1000L - position % 1000L)
            messageHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, delay)
        } else if (playerState == Player.STATE_ENDED || playerState == Player.STATE_IDLE) {

        } else {
            messageHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 1000L)
        }
    }

    /**
     * Marks the preview as over, which stops onVideoTick, and swaps the seconds label for the
     * close button.
     */
    private fun showPreviewEnded() {
        previewFinished = true
        findViewById<ManropeMediumTextView>(R.id.closePreviewTime).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.closeAction).visibility = View.VISIBLE
    }

    /**
     * Pauses the countdown and auto-scroll while the dialog is open, and retentionShown makes
     * their guards refuse to restart. The dialog's callback receives true for exit, which closes
     * the page, and false for continue, which resumes both.
     */
    private fun showRetentionDialog() {
        cancelCountdown()
        stopScrolling()
        retentionShown = true
        WelfareRetentionDialog.show(supportFragmentManager, rewardSeconds, R.string.joy_welfare_045,
            R.string.joy_welfare_046) {
            retentionShown = false
            EventReporter.reportPath("rewards_read_browsing_continues_pop_click", buildEventParams(true, true
            ).apply {
                this["action"] = if (it) "exit" else "continue"
            })
            if (it) {
                finishPage()
            } else {
                startReadCountdown()
                scheduleAutoScroll(1000L, false)
            }
        }
        EventReporter.reportPath(
            "rewards_read_browsing_continues_pop_show", buildEventParams(true, true))
    }

    /**
     * Leaving without a finished reward sets needRefreshNewBook in WelfareManager.
     */
    private fun finishPage() {
        if (pageMode == PAGE_MODE_VIDEO_PLAY) {
            player.pause()
        }
        if (!rewardDone) {
            WelfareManager.needRefreshNewBook = true
        }
        finish()
    }

    /**
     * Does nothing after the reward was requested, before text is loaded, while the retention
     * dialog is open or while paused, so callers can invoke it freely.
     */
    private fun startReadCountdown() {
        if (pageMode != PAGE_MODE_READ_COUNTDOWN || rewardRequested || !dataLoaded || retentionShown
            || !isResumed) {
            return
        }
        cancelCountdown()
        updateRemaining()
        // One extra second covers the immediate first tick. With bookInterval 30 and readCount 0,
        // rewardSeconds is 30, the timer runs 31 s, readCount drops to -1 and the first tick
        // brings it back to 0, showing 30.
        val countdownSeconds = rewardSeconds + 1
        // CountDownTimer 启动时会立即回调一次 onTick
        readCount--
        countDownTimer = object : CountDownTimer(countdownSeconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                readCount++
                updateRemaining()
                refreshCountdownText()
            }

            // Ignored if the reward was already requested. Otherwise remaining time is forced to
            // 0, the reward is claimed, the guide item is appended and scrolling resumes at once
            // so the guide comes into view.
            override fun onFinish() {
                if (rewardRequested) return
                readCount = bookInterval
                refreshCountdownText()
                claimReward()
                readAdapter.addData(WelfareMultiItem(Any(), ITEM_TYPE_GUIDE))
                scheduleAutoScroll(0, false)
            }
        }
        countDownTimer?.start()
    }

    private fun cancelCountdown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * Cancels queued scroll steps and releases the screen-on flag, but leaves a scroll in progress
     * alone while the user is dragging.
     */
    private fun stopScrolling() {
        messageHandler.removeMessages(MSG_AUTO_SCROLL)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (findViewById<RecyclerView>(R.id.readRecycler).scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
            findViewById<RecyclerView>(R.id.readRecycler).stopScroll()
        }
    }

    /**
     * True only when the last item is fully visible and the list is not moving; an empty layout
     * counts as not at bottom.
     */
    private fun isAtBottom(): Boolean {
        val manager = readLayoutManager
        return if (manager.childCount > 0) {
            manager.findLastCompletelyVisibleItemPosition() == manager.itemCount - 1 &&
                    findViewById<RecyclerView>(R.id.readRecycler).scrollState ==
                    RecyclerView.SCROLL_STATE_IDLE
        } else {
            false
        }
    }

    /**
     * rewardRequested is set before the request, so the reward is asked for at most once per page,
     * even if the request then fails. A missing task id is sent as an empty string.
     */
    private fun claimReward() {
        if (rewardRequested) return
        rewardRequested = true
        val taskId = taskEntity.tasks?.firstOrNull()?.taskId ?: ""
        WelfareManager.doReadingTask(taskId, book.bookId.toInt(), {
            EventReporter.reportPath(
                "rewards_daily_good_book_success", buildEventParams(false, true).also {
                    it["status"] = WelfareReadingView.readingTag
                })
            findViewById<ManropeRegularTextView>(R.id.closeReward).text =
                String.format(ResUtils.getString2(R.string.joy_welfare_025), it.rewardNum)
            findViewById<ManropeSemiBoldTextView>(R.id.finishReward).text =
                String.format(ResUtils.getString2(R.string.joy_welfare_025), it.rewardNum)

            // On success the book is removed from the day's welfare book task list, which
            // initViews added it to.
            AppStateCache.refreshDayIfNew()
            val welfareBookTask = AppStateCache.getWelfareBookTask()
            welfareBookTask.removeBook(book.bookId)
            AppStateCache.saveWelfareBookTask()
            // A positive half reward marks today's half sign-in task as finished and shows its
            // amount on the completion page. Otherwise that row is hidden and rewardGranted is
            // false.
            if (it.signHalfRewardNum > 0) {
                WelfareRewardDelegate.getSignV2Info()?.group2TodayHalfFinished = true
                findViewById<LinearLayout>(R.id.checkInHalfReward)?.visibility = View.VISIBLE
                findViewById<ManropeSemiBoldTextView>(R.id.checkInReward)?.text =
                    " +" + it.signHalfRewardNum
                rewardGranted = WelfareRewardDelegate.hasUnfinishedBookTask()
            } else {
                rewardGranted = false
                findViewById<LinearLayout>(R.id.checkInHalfReward)?.visibility = View.GONE
            }
            rewardDone = true
        }, {
            // On failure a message is shown and the page closes without marking the reward done.
            ToastUtils.showTextToast(this@WelfareBookActivity, ResUtils.getString2(R.string.joy_welfare_032))
            finishPage()
        }, WelfareRewardDelegate.signTaskType == 1)
    }

    /**
     * Fills the completion overlay from the current book. The continue button pulses between 95%
     * and 105% scale in a 1500 ms cycle that repeats until onDestroy cancels it.
     */
    private fun bindFinishPage() {
        val showBook = book
        val options = ImageTransformOptions(this, DimenUtils.dpToPx(6f))
        options.setCorners(true, false, true, false)
        ImageLoader.with(this).load(showBook.bookCoverImage).placeholder(R.drawable.bg_head_pic).transform(
            options).into(findViewById<AppCompatImageView>(R.id.finishCover))
        findViewById<ManropeSemiBoldTextView>(R.id.finishTitle).text = showBook.bookTitle
        findViewById<ManropeRegularTextView>(R.id.finishSynopsis).text = showBook.bookDesc
        findViewById<DDinProSemiBoldTextView>(R.id.finishOngoing).text =
            if (showBook.bookIsFinished == 1) {
            ResUtils.getString2(R.string.joy_reader_051)
        } else {
            ResUtils.getString2(R.string.joy_reader_050)
        }
        findViewById<DDinProSemiBoldTextView>(R.id.finishRating).text = showBook.rating
        // The first value of the pair is the length of the leading part of the formatted count
        // that gets the 16 dp size.
        CountFormatUtils.formatCountPair(showBook.popularity).also {
            findViewById<DDinProMediumTextView>(R.id.finishPopular).text = SpannedString(
                SpannableStringBuilder().apply {
                    this.append(it.second)
                    this.setSpan(AbsoluteSizeSpan(16, true), 0, it.first, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                })
        }
        // Shows at most the first two tags; each label view is hidden when its tag is missing.
        val labels = showBook.getAllTags()
        val label1 = labels.getOrNull(0)
        if (label1 != null) {
            findViewById<ManropeRegularTextView>(R.id.finishLabel1).text = label1
            findViewById<ManropeRegularTextView>(R.id.finishLabel1).visibility = View.VISIBLE
        } else {
            findViewById<ManropeRegularTextView>(R.id.finishLabel1).visibility = View.GONE
        }
        val label2 = labels.getOrNull(1)
        if (label2 != null) {
            findViewById<ManropeRegularTextView>(R.id.finishLabel2).text = label2
            findViewById<ManropeRegularTextView>(R.id.finishLabel2).visibility = View.VISIBLE
        } else {
            findViewById<ManropeRegularTextView>(R.id.finishLabel2).visibility = View.GONE
        }
        // The add-to-shelf button is hidden for books already on the shelf; its show event is only
        // reported when the button is offered.
        if (onShelf) {
            findViewById<LinearLayout>(R.id.finishAdding).visibility = View.GONE
        } else {
            EventReporter.reportPath(
                "rewards_read_browsing_page_add_show", buildEventParams(false, true))
        }
        ObjectAnimator.ofFloat(findViewById<ManropeSemiBoldTextView>(R.id.finishReading), "scaleX",
            *floatArrayOf(0.95f, 1.05f, 0.95f)).also {
            it.repeatCount = ValueAnimator.INFINITE
        }.also { one ->
            ObjectAnimator.ofFloat(findViewById<ManropeSemiBoldTextView>(R.id.finishReading), "scaleY",
                *floatArrayOf(0.95f, 1.05f, 0.95f)).also {
                it.repeatCount = ValueAnimator.INFINITE
            }.also { two ->
                val set = AnimatorSet()
                set.play(one).with(two)
                set.duration = 1500L
                set.start()
                finishAnimator = set
            }
        }
    }

    /**
     * Common event fields: book id, whether a video exists, task source and video id, with an
     * empty string when there is no video. time adds whole seconds since initViews, and video adds
     * whether the preview was watched to the end, only when a video exists.
     */
    private fun buildEventParams(time: Boolean, video: Boolean): MutableMap<String, Any> {
        return mutableMapOf<String, Any>().apply {
            this["bookid"] = book.bookId
            this["source"] = if (bookVideo != null) 1 else 0
            this["task"] = taskSource
            this["num"] = bookVideo?.videoId ?: ""
            if (time) {
                this["time"] = (SystemClock.elapsedRealtime() - startTime3) / 1000
            }
            if (video && bookVideo != null) {
                this["video"] = if (videoWatched) 1 else 0
            }
        }
    }
}
