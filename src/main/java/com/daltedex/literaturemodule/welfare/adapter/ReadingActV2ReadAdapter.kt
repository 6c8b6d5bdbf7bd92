/*
 * Lays out reading tasks as a horizontal progress track. It sizes each row's two bar segments so
 * that all rows share the screen width. It also gives each row its place in the list, so
 * ReadingActV2ReadViewHolder can draw the ends and the joins.
 */
package com.daltedex.literaturemodule.welfare.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity
import com.daltedex.library.utils.DensityUtil

class ReadingActV2ReadAdapter : BaseQuickAdapter<WelfareDetailEntity, ReadingActV2ReadViewHolder>(
    R.layout.item_reading_act_v2_read
) {
    /**
     * Fallback segment width, used before any data arrives or when the list is empty.
     */
    private var itemWidth = DensityUtil.dp2px(27f)

    override fun convert(helper: ReadingActV2ReadViewHolder, item: WelfareDetailEntity?) {
        item?.let { task ->
            val pos = helper.bindingAdapterPosition
            val isFirst = pos == 0
            val isLast = pos == data.size - 1
            val isPrecursor = pos == data.size - 2
            // Looks one row ahead so the right segment can tell whether the filled bar continues.
            // getOrNull makes this false past the end.
            val isNextAcquired = data.getOrNull(pos + 1)?.isAcquired == true

            helper.setBodyWidth(itemWidth)
            helper.bindTask(task, isFirst, isPrecursor, isLast, isNextAcquired)
        }
    }

    override fun setNewData(data: MutableList<WelfareDetailEntity>?) {
        val size = data?.size ?: 0
        // Each row has two body segments, so the screen width minus 50dp is split over size * 2.
        // For example, a 1080px screen with a 150px margin and 5 tasks gives (1080 - 150) / 10 =
        // 93px. The width is set before super.setNewData, so rows rebound by that call already use
        // it.
        itemWidth = if (size > 0) {
            ((ScreenUtil.getScreenWidth() - DensityUtil.dp2px(50f)) / (size.toFloat() * 2f)).toInt()
        } else {
            DensityUtil.dp2px(27f)
        }
        super.setNewData(data)
    }
}
