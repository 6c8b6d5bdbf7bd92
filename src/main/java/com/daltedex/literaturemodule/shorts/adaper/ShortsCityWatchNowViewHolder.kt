/*
 * Holds the cover, title and watched views of a watch-now card and lets the Shorts item fill them
 * through its own load methods.
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Shorts

class ShortsCityWatchNowViewHolder(
    itemView: View
) : BaseViewHolder(itemView) {
    private val coverView = itemView.findViewById<ImageView>(R.id.shorts_cover)
    private val titleView = itemView.findViewById<TextView>(R.id.shorts_title)
    private val watchedView = itemView.findViewById<TextView>(R.id.shorts_watched)

    fun bind(item: Shorts) {
        // The views are found once in the constructor, so bind only hands them to the item.
        item.loadCover(coverView)
        item.loadTitle(titleView)
        item.loadWatched(watchedView)
    }
}
