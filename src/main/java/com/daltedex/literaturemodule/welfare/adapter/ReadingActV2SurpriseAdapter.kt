/*
 * Uses the same width-sharing and neighbour lookup as ReadingActV2ReadAdapter, but for surprise
 * gift days bound through ReadingActV2SurpriseViewHolder. It has no second-to-last flag.
 */
package com.daltedex.literaturemodule.welfare.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.library.utils.DensityUtil

class ReadingActV2SurpriseAdapter : BaseQuickAdapter<ReadingActV2SurpriseBean, ReadingActV2SurpriseViewHolder>(
    R.layout.item_reading_act_v2_surprise
) {
    private var itemWidth = DensityUtil.dp2px(27f)

    override fun convert(helper: ReadingActV2SurpriseViewHolder, item: ReadingActV2SurpriseBean?) {
        item?.let { gift ->
            val pos = helper.bindingAdapterPosition
            val isFirst = pos == 0
            val isLast = pos == data.size - 1
            // This is false for the last row, because getOrNull returns null past the end.
            val isNextAcquired = data.getOrNull(pos + 1)?.isAcquired == true

            helper.setBodyWidth(itemWidth)
            helper.bindGift(gift, isFirst, isLast, isNextAcquired)
        }
    }

    override fun setNewData(data: MutableList<ReadingActV2SurpriseBean>?) {
        val size = data?.size ?: 0
        // Reserves 104dp, not 50dp, before splitting the rest over size * 2 segments. For example,
        // a 1080px screen at 312px of margin with 7 days gives (1080 - 312) / 14 = 54px. The width
        // is set before super.setNewData so rebound rows use it.
        itemWidth = if (size > 0) {
            ((ScreenUtil.getScreenWidth() - DensityUtil.dp2px(104f)) / (size.toFloat() * 2f)).toInt()
        } else {
            DensityUtil.dp2px(27f)
        }
        super.setNewData(data)
    }
}
