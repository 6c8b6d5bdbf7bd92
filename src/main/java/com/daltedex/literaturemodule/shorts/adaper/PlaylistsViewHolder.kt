/*
 * Draws one playlist cell in one of three states: updating, now playing, or a plain episode
 * number. A lock badge is added whenever ShortsHelper.canPlayEpisode rejects the episode.
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.shorts.ui.ShortsPlaylistsDialog
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper

class PlaylistsViewHolder(
    itemView: View
) : BaseViewHolder(itemView) {
    private val textColorNormal = Color.WHITE
    private val textColorUpdating = Color.parseColor("#919191")
    private val numView = itemView.findViewById<TextView>(R.id.playlist_num)
    private val maskView = itemView.findViewById<ViewGroup>(R.id.playlist_mask)
    private val playingView = itemView.findViewById<LottieAnimationView>(R.id.playlist_playing)
    private val lockView = itemView.findViewById<ImageView>(R.id.playlist_lock)

    fun bind(item: Episodes) {
        // Every branch sets the number, mask, animation and lock again, because a recycled holder
        // keeps the previous cell's state.
        if (item.isUpdating) {
            numView.setText(R.string.joy_shorts_007)
            numView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            numView.setTextColor(textColorUpdating)
            numView.visibility = View.VISIBLE
            playingView.cancelAnimation()
            maskView.visibility = View.GONE
            lockView.visibility = View.GONE
        } else {
            // While ShortsPlaylistsDialog.isForceSelect is set, the playing cell falls back to
            // showing its number like any other cell.
            if (item.isPlaying && !ShortsPlaylistsDialog.isForceSelect) {
                maskView.visibility = View.VISIBLE
                playingView.playAnimation()
                numView.visibility = View.GONE
            } else {
                playingView.cancelAnimation()
                maskView.visibility = View.GONE
                numView.visibility = View.VISIBLE
            }
            // The lock can appear only on non-updating cells, since the updating branch always
            // hides it.
            lockView.visibility =
                if (ShortsHelper.canPlayEpisode(item)) View.GONE
                else View.VISIBLE
            numView.text = item.episodeId.toString()
            // Size and colour are reset here because the updating branch switches them to 13dp
            // grey.
            numView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
            numView.setTextColor(textColorNormal)
        }
    }
}
