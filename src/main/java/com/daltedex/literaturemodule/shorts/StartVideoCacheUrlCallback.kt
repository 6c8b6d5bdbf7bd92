/*
 * Starts playback from a resolved URL for the tracker's current episode, or reports play result 1
 * when the URL is null or empty.
 */
package com.daltedex.literaturemodule.shorts

import android.os.SystemClock
import com.google.android.exoplayer2.MediaItem

internal class StartVideoCacheUrlCallback(private val tracker: ShortsPlayTracker) : (Int, String?) -> Unit {

    override fun invoke(episodeIndex: Int, url: String?) {
        // Does nothing unless episodeIndex matches tracker.episodeIndex and it still equals the current episode's id.
        if (episodeIndex != tracker.episodeIndex || tracker.episodeIndex != tracker.episode?.episodeId){
            return
        }
        if (url.isNullOrEmpty()) {
            tracker.reportPlayResult(1)
            return
        }
        // Stamped just before player.a and prepare are called, so it marks when preparation began.
        tracker.txcStartTime = SystemClock.elapsedRealtime()

        val mediaSource = MediaItem.fromUri(url!!)
        tracker.player?.a(mediaSource)
        tracker.player?.prepare()
    }
}
