/*
 * Listener for audio playback events such as time, state, chapter, loading and playability
 * changes. onStateChanged and onLoadingChanged have empty defaults, so an implementer must
 * override only the other three.
 */
package com.daltedex.literaturemodule.audio.listener

import com.daltedex.literaturemodule.audio.utils.AudioConst.STATE
import com.daltedex.literaturemodule.data.db.entity.Chapter

interface PlayerListener {
    fun onTimeUpdated(duration: Long, totalTime: Long)
    fun onStateChanged(state: STATE) {}
    fun onChapterChanged(
        chapter: Chapter,
        hasPreviousChapter: Boolean,
        hasNextChapter: Boolean,
        isError: Boolean
    )

    fun onLoadingChanged(loading: Boolean) {}
    fun onPlayableChanged(available: Boolean, hasMore: Boolean)
}
