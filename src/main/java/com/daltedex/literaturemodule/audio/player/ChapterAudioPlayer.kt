/*
 * Preloads one chapter's audio ahead of use. prepare builds an ExoPlayer and a TXC assistor, and
 * the assistor's info request calls back into PlayerListener, which feeds the returned play URL
 * into the player. The first ready state marks the chapter prepared. A caller later takes the
 * ready pair through claimPlayer, which detaches it, or release tears everything down. chapter and
 * currentChapterId are the shared state each callback checks, so events from an older load are
 * dropped, and each load reports at most one outcome through logResult.
 */
package com.daltedex.literaturemodule.audio.player

import android.content.Context
import android.os.Handler
import android.os.SystemClock

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.tencent.txcplayeradapter.ITXCPlayerAssistor
import com.tencent.txcplayeradapter.ITXCRequestVideoInfoCallback
import com.tencent.txcplayeradapter.TXCPlayerAdapter

/**
 * 预缓存收听方式
 */
class ChapterAudioPlayer(mContext: Context, mHandler: Handler) {
    private val context = mContext

    private val handler = mHandler

    private val listener = PlayerListener()

    private var chapter: Chapter? = null

    private var prepared = false

    private var currentChapterId: Long = 0

    private var player: ExoPlayer? = null

    private var assistor: ITXCPlayerAssistor? = null

    private var loadStartTime: Long = 0

    private var playStartTime: Long = 0

    /**
     * Hands over the player and assistor only when audio equals the cached chapter and that
     * chapter is prepared. A matching but unfinished load is released instead. Any other chapter
     * leaves the cache untouched, and every case except the first returns null.
     */
    fun claimPlayer(audio: Chapter): Pair<ExoPlayer, ITXCPlayerAssistor>? {
        if (chapter == null) {
            return null
        }
        if (chapter == audio) {
            if (prepared) {
                return Pair(player ?: return null, assistor ?: return null).apply {
                    // Detaching rather than releasing leaves the handed-over player and assistor
                    // alive, so the caller now owns them.
                    detachPlayer()
                }
            } else {
                release()
                return null
            }
        }
        return null
    }

    fun prepare(newChapter: Chapter?) {
        newChapter ?: return
        // An equal chapter means the load already in progress is kept rather than restarted.
        if (newChapter == chapter) {
            return
        }
        release()
        chapter = newChapter
        val file = newChapter.audioFile
        val sign = newChapter.audioSign
        // The chapter stays stored when the file or sign is missing, so claimPlayer matches it but
        // never gets a prepared player.
        if (file == null || file.isEmpty() || sign == null || sign.isEmpty()) {
            return
        }
        val builder = DefaultLoadControl.Builder()
        // Keeps between 25000 and 25000 ms buffered, and may start playing once 2500 ms are
        // buffered, or 5000 ms after a rebuffer.
        val loadControl = builder.setBufferDurationsMs(
                25000, 25000, 2500, 5000
        ).build()
        player = ExoPlayer.Builder(context).setLoadControl(loadControl).build()
        // registers the listener on the new player
        player?.addListener(listener)
        // Starts the timing that logResult measures; playStartTime is cleared so an older load's
        // value is not reused.
        loadStartTime = SystemClock.elapsedRealtime()
        playStartTime = 0
        assistor = TXCPlayerAdapter.createPlayerAssistor(newChapter.audioFile, newChapter.audioSign)
        assistor?.requestVideoInfo(listener)
        currentChapterId = newChapter.chapterId
    }

    fun release() {
        chapter = null
        prepared = false
        currentChapterId = 0
        player?.stop()
        player?.release()
        // unregisters the listener
        player?.removeListener(listener)
        player = null
        // Only release destroys the assistor; detachPlayer just drops the reference.
        assistor?.let {
            TXCPlayerAdapter.destroyPlayerAssistor(it)
        }
        assistor = null
    }

    private fun detachPlayer() {
        chapter = null
        prepared = false
        currentChapterId = 0
        // unregisters the listener
        player?.removeListener(listener)
        player = null
        assistor = null
    }

    private inner class PlayerListener : ITXCRequestVideoInfoCallback, Player.Listener {
        override fun onSuccess() {
            // Captured before posting, so a result from an assistor that was replaced in the
            // meantime is ignored.
            val source = assistor
            handler.post {
                if (currentChapterId != chapter?.chapterId || source !== assistor) {
                    return@post
                }
                val info = assistor?.streamingInfo
                if (info != null) {
                    playStartTime = SystemClock.elapsedRealtime()
                    val media = MediaItem.fromUri(info.playUrl)
                    // hands the media item to the player
                    player?.setMediaItem(media)
                    player?.prepare()
                } else {
                    // A successful info callback that carries no streaming info is reported as
                    // code 1.
                    logResult(1, null, null, null)
                }
            }
        }

        override fun onError(errorCode: Int, errorMsg: String?) {
            handler.post {
                if (currentChapterId != chapter?.chapterId) {
                    return@post
                }
                val check = NetworkUtils.checkNetworkAvailable()
                logResult(2, check, errorCode, errorMsg)
            }
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (currentChapterId != chapter?.chapterId) {
                return
            }
            // the first time state 3 is reached counts as a successful load
            if (state == 3 && !prepared) {
                logResult(0, null, null, null)
                prepared = true
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (currentChapterId != chapter?.chapterId) {
                return
            }
            val check = NetworkUtils.checkNetworkAvailable()
            logResult(3, check, error.errorCode, error.message)
        }
    }

    private fun logResult(result: Int, network: Boolean?, errorCode: Int?, errorMsg: String?) {
        // A zero start time means this load has already reported, so later callbacks send nothing.
        if (loadStartTime <= 0) {
            return
        }
        val bookId = chapter?.bookId ?: 0
        val chapterId = chapter?.chapterId ?: 0
        val fileId = chapter?.audioFile ?: ""
        // The network is checked here only when the caller did not pass a value.
        val isNetwork = if (network ?: NetworkUtils.checkNetworkAvailable()) 1 else 0

        val params = mutableMapOf<String, Any>(
                "bookId" to bookId,
                "chapterId" to chapterId,
                "fileId" to fileId,
                "isCache" to 1,
                "network" to isNetwork
        )
        // Codes map as 1 missing info, 2 info request error, 3 playback error, and anything else
        // success.
        if (result == 1) {
            params["result"] = "failTxcInfo"
        } else if (result == 2) {
            params["result"] = "failTxcError"
        } else if (result == 3) {
            params["result"] = "failPlayError"
        } else {
            params["result"] = "success"
        }
        // With the load started at 1000, play started at 1400 and now at 2000, txcDuration is 400
        // and playDuration is 600. Without a play start, the whole 1000 goes to txcDuration.
        if (playStartTime > 0) {
            params["txcDuration"] = playStartTime - loadStartTime
            params["playDuration"] = SystemClock.elapsedRealtime() - playStartTime
        } else {
            params["txcDuration"] = SystemClock.elapsedRealtime() - loadStartTime
            params["playDuration"] = 0
        }
        if (errorCode != null) {
            params["errorCode"] = errorCode
        }
        if (errorMsg != null) {
            params["errorMsg"] = errorMsg
        }
        EventReporter.reportPath("audio_player_cache_result", params)
        loadStartTime = 0
    }
}
