/*
 * Looks up each trailer view once, when the holder is created, and exposes them as properties that
 * ShortTrailerAdapter.convert fills on every bind.
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.item_short_trailer.view.*

class ShortTrailerViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val coverView = itemView.coverView
    val titleView = itemView.tv_title
    val synopsisView = itemView.tv_desc
    val tag1View = itemView.tv_tag1
    val tag2View = itemView.tv_tag2
    val playButton = itemView.btnPlay
    val subscribeButton = itemView.btnSubscribe
    val subscribeTextView = itemView.tv_subscribe
    val subscribeIconView = itemView.iv_subscribe
}
