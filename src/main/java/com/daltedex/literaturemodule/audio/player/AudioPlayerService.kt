/*
 * Plays one chapter's audio at a time in a bound service. It uses an ExoPlayer that is either fed
 * a stream URL obtained through a TXCPlayerAdapter assistor or taken already prepared from
 * ChapterAudioPlayer. Clients bind, call setListener and then prepare. The info callbacks are
 * posted to the main handler, and together with ExoPlayer's events and the one-second progress
 * loop they drive a single state field, which setState reports to the listener. Playback starts
 * once a PREPARED player becomes ready, and the next chapter is then preloaded. Each load's
 * outcome is reported to EventReporter at most once, by either reportLoad or logResult.
 */
package com.daltedex.literaturemodule.audio.player

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.literaturemodule.audio.listener.AudioPlayerListener
import com.daltedex.literaturemodule.audio.utils.AudioConst
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.utils.PlayerManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.tencent.txcplayeradapter.ITXCPlayerAssistor
import com.tencent.txcplayeradapter.ITXCRequestVideoInfoCallback
import com.tencent.txcplayeradapter.TXCPlayerAdapter

class AudioPlayerService : Service() {
    private var chapter: Chapter? = null
    private var nextChapter: Chapter? = null
    /**
     * Applied only on the info-request path and only when greater than zero; 0 starts the media
     * from its beginning.
     */
    private var startPosition = 0L // 恢复的播放位置
    /**
     * Written at the end of prepare; the callbacks compare it with chapter.chapterId and drop any
     * result that does not match.
     */
    private var currentChapterId = 0L // 当前章节的id

    private var player: ExoPlayer? = null
    private var assistor: ITXCPlayerAssistor? = null
    private var listener: AudioPlayerListener? = null
    private var binder: AudioPlayerBinder? = null
    /**
     * Set when a load begins and cleared to 0 once a result is reported; while it is 0 both
     * reportLoad and logResult return early, so a later error for the same load is not reported
     * again.
     */
    private var loadStartTime = 0L
    /**
     * Time the stream info arrived; it stays 0 on the cached path or when the info request fails,
     * and logResult uses it to choose how to split the durations.
     */
    private var playStartTime = 0L

    private var state = AudioConst.STATE.IDLE // 默认状态
    private var speed = AudioConst.SPEED.NORMAL // 默认速度

    private val handler = Handler(Looper.getMainLooper())
    private val playerCache: ChapterAudioPlayer by lazy {
        ChapterAudioPlayer(this, handler)
    }

    /**
     * One object acts as both the TXC info callback and the ExoPlayer listener, so it is removed
     * from a player before that player is released or replaced.
     */
    private val playerCallback = object : ITXCRequestVideoInfoCallback, Player.Listener {
        override fun onError(code: Int, message: String?) {
            // Posted to the main handler so the chapter check and the state change run on the same
            // thread as the rest of the service.
            handler.post {
                chapter?.let {
                    if (currentChapterId == it.chapterId) { // 确认并非上一章的return
                        val isNetwork = NetworkUtils.checkNetworkAvailable()
                        logResult(2, isNetwork, code, message)
                        if (isNetwork) {
                            setState(AudioConst.STATE.ERROR, AudioConst.ERROR.RESOURCE)
                        } else {
                            setState(AudioConst.STATE.ERROR, AudioConst.ERROR.NETWORK)
                        }
                    }
                }
            }
        }

        override fun onSuccess() {
            // The assistor is captured before posting; if prepare has created another one by the
            // time the post runs, this success belongs to an older request and is ignored.
            val source = assistor
            handler.post {
                chapter?.let {
                    if (currentChapterId != it.chapterId || source !== assistor) return@post

                    val info = assistor?.streamingInfo
                    if (info != null) {
                        playStartTime = SystemClock.elapsedRealtime()
                        setState(AudioConst.STATE.PREPARED)
                        val item = MediaItem.fromUri(info.playUrl)
                        // With startPosition 30000 the media opens 30000 ms in; with 0 it opens at
                        // the start.
                        if (startPosition > 0) {
                            player?.setMediaItem(item, startPosition)
                        } else {
                            player?.setMediaItem(item)
                        }
                        player?.setPlaybackSpeed(speed.rate)
                        // prepare only buffers; play is called from onPlaybackStateChanged once
                        // the player reports ready.
                        player?.prepare()
                    } else {
                        logResult(1)
                        setState(AudioConst.STATE.ERROR, AudioConst.ERROR.RESOURCE)
                    }
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            chapter?.let {
                if (currentChapterId != it.chapterId) return@let

                when (playbackState) {
                    Player.STATE_IDLE -> {}
                    Player.STATE_BUFFERING -> {}
                    Player.STATE_READY -> {
                        // The PREPARED check makes this run once per load: reaching READY again
                        // after buffering or seeking finds STARTED and does nothing.
                        if (state == AudioConst.STATE.PREPARED) {
                            logResult(0)
                            setState(AudioConst.STATE.STARTED)
                            player?.play()
                            updateProgress()
                            // 预加载下一章内容
                            playerCache.prepare(nextChapter)
                        }
                    }
                    Player.STATE_ENDED -> {
                        // finish=true reports position equal to duration and does not reschedule
                        // the progress loop.
                        updateProgress(true)
                        setState(AudioConst.STATE.COMPLETED)
                    }
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            chapter?.let {
                if (currentChapterId != it.chapterId) return@let

                // An error while the network is available counts as a player error; without a
                // network it is reported as a network error.
                val isNetwork = NetworkUtils.checkNetworkAvailable()
                logResult(3, isNetwork, error.errorCode, error.message)
                if (isNetwork) {
                    setState(AudioConst.STATE.ERROR, AudioConst.ERROR.PLAYER)
                } else {
                    setState(AudioConst.STATE.ERROR, AudioConst.ERROR.NETWORK)
                }
            }
        }

        /**
         * Called when there is a change in the {@link Player.Events}.
         *
         * @param player The {@link Player} for which there are changes in the {@link Player.Events}.
         * @param events The {@link Player.Events} for the current player.
         */
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED
            )
            ) {
                val isBuffering = player.playbackState == Player.STATE_BUFFERING
                // Forced to false while the player is idle or ended, even if the player's own
                // playWhenReady is still true.
                val playWhenReady =
                    !(player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) && player.playWhenReady
                listener?.onFlagsChanged(isBuffering, playWhenReady)
            }
            if (events.containsAny(
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED
            )
            ) {
                // Recomputed only when a discontinuity, a timeline change or a change in available
                // commands is among the events.
                val isPlaying = player.isCommandAvailable(5)
                listener?.onPlayingChanged(isPlaying)
            }
        }
    }

    private val progressRunnable = Runnable {
        updateProgress()
    }

    override fun onBind(intent: Intent?): IBinder {
        // Created on the first bind and then returned to every client, each of which reaches the
        // service through its service property.
        if (binder == null) {
            binder = AudioPlayerBinder()
        }
        return binder as AudioPlayerBinder
    }

    inner class AudioPlayerBinder: Binder() {
        val service: AudioPlayerService
            get() = this@AudioPlayerService
    }

    // 音频播放统计
    private fun reportLoad() {
        // Skips when logResult has already reported this load.
        if (loadStartTime <= 0) return
        val appendMap = mutableMapOf<String, Any>(
            "bookId" to (chapter?.bookId ?: 0L),
            "chapterId" to (chapter?.chapterId ?: 0L),
            "fileId" to (chapter?.audioFile ?: "")
        )
        // 是否使用了预加载的缓存
        appendMap["isCache"] = 1
        // 是否有网络
        appendMap["network"] = if (NetworkUtils.checkNetworkAvailable()) 1 else 0
        appendMap["result"] = "success"
        // txc播放耗时
        appendMap["txcDuration"] = 0
        // 播放器缓存耗时
        appendMap["playDuration"] = SystemClock.elapsedRealtime() - loadStartTime
        EventReporter.reportPath("audio_player_result", appendMap)
        loadStartTime = 0
    }

    /**
     * Used only when claimPlayer returns an already prepared player: the state passes through
     * PREPARED to STARTED so the listener sees both changes, and play starts without waiting for
     * the ready event.
     */
    private fun startPlayback() {
        setState(AudioConst.STATE.PREPARED)
        player?.setPlaybackSpeed(speed.rate)
        listener?.onPlayingChanged(true)
        reportLoad()

        // 已预加载，直接播放
        setState(AudioConst.STATE.STARTED)
        player?.play()
        updateProgress()
        // 预加载下一章内容
        playerCache.prepare(nextChapter)
    }

    fun isPlaying() = state == AudioConst.STATE.STARTED

    fun pause() {
        if (isPlaying()) {
            // Cancelling the runnable stops progress updates while paused.
            handler.removeCallbacks(progressRunnable)
            setState(AudioConst.STATE.PAUSED)
            player?.pause()
        }
    }

    fun resume() {
        // Acts only from PAUSED, and restarts the progress loop.
        if (isPaused()) {
            setState(AudioConst.STATE.STARTED)
            player?.play()
            updateProgress()
        }
    }

    fun release() {
        handler.removeCallbacks(progressRunnable)
        setState(AudioConst.STATE.STOPPED)
        player?.run {
            stop()
            release()
            removeListener(playerCallback)
        }
        // Nulled so that the next prepare builds a fresh player and adds the AUDIO tag again.
        player = null
        // 释放资源
        assistor?.let {
            TXCPlayerAdapter.destroyPlayerAssistor(it)
            assistor = null
        }
        PlayerManager.removeTag("AUDIO")
        // 释放预加载资源
        playerCache.release()
    }

    fun prepare(audio: Chapter, next: Chapter?, position: Long) {
        // Stops progress reporting for the previous chapter before any of its fields are replaced.
        handler.removeCallbacks(progressRunnable)
        setState(AudioConst.STATE.INITIALIZED)
        this.chapter = audio
        this.nextChapter = next
        this.startPosition = position
        // The player is built only once and then reused across chapters until release.
        if (player == null) {
            PlayerManager.addTag("AUDIO")
            player = ExoPlayer.Builder(this).build()
            player?.addListener(playerCallback)
        }
        // The previous assistor is destroyed here, and both branches below then assign a new one.
        assistor?.let {
            TXCPlayerAdapter.destroyPlayerAssistor(it)
        }

        // 通过预加载cache管理
        val cache = playerCache.claimPlayer(audio)
        if (cache != null) {
            // The service's own player is stopped and released, and the listener moves to the
            // cached player that replaces it.
            player?.stop()
            player?.release()
            player?.removeListener(playerCallback)
            loadStartTime = SystemClock.elapsedRealtime()
            playStartTime = 0L
            player = cache.first
            player?.addListener(playerCallback)
            assistor = cache.second
            startPlayback()
        } else {
            // The existing player is reused; stopping it halts the old chapter's media until
            // onSuccess sets the new item.
            player?.stop()
            loadStartTime = SystemClock.elapsedRealtime()
            playStartTime = 0L
            assistor = TXCPlayerAdapter.createPlayerAssistor(audio.audioFile, audio.audioSign)
            // The outcome arrives later in onSuccess or onError.
            assistor?.requestVideoInfo(playerCallback)
        }
        // Set last, after both branches; callbacks posted to the main looper run after prepare
        // returns and see the new id.
        currentChapterId = audio.chapterId
    }

    fun setListener(listener: AudioPlayerListener?) {
        this.listener = listener
    }

    fun seekTo(position: Long) {
        // The state is left unchanged; the next progress tick picks up the new position.
        player?.seekTo(position)
    }

    fun setSpeed(speed: AudioConst.SPEED) {
        // Stored so that players prepared later in onSuccess or startPlayback get the same rate.
        this.speed = speed
        player?.setPlaybackSpeed(speed.rate)
    }

    fun isPaused(): Boolean = state == AudioConst.STATE.PAUSED

    private fun setState(state: AudioConst.STATE, type: AudioConst.ERROR = AudioConst.ERROR.OTHER) {
        // Only a real change is reported: ERROR with RESOURCE followed by ERROR with NETWORK
        // notifies only the first.
        if (this.state != state) {
            this.state = state
            listener?.onStateChange(state, type)
        }
    }

    /**
     * @param finish 直接设置为播放完成状态
     */
    private fun updateProgress(finish: Boolean = false) {
        // Removing the pending runnable first keeps at most one progress tick queued.
        handler.removeCallbacks(progressRunnable)
        val duration = player?.duration ?: 0L
        val position = if (finish) duration else (player?.currentPosition ?: 0L)
        listener?.onProgress(duration, position)
        // The loop continues only while STARTED, so pause, completion and errors all end it.
        if (!finish && isPlaying()) {
            handler.postDelayed(progressRunnable, 1000L)
        }
    }

    private fun logResult(
        cause: Int, // 0播放正常, 1未获取到播放信息, 2文件资源错误, 3播放器错误
        networkAvailable: Boolean? = null,
        errorCode: Int? = null,
        errorMsg: String? = null
    ) {
        // Shares the loadStartTime guard with reportLoad, so only the first outcome of a load is
        // sent.
        if (loadStartTime <= 0) return
        val appendMap = mutableMapOf<String, Any>(
            "bookId" to (chapter?.bookId ?: 0L),
            "chapterId" to (chapter?.chapterId ?: 0L),
            "fileId" to (chapter?.audioFile ?: "")
        )
        // 是否使用了预加载的缓存
        appendMap["isCache"] = 0
        // 是否有网络
        appendMap["network"] = if (networkAvailable ?: NetworkUtils.checkNetworkAvailable()) 1 else 0
        // The cause codes listed in the parameter comment map to these result strings; 0 and any
        // unknown value map to success.
        appendMap["result"] = when (cause) {
            1 -> "failTxcInfo"
            2 -> "failTxcError"
            3 -> "failPlayError"
            else -> "success"
        }
        // With loadStartTime 1000, playStartTime 1400 and now 2100, txcDuration is 400 and
        // playDuration is 700; without stream info the whole 1100 goes to txcDuration.
        if (playStartTime > 0) {
            // txc播放耗时
            appendMap["txcDuration"] = playStartTime - loadStartTime
            // 播放器缓存耗时
            appendMap["playDuration"] = SystemClock.elapsedRealtime() - playStartTime
        } else {
            appendMap["txcDuration"] = SystemClock.elapsedRealtime() - loadStartTime
            appendMap["playDuration"] = 0
        }
        // The error fields are added only when the caller passes them, which onError and
        // onPlayerError do.
        if (errorCode != null) {
            appendMap["errorCode"] = errorCode
        }
        if (errorMsg != null) {
            appendMap["errorMsg"] = errorMsg
        }
        EventReporter.reportPath("audio_player_result", appendMap)
        loadStartTime = 0
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // the intent it receives is null.
        return Service.START_STICKY
    }
}
