/*
 * Binds Shorts trailer cards with cover, title, synopsis, up to two tags and a subscribe button,
 * and forwards taps to a ShortsItemListener. Play and cover taps share handleClick, which sends
 * onShortsAction with a trigger of "button" or "cover". Subscribe taps send onShortsClick instead.
 * All three paths first pass through DoubleClickChecker with a 1000ms window.
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.graphics.Color
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.utils.DoubleClickChecker

class ShortTrailerAdapter(
    val mListener: ShortsItemListener?
) : BaseQuickAdapter<Shorts, ShortTrailerViewHolder>(R.layout.item_short_trailer) {

    override fun convert(helper: ShortTrailerViewHolder, item: Shorts?) {
        if (item == null) return
        helper.coverView?.loadCover(item.shortsCover)
        helper.titleView?.text = item.shortsTitle
        helper.synopsisView?.text = item.shortsSynopsis
        // Both tags are hidden first, so a card with fewer than two tags or null shortsTags shows
        // no stale tag from a recycled holder.
        helper.tag1View?.visibility = View.GONE
        helper.tag2View?.visibility = View.GONE
        // Only indexes 0 and 1 are drawn, and any third tag onward is ignored.
        item.shortsTags?.forEachIndexed { index, s ->
            if (index == 0) {
                helper.tag1View?.visibility = View.VISIBLE
                helper.tag1View?.text = s
            } else if (index == 1) {
                helper.tag2View?.visibility = View.VISIBLE
                helper.tag2View?.text = s
            }
        }
        // A subscribedStatus of 1 disables the button and sets no new listener, while any other
        // value shows the subscribe label and enables it.
        if (item.subscribedStatus == 1) {
            helper.subscribeTextView?.setTextColor(Color.parseColor("#5548F7"))
            helper.subscribeTextView?.text = ResUtils.getString2(R.string.joy_shorts_028)
            helper.subscribeIconView?.setImageResource(R.drawable.ic_short_trailer_subscribed)
            helper.subscribeButton?.isEnabled = false
        } else {
            helper.subscribeTextView?.setTextColor(Color.parseColor("#D9D6FF"))
            helper.subscribeTextView?.text = ResUtils.getString2(R.string.joy_shorts_027)
            helper.subscribeIconView?.setImageResource(R.drawable.ic_short_trailer_subscribe)
            helper.subscribeButton?.isEnabled = true
            helper.subscribeButton?.setOnClickListener(
                SubscribeClickListener(item, this, helper)
            )
        }
        helper.playButton?.setOnClickListener(PlayClickListener(item, this, helper))
        helper.coverView?.setOnClickListener(CoverClickListener(item, this, helper))
    }

    /**
     * 处理点击事件
     */
    private fun handleClick(item: Shorts, view: View, trigger: String) {
        // Returning early here never calls mListener, so a quick repeat tap does not reach
        // onShortsAction.
        if (DoubleClickChecker.isDoubleClick(1000L, view)) {
            return
        }
        mListener?.onShortsAction(item, trigger)
    }

    private class SubscribeClickListener(
        private val item: Shorts,
        private val adapter: ShortTrailerAdapter,
        private val holder: ShortTrailerViewHolder
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            if (DoubleClickChecker.isDoubleClick(1000L, view)) {
                return
            }
            // Calls onShortsClick rather than onShortsAction, so a subscribe tap is reported
            // without a trigger string.
            adapter.mListener?.onShortsClick(item)
        }
    }

    private class PlayClickListener(
        private val item: Shorts,
        private val adapter: ShortTrailerAdapter,
        private val holder: ShortTrailerViewHolder
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            adapter.handleClick(item, view, "button")
        }
    }

    private class CoverClickListener(
        private val item: Shorts,
        private val adapter: ShortTrailerAdapter,
        private val holder: ShortTrailerViewHolder
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            adapter.handleClick(item, view, "cover")
        }
    }
}
