/*
 * Sends playback, menu and end-page analytics for one short-video title through EventReporter,
 * with every report keyed on the entrance's shortsId. Setters and reportMenuShow store values in
 * fields that later reports read, so those calls must come first or the reports carry zeros.
 * Player timing comes from the ExoPlayer passed in, clamped so the position never exceeds the
 * duration. reportPlayerResult pairs with the shared markPlayStart, and the first result report
 * from any instance uses up the start mark.
 */
package com.daltedex.literaturemodule.shorts.utils

import android.os.SystemClock
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayEntrance
import com.google.android.exoplayer2.Player

class ShortsPlayTracker(private val entrance: ShortsPlayEntrance) {

    /**
     * Set only by setEpisode, so play, menu and unlock reports send 0 until an episode is set.
     */
    private var chapterId = 0
    private var unlockCost = 0

    /**
     * Holds the type from the latest reportMenuShow so that reportMenuClick sends the same
     * auto_show value.
     */
    private var autoShow = 0

    private var coins = 0
    private var balance = 0
    private var style = 0
    private var noti = 0
    private var recommend = 0

    fun reportVideoStart() {
        // Deeplink entrances send an extra event before the common start event, so they produce
        // two reports.
        if (entrance.fromModel == "deeplink") {
            EventReporter.reportValue(
                "path_deeplink_video_play_show",
                "video_id",
                entrance.shortsId
            )
        }
        val map = mutableMapOf<String, Any>(
            "video_id" to entrance.shortsId,
            "action" to "start",
            "model" to entrance.fromModel
        )
        EventReporter.reportPath("path_video_v1", map)
    }

    fun setEpisode(episode: Episodes) {
        chapterId = episode.episodeId
        unlockCost = episode.unlockCost
    }

    fun reportVideoPlay(player: Player?, asChapter: Boolean) {
        // Outside chapter mode, or with no player, both durations are 0. ExoPlayer gives a
        // negative value for an unknown duration, which clamps to 0 and so forces duration1 to 0.
        // A position of 70000 against a duration of 60000 is sent as 60000.
        val duration2 = (if (asChapter && player != null) player.duration else 0L).coerceAtLeast(0)
        val duration1 = (if (asChapter && player != null) player.currentPosition else 0L).coerceAtLeast(0)
            .coerceAtMost(duration2)
        // Chapter mode sends the episode's unlock cost. Otherwise it sends the coins value from
        // setCoinsAndBalance.
        val coins = (if (asChapter) unlockCost else this.coins)

        EventReporter.reportPath("path_video_play", mutableMapOf(
            "video_id" to entrance.shortsId,
            "video_chapter_id" to chapterId,
            "duration1" to duration1,
            "duration2" to duration2,
            "coins" to coins,
        ))
    }

    fun reportMenuShow(type: Int, player: Player?) {
        autoShow = type

        val duration2 = (player?.duration ?: 0L).coerceAtLeast(0)
        val duration1 = (player?.currentPosition ?: 0L).coerceAtLeast(0)
            .coerceAtMost(duration2)

        EventReporter.reportPath("path_video_menu_show", mutableMapOf(
            "video_id" to entrance.shortsId,
            "video_chapter_id" to chapterId,
            "auto_show" to autoShow,
            "duration1" to duration1,
            "duration2" to duration2,
        ))
    }

    fun reportMenuClick(action: String, player: Player?) {
        val duration2 = (player?.duration ?: 0L).coerceAtLeast(0)
        val duration1 = (player?.currentPosition ?: 0L).coerceAtLeast(0)
            .coerceAtMost(duration2)

        EventReporter.reportPath("path_video_menu_click", mutableMapOf(
            "video_id" to entrance.shortsId,
            "video_chapter_id" to chapterId,
            "auto_show" to autoShow,
            "duration1" to duration1,
            "duration2" to duration2,
            "action" to action,
        ))
    }

    /**
     * The parameter shadows the field, so this reports the clicked chapter rather than the one
     * stored by setEpisode.
     */
    fun reportPlaylistClick(chapterId: Int, action: String) {
        EventReporter.reportPath("path_video_menu_playlist_click", mutableMapOf(
            "video_id" to entrance.shortsId,
            "video_chapter_id" to chapterId,
            "action" to action,
        ))
    }

    /**
     * Sends the coins from setCoinsAndBalance, not the unlockCost that reportVideoPlay uses.
     */
    fun reportChapterUnlock(action: String) {
        EventReporter.reportPath("path_video_chapter_unlock_page", mutableMapOf<String, Any>(
            "video_id" to entrance.shortsId,
            "video_chapter_id" to chapterId,
            "action" to action,
            "coins" to this.coins,
            "balance" to balance,
        ))
    }

    fun setCoinsAndBalance(coins: Int, balance: Int) {
        this.coins = coins
        this.balance = balance
    }

    fun setShortsStatus(short: Shorts, autoSubscribe: Boolean) {
        // finishedStatus 1 gives style 0, and any other value gives 1.
        this.style = if (short.finishedStatus == 1) 0 else 1
        this.noti = if (autoSubscribe) 1 else 0
    }

    fun setRecommend(recommend: Int) {
        this.recommend = recommend
    }

    fun reportEndPage(action: String) {
        EventReporter.reportPath("path_video_end_page", mutableMapOf<String, Any>(
            "video_id" to entrance.shortsId,
            "style" to style,
            "action" to action,
            "noti" to noti,
            "recommend" to recommend,
        ))
    }

    fun reportEndPageWithBook(action: String, bookId: Long) {
        EventReporter.reportPath("path_video_end_page", mutableMapOf<String, Any>(
            "video_id" to entrance.shortsId,
            "style" to style,
            "action" to action,
            "noti" to noti,
            "bookid" to bookId,
            "recommend" to recommend,
        ))
    }

    fun reportPlayerResult(episode: Episodes, result: Int, errorCode: Int? = null, errorMsg: String? = null) {
        // A non-positive start means markPlayStart has not run since the last report, so nothing
        // is sent. This allows one result per marked start.
        if (playStartTime <= 0) return

        val bookId = episode.shortsId
        // These locals shadow the fields, so the report describes the given episode, not the one
        // stored by setEpisode.
        val chapterId = episode.episodeId
        val fileId = episode.episodeMId ?: ""
        val isEncrypt = if (episode.isEncryptValid()) 1 else 0
        val network = if (NetworkUtils.checkNetworkAvailable()) 1 else 0

        val map = mutableMapOf<String, Any>()
        map["bookId"] = bookId
        map["chapterId"] = chapterId
        map["fileId"] = fileId
        map["isEncrypt"] = isEncrypt
        map["network"] = network
        // Codes 1 to 3 map to failure labels, and 0 or any other value reports success.
        map["result"] = when (result) {
            1 -> "failTxcInfo"
            2 -> "failTxcError"
            3 -> "failPlayError"
            else -> "success"
        }
        map["txcDuration"] = 0
        // Milliseconds on the monotonic boot clock. A start at 10000 and a report at 12500 give
        // 2500.
        map["playDuration"] = SystemClock.elapsedRealtime() - playStartTime

        // Error keys are added only when a value is supplied.
        if (errorCode != null) {
            map["errorCode"] = errorCode
        }
        if (errorMsg != null) {
            map["errorMsg"] = errorMsg
        }

        EventReporter.reportPath("path_video_player_result", map)

        // Clearing the shared start makes further calls return early until markPlayStart runs
        // again.
        playStartTime = 0L
    }

    companion object {
        // Shared start time of the current playback; cleared once a result is reported
        private var playStartTime = 0L

        /**
         * Calling this again before a result is reported moves the start forward, and the earlier
         * mark is lost.
         */
        fun markPlayStart() {
            playStartTime = SystemClock.elapsedRealtime()
        }
    }
}
