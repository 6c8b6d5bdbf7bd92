/*
 * Lays out the shorts city list with three item types: a title, a horizontal watch-now row and a
 * hot-rank entry. A cover width is worked out from the screen width. It sets the fixed height of
 * hot-rank rows and two clamped values passed to the rank view. The last bound watch-now view is
 * kept, so its layout manager state can be copied into a newly bound one.
 */
package com.daltedex.literaturemodule.shorts.adaper

import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.app.AppCompat
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.shorts.bean.ShortsCityEntity
import com.daltedex.literaturemodule.shorts.listener.ShortsLayoutProvider
import com.daltedex.literaturemodule.shorts.utils.ShortCityLinearLayoutManager
import com.daltedex.literaturemodule.shorts.view.ShortsCityHotRankView
import com.daltedex.literaturemodule.shorts.view.ShortsCityWatchNowView
import app.util.dimen.DimenUtils

class ShortsTabAdapter :
    BaseNovelMultiItemQuickAdapter<ShortsCityEntity, BaseViewHolder>(null) {
    init {
        // 0: title, 1: watch now, 2: hot rank
        addItemType(0, R.layout.frag_shorts_city_item_type0)
        addItemType(1, R.layout.frag_shorts_city_item_type1)
        addItemType(2, R.layout.frag_shorts_city_item_type2)
    }

    private var watchNowView: ShortsLayoutProvider? = null

    /**
     * This must be declared before coverHeight, which reads it during construction. The lazy
     * therefore evaluates at init and needs a non-null app context. Example: a 1080 px screen at 3
     * px per dp gives (1080 - 138) / 3.14 = 300.
     */
    private val coverWidthProvider = lazy { ((ScreenUtil.getScreenWidth(AppCompat.getInstance().context!!) - DimenUtils.dpToPx(46f)) / 3.14f).toInt() }

    private fun getCoverWidth() = coverWidthProvider.value

    /**
     * With the width of 300, this gives 300 * 1.34 + 15 = 417 px.
     */
    private val coverHeight = (getCoverWidth() * 1.34f + DimenUtils.dpToPx(5f)).toInt()

    /**
     * Used when the book has tags: (417 - 312) / 48 gives 2, kept between 1 and 5.
     */
    private var spanWithTags =
        ((coverHeight - DimenUtils.dpToPx(104f)) / DimenUtils.dpToPx(16f)).coerceAtLeast(1).coerceAtMost(5)

    /**
     * Used when the book has no tags: (417 - 222) / 48 gives 4, kept between 1 and 5.
     */
    private var spanWithoutTags =
        ((coverHeight - DimenUtils.dpToPx(74f)) / DimenUtils.dpToPx(16f)).coerceAtLeast(1).coerceAtMost(5)

    override fun convert(helper: BaseViewHolder, item: ShortsCityEntity) {
        when (helper.itemViewType) {
            0 -> {
                helper.getView<TextView>(R.id.shorts_city_item_type0).text = item.title
            }

            1 -> {
                val watchNowViewLocal = helper.getView<ShortsCityWatchNowView>(R.id.shorts_city_item_type1)
                watchNowViewLocal.bindData(getCoverWidth(), item)
                // When a different watch-now view is bound, its layout manager takes over the
                // earlier one's state.
                watchNowView?.getLayoutManager()?.let { previousLayoutManager ->
                    if (previousLayoutManager != watchNowViewLocal.getLayoutManager()) {
                        watchNowViewLocal.getLayoutManager().copyStateFrom(previousLayoutManager)
                    }
                }
                watchNowView = watchNowViewLocal
            }

            2 -> {
                // Only the first book of the entry is shown; an entry with no shorts binds
                // nothing.
                item.shorts?.firstOrNull()?.let { book ->
                    helper.getView<ShortsCityHotRankView>(R.id.shorts_city_item_type2).bindData(
                        book,
                        item.rankNo,
                        if (book.shortsTags.isNullOrEmpty()) spanWithoutTags else spanWithTags
                    )
                }
            }
        }
    }

    override fun onCreateDefViewHolder(group: ViewGroup, i: Int): BaseViewHolder {
        val baseViewHolder = super.onCreateDefViewHolder(group, i)
        // Only hot-rank rows get the fixed cover height, so every rank row is as tall as a cover.
        if (i == 2) {
            val container = baseViewHolder.itemView.findViewById<ViewGroup>(R.id.shorts_item_container)
            val lp = container.layoutParams
            lp.height = coverHeight
            container.layoutParams = lp
        }
        return baseViewHolder
    }

    /**
     * Null until a watch-now item has been bound.
     */
    fun getLayoutManager(): ShortCityLinearLayoutManager? {
        return watchNowView?.getLayoutManager()
    }
}
