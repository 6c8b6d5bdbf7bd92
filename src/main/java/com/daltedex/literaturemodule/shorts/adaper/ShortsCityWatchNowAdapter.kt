/*
 * Shows Shorts cards that hand their drawing to ShortsCityWatchNowViewHolder.bind. The adapter
 * starts with no data and forces every card container to the width given at construction.
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Shorts

class ShortsCityWatchNowAdapter(
    private val itemWidth: Int
) : BaseQuickAdapter<Shorts, ShortsCityWatchNowViewHolder>(R.layout.item_shorts_city_watch_now, null) {

    override fun convert(helper: ShortsCityWatchNowViewHolder, item: Shorts?) {
        item ?: return
        helper.bind(item)
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): ShortsCityWatchNowViewHolder {
        // The width is set once at creation rather than in convert, so a recycled holder keeps it
        // without being resized on each bind.
        val helper = super.onCreateDefViewHolder(parent, viewType)
        helper.itemView.findViewById<ViewGroup>(R.id.shorts_item_container)
            .run {
                layoutParams = layoutParams.apply {
                    width = itemWidth
                }
            }
        return helper
    }
}
