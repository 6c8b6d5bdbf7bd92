/*
 * Shows up to ten hot-search tags as a numbered ranking grid, with an optional divider and a
 * change button. setRankData hides the view for null or empty data; otherwise it shows the button
 * only for ten or more tags and feeds the first ten to RankAdapter. Tag and button taps are
 * throttled with DoubleClickChecker and forwarded to the stored RankClickListener. The grid is
 * horizontal with five spans, so items fill columns of five, each sized to about half the screen
 * width.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.search.bean.HotSearchTag
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import kotlinx.android.synthetic.main.view_search_rank.view.*

open class SearchRankView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    // Spans of a horizontal grid are rows, so items 1-5 fill the first column and 6-10 the second.
    private val spanCount = 5
    // Multiplied by spanCount to cap shown tags at 10.
    private val maxRows = 2
    private var tags: List<HotSearchTag>? = null
    private var adapter: RankAdapter? = null
    private var listener: RankClickListener? = null

    init {
        View.inflate(context, R.layout.view_search_rank, this)

        rankTags.layoutManager = GridLayoutManager(context, spanCount, GridLayoutManager.HORIZONTAL, false)
        // With no item animator, replacing data with setNewData redraws without change animations.
        rankTags.itemAnimator = null
        adapter = RankAdapter()
        rankTags.adapter = adapter
        // Taps within 1000ms of the last are ignored; the tag is read from the adapter at tap time
        // and sent with its position, which is its rank minus one.
        adapter?.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            if (DoubleClickChecker.isDoubleClick(1000L, rankTags)) return@OnItemClickListener
            adapter?.data?.get(position)?.let { listener?.onTagClick(it, position) }
        }
    }

    private fun updateChangeButton() {
        // Below ten tags the button is hidden; ten is also the most the grid shows.
        if ((tags?.size ?: 0) < 10) {
            rankChange.visibility = View.GONE
            return
        }
        rankChange.visibility = View.VISIBLE
        rankChange.setOnClickListener {
            if (DoubleClickChecker.isDoubleClick(1000L, it)) return@setOnClickListener
            listener?.onMoreClick()
        }
    }

    private fun updateAdapterData() {
        // Empty data leaves the previous adapter contents, though setRankData hides the view in
        // that case.
        if (tags?.isNotEmpty() == true) {
            adapter?.setNewData(tags?.take(spanCount * maxRows))
        }
    }

    //设置热搜榜
    fun setRankData(
        data: List<HotSearchTag>?,
        callback: RankClickListener,
        showParentLine: Boolean
    ) {
        rankLine.visibility = if (showParentLine) View.VISIBLE else View.GONE
        // Null data hides the view and returns early, so tags, adapter contents and listener keep
        // earlier values.
        if (data == null) {
            visibility = View.GONE
            return
        }
        tags = data
        if (tags?.isEmpty() == true) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            updateChangeButton()
            updateAdapterData()
        }
        // Assigned after rendering, which is enough because click handlers read it only when
        // tapped.
        this.listener = callback
    }

    interface RankClickListener {
        fun onTagClick(tag: HotSearchTag, position: Int)

        fun onMoreClick()
    }

    private class RankAdapter : BaseQuickAdapter<HotSearchTag, BaseViewHolder>(R.layout.item_search_rank) {

        /**
         * Half the screen width minus 10dp, computed once when the adapter is created.
         */
        private val itemWidth = (ScreenUtil.getScreenWidth() / 2.0f - DensityUtils.dpToPx(10f)).toInt()

        override fun convert(helper: BaseViewHolder, item: HotSearchTag?) {
            if (item == null) return
            val vBg = helper.getView<TextView>(R.id.tvNumberRank)
            val vTitle = helper.getView<TextView>(R.id.tvTitleRank)

            // Positions 0-2 get distinct badges and all later positions share one; the badge text
            // is position + 1.
            when (helper.bindingAdapterPosition) {
                0 -> vBg.setBackgroundResource(R.drawable.ic_search_rank_1)
                1 -> vBg.setBackgroundResource(R.drawable.ic_search_rank_2)
                2 -> vBg.setBackgroundResource(R.drawable.ic_search_rank_3)
                else -> vBg.setBackgroundResource(R.drawable.ic_search_rank_4)
            }
            vBg.text = (helper.bindingAdapterPosition + 1).toString()
            vTitle.text = item.tagName
            // Label tags use a different colour from plain tags.
            vTitle.setTextColor(Color.parseColor(if (item.isLabel) "#456FC3" else "#1A1A1A"))
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            holder.itemView.apply {
                // Width is forced before super binds, overriding whatever width the item layout
                // declares.
                val params = holder.itemView.layoutParams
                params.width = itemWidth
                this.layoutParams = params
            }
            super.onBindViewHolder(holder, position)
        }


    }

}
