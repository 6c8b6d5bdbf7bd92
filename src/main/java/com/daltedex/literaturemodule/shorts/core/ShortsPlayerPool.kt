/*
 * Keeps one ShortsPlayerUnit and one ShortsPlayerView per episodeUniqueId, in two maps sharing
 * that key. attach creates or reuses the unit and starts it, detach releases one unit and drops
 * both entries, and releaseAll releases every unit. The maps are plain mutable maps with no
 * locking.
 */
package com.daltedex.literaturemodule.shorts.core

import android.content.Context
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.shorts.ui.ShortsPlayerView
import kotlin.Pair

/**
 * 播放器资源池
 */
class ShortsPlayerPool(private val context: Context) {

    private val units = mutableMapOf<Long, ShortsPlayerUnit>()
    private val views = mutableMapOf<Long, ShortsPlayerView>()

    /**
     * A second attach for the same id reuses the existing unit, and startPlayback returns at once
     * while that unit is loading or ready.
     */
    fun attach(data: Episodes, view: ShortsPlayerView) {
        (units[data.episodeUniqueId]
            ?: ShortsPlayerUnit(context, data).apply {
                units[data.episodeUniqueId] = this
            })
            .run {
                startPlayback()
            }
        views[data.episodeUniqueId] = view
    }

    fun detach(data: Episodes) {
        units[data.episodeUniqueId]
            ?.apply {
                units.remove(data.episodeUniqueId)
                release()
            }
        views.remove(data.episodeUniqueId)
    }

    fun getUnitAndView(episode: Episodes): Pair<ShortsPlayerUnit?, ShortsPlayerView?> {
        val episodeUniqueId = episode.episodeUniqueId
        return units[episodeUniqueId] to views[episodeUniqueId]
    }

    /**
     * Each unit is released before the maps are cleared, because clearing first would leave
     * nothing to release.
     */
    fun releaseAll() {
        units.forEach {
            it.value.release()
        }
        units.clear()
        views.clear()
    }
}
