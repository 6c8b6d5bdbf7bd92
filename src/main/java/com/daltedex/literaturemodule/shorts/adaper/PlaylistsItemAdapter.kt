/*
 * Feeds a list of Episodes into the item_shorts_playlists grid cells, skipping null items and
 * leaving all per-cell drawing to PlaylistsViewHolder.bind.
 */
package com.daltedex.literaturemodule.shorts.adaper

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Episodes

class PlaylistsItemAdapter(
    data: List<Episodes>
) : BaseQuickAdapter<Episodes, PlaylistsViewHolder>(
    R.layout.item_shorts_playlists,
    data
) {
    override fun convert(helper: PlaylistsViewHolder, item: Episodes?) {
        item ?: return
        helper.bind(item)
    }
}
