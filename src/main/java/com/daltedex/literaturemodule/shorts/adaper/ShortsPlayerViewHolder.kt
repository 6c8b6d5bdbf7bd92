/*
 * Holds the player view of one video page. bind() removes the player, controller and error
 * settings left on a recycled view, then shows the episode cover in the shutter. The adapter's
 * pool later attaches a player through getPlayerView().
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.shorts.ui.ShortsPlayerView

class ShortsPlayerViewHolder(root: View) : BaseViewHolder(root) {
    private val playerView: ShortsPlayerView = root.findViewById(R.id.shorts_player)

    fun getPlayerView(): ShortsPlayerView {
        return playerView
    }

    fun bind(episode: Episodes) {
        playerView.setPlayer(null)
        playerView.setControllerVisibilityListener(null)
        playerView.setControlView(null)
        playerView.setErrorMessageProvider(null)
        playerView.setCustomErrorMessage(null)
        playerView.setControllerEnabled(false)
        // The old image is cleared first. When the new episode has no cover, the recycled view
        // then shows nothing instead of the previous episode's cover.
        playerView.getShutterView()?.let {
            it.setImageDrawable(null)
            episode.episodeCover.let { cover ->
                if (cover.isNullOrEmpty().not()) {
                    ImageLoader.with(it).load(cover).into(it)
                }
            }
        }
    }
}
