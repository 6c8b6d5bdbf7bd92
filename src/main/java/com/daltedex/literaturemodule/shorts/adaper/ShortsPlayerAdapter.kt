/*
 * Feeds a RecyclerView of full-page video items, one episode per item, over a mutable episode
 * list. Binding only sets the cover image. Players are handed out by a ShortsPlayerPool when a
 * holder attaches to the window and taken back when it detaches. A one-shot callback can be queued
 * for a target position and runs when that position's holder next attaches. release() frees every
 * pooled player.
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.shorts.core.ShortsPlayerPool
import com.daltedex.literaturemodule.shorts.core.ShortsPlayerUnit
import com.daltedex.literaturemodule.shorts.ui.ShortsPlayerView

class ShortsPlayerAdapter(mContext: Context) : RecyclerView.Adapter<ShortsPlayerViewHolder>() {
    private val context: Context = mContext

    /**
     * setNewData replaces this with the caller's own list, so later changes the caller makes to
     * that list show up here.
     */
    private var episodes: MutableList<Episodes> = ArrayList()
    private val playerManager = ShortsPlayerPool(context)
    private var pendingCallback: (() -> Unit)? = null
    private var highlightPosition = 0

    fun appendEpisodes(newData: List<Episodes>) {
        episodes.addAll(newData)
        // The start index is computed after addAll. With 10 items and 3 new ones, the size is 13,
        // so items 10 to 12 are reported as inserted.
        notifyItemRangeInserted(episodes.size - newData.size, newData.size)
    }

    fun getEpisode(position: Int): Episodes? = episodes.getOrNull(position)

    /**
     * Removes from the tail one index at a time. With 8 items and count 3, indices 7, 6 and 5 go.
     * A count of 0 does nothing, and a count above the size makes removeAt throw.
     */
    fun removeLast(count: Int) {
        val startPosition = episodes.size
        for (i in 1 .. count) {
            val index = startPosition - i
            episodes.removeAt(index)
            notifyItemRemoved(index)
        }
        notifyItemRangeChanged(startPosition - count, count)
    }

    override fun getItemCount(): Int = episodes.size

    fun setNewData(newData: MutableList<Episodes>) {
        episodes = newData
        notifyDataSetChanged()
    }

    /**
     * Matching uses the equals of Episodes; returns -1 when the episode is absent.
     */
    fun indexOfEpisode(episode: Episodes): Int {
        return episodes.indexOf(episode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortsPlayerViewHolder {
        return ShortsPlayerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_shorts_player,
                parent,
                false
            )
        )
    }

    /**
     * Scans the whole list, not only the items after a position. It counts every episode whose id
     * is greater than the given one.
     */
    fun countEpisodesAfter(episodeId: Int): Int {
        var count = 0
        for (episode in episodes) {
            if (episode.episodeId > episodeId) {
                count++
            }
        }
        return count
    }

    override fun onViewDetachedFromWindow(holder: ShortsPlayerViewHolder) {
        // While a holder is being removed its position can be NO_POSITION, so getOrNull yields
        // null and nothing is detached.
        episodes.getOrNull(holder.bindingAdapterPosition)?.let {
            playerManager.detach(it)
        }
    }

    fun findPlayerAndView(episode: Episodes): Pair<ShortsPlayerUnit?, ShortsPlayerView?> {
        return playerManager.getUnitAndView(episode)
    }

    /**
     * Replaces any callback that is still waiting.
     */
    fun setPendingCallback(highlight: Int, callback: () -> Unit) {
        this.highlightPosition = highlight
        pendingCallback = callback
    }

    override fun onBindViewHolder(holder: ShortsPlayerViewHolder, position: Int) {
        episodes.getOrNull(position)?.let {
            holder.bind(it)
        }
    }

    override fun onViewAttachedToWindow(viewHolder: ShortsPlayerViewHolder) {
        val position = viewHolder.bindingAdapterPosition
        val episode = episodes.getOrNull(position)
        episode?.let {
            playerManager.attach(episode, viewHolder.getPlayerView())
            // The callback is cleared after it runs, so it fires once. If the target holder is
            // already attached, the callback waits until that holder attaches again.
            if (highlightPosition == position) {
                pendingCallback?.invoke()
                pendingCallback = null
            }
        }

    }

    fun release() {
        playerManager.releaseAll()
    }

}
