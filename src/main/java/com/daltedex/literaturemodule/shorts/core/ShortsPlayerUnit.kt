/*
 * Loads and plays one episode with ExoPlayer. It either plays episodeUrl directly or, for
 * encrypted episodes, first gets a play URL from PlayerManager.requestStreamingInfo through a TXC
 * player assistor. startPlayback sets loading and feeds a media item. The player listener or the
 * streaming callbacks then end loading, send one analytics event through reportResult and pass a
 * result code to the callback stored by whenReady. Codes are 0 ready, 1 empty play URL, 2
 * streaming error and 3 playback error.
 */
package com.daltedex.literaturemodule.shorts.core

import android.content.Context
import android.os.SystemClock
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.utils.PlayerManager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.tencent.txcplayeradapter.ITXCPlayerAssistor
import com.tencent.txcplayeradapter.TXCPlayerAdapter

/**
 * 播放过程单元，对应一个剧集信息
 */
class ShortsPlayerUnit(private val context: Context, private val episode: Episodes) {

    /**
     * True from startPlayback until a result arrives, which stops repeated starts from stacking
     * requests.
     */
    private var loading: Boolean = false
    /**
     * Set the first time STATE_READY is seen and cleared only by release.
     */
    private var ready: Boolean = false
    private var player: ExoPlayer? = null
    private var assistor: ITXCPlayerAssistor? = null
    /**
     * Holds one callback: a later whenReady replaces an earlier one, and pause, release and
     * notifyResult clear it.
     */
    private var pendingCallback: ((player: ExoPlayer?, result: Int) -> Unit)? = null

    /**
     * Set to 0 after a report, so each startPlayback sends at most one event.
     */
    private var startTime: Long = 0
    /**
     * Stays 0 while the play URL is awaited and equals startTime for unencrypted episodes.
     */
    private var txcReadyTime: Long = 0

    private val playerListener = object : Player.Listener {

        override fun onPlayerError(error: PlaybackException) {
            reportResult(3, error.errorCode, error.message)
            loading = false
            notifyResult(3)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // STATE_READY can return after rebuffering or seeks, so only the first one counts as a
            // result.
            if (playbackState == Player.STATE_READY && !ready) {
                reportResult(0)
                loading = false
                ready = true
                notifyResult(0)
            }
        }

    }

    fun pause() {
        pendingCallback = null
        if (ready) {
            player?.pause()
        }
    }

    fun rewind() {
        if (ready) {
            player?.seekTo(0)
        }
    }

    fun startPlayback() {
        if (ready) {
            return
        }
        if (loading) {
            return
        }
        // This return leaves loading false and fires no callback, so a pending whenReady callback
        // keeps waiting.
        if (!episode.isValid()) {
            return
        }

        loading = true
        // After a failed attempt the player stays non-null, so a retry reuses it. Only release
        // sets it to null.
        if (player == null) {
            // A minimum and maximum of 20 seconds keeps the buffer near 20 seconds of media.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    20 * 1000, //minBufferMs
                    20 * 1000, //maxBufferMs
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, //bufferForPlaybackMs
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS //bufferForPlaybackAfterRebufferMs
                )
                .build()
            player = ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .build()
                .apply {
                    // Passing true lets ExoPlayer manage audio focus for these attributes.
                    setAudioAttributes(AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                        true)
                    setHandleAudioBecomingNoisy(true)
                    addListener(playerListener)
                }
        }
        startTime = SystemClock.elapsedRealtime()
        txcReadyTime = 0

        // The encrypted path requires episodeMId and episodeMSign to be non-null.
        if (episode.isEncryptValid()) {
            // Destroys the assistor left by an earlier attempt before a new one is requested.
            assistor?.let {
                TXCPlayerAdapter.destroyPlayerAssistor(it)
            }
            assistor = PlayerManager.requestStreamingInfo(
                episode.episodeId,
                episode.episodeMId!!,
                episode.episodeMSign!!,
                { code, playUrl ->
                    if (playUrl.isNullOrEmpty()) {
                        reportResult(1)
                        loading = false
                        notifyResult(1)
                    } else {
                        // This splits the report into txcDuration, up to here, and playDuration,
                        // after here.
                        txcReadyTime = SystemClock.elapsedRealtime()
                        val mediaItem = MediaItem.fromUri(playUrl)
                        player?.setMediaItem(mediaItem)
                        player?.prepare()
                    }
                },
                { code, errorCode, errorMsg ->
                    reportResult(2, errorCode, errorMsg)
                    loading = false
                    notifyResult(2)
                }
            )
        } else {
            // Makes txcDuration 0 for direct URLs.
            txcReadyTime = startTime
            val mediaItem = MediaItem.fromUri(episode.episodeUrl!!)
            player?.setMediaItem(mediaItem)
            player?.prepare()
        }
    }

    fun release() {
        pendingCallback = null
        loading = false
        ready = false
        player?.stop()
        player?.release()
        player?.removeListener(playerListener)
        player = null
        assistor?.let {
            TXCPlayerAdapter.destroyPlayerAssistor(it)
            assistor = null
        }
    }

    fun getPlayer(): ExoPlayer? {
        return player
    }

    /**
     * If an attempt has already failed, the stored callback fires only after startPlayback is
     * called again and produces a new result.
     */
    fun whenReady(callback: (player: ExoPlayer?, result: Int) -> Unit) {
        if (ready) {
            callback.invoke(player, 0)
        } else {
            pendingCallback = callback
        }
    }

    private fun notifyResult(result: Int) {
        // After success the listener is detached, so later errors are neither reported nor sent to
        // callbacks.
        if (result == 0) {
            player?.removeListener(playerListener)
        }
        pendingCallback?.invoke(player, result)
        pendingCallback = null
    }

    private fun reportResult(result: Int, errorCode: Int? = null, errorMsg: String? = null) {
        // Stops a second report for the same start.
        if (startTime <= 0) {
            return
        }
        val map = mutableMapOf<String, Any>().apply {
            put("bookId", episode.shortsId)
            put("chapterId", episode.episodeId)
            put("fileId", episode.episodeMId ?: "")
            put(
                "isEncrypt", if (episode.isEncryptValid()) {
                    1
                } else {
                    0
                }
            )
            put(
                "network", if (NetworkUtils.checkNetworkAvailable()) {
                    1
                } else {
                    0
                }
            )
            put(
                "result", when (result) {
                    1 -> "failTxcInfo"
                    2 -> "failTxcError"
                    3 -> "failPlayError"
                    else -> "success"
                }
            )
            // With startTime 1000, txcReadyTime 1300 and now 2500, this gives txcDuration 300 and
            // playDuration 1200. Without a URL, all elapsed time counts as txcDuration.
            if (txcReadyTime > 0) {
                put("txcDuration", txcReadyTime - startTime)
                put("playDuration", SystemClock.elapsedRealtime() - txcReadyTime)
            } else {
                put("txcDuration", SystemClock.elapsedRealtime() - startTime)
                put("playDuration", 0)
            }
            if (errorCode != null) {
                put("errorCode", errorCode)
            }
            if (errorMsg != null) {
                put("errorMsg", errorMsg)
            }
        }
        EventReporter.reportPath("video_player_cache_result", map)
        startTime = 0
    }
}
