/*
 * Feeds reading-reward tasks to ReadingActTaskViewHolder, telling each row whether it is first,
 * second-to-last or last, and whether the following task is acquired, so the rows can draw one
 * continuous progress track.
 */
package com.daltedex.literaturemodule.welfare.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity

class ReadingActAdapter: BaseQuickAdapter<WelfareDetailEntity, ReadingActTaskViewHolder>(R.layout.item_reading_act_task) {

    /**
     * Walks back from startIndex to the first index holding an entry, and returns null for a start
     * below 0.
     */
    private fun findPreviousTask(startIndex: Int): Pair<Int, WelfareDetailEntity>? {
        var index = startIndex
        while (index >= 0) {
            data.getOrNull(index)?.let { return Pair(index, it) }
            index--
        }
        return null
    }

    private fun findNextTask(startIndex: Int): Pair<Int, WelfareDetailEntity>? {
        val lastIndex = data.lastIndex
        var index = startIndex
        while (index <= lastIndex) {
            data.getOrNull(index)?.let { return Pair(index, it) }
            if (index == lastIndex) return null
            index++
        }
        return null
    }

    override fun convert(helper: ReadingActTaskViewHolder, entity: WelfareDetailEntity?) {
        entity?.let {
            val itemIndex = helper.bindingAdapterPosition
            val dataLastIndex = data.lastIndex
            // With 5 tasks, only index 3 is middle. With 1 task the search starts at -1 and finds
            // nothing, so no row is middle. The last row has no next task, so its nextAcquired is
            // false.
            helper.bind(
                it,
                itemIndex == 0,
                itemIndex == findPreviousTask(dataLastIndex - 1)?.first,
                itemIndex == dataLastIndex,
                findNextTask(itemIndex + 1)?.second?.isAcquired ?: false
            )
        }
    }
}
