/*
 * Ties one line view to the inclusive range of item indexes it shows, which LineRecordHelper sends
 * to its listener when the line is exposed.
 */
package com.daltedex.literaturemodule.record

import android.view.View

data class RecordInfo(
        //视图
        val viewLine: View,
        //当前最小的位置角标
        val startIndex: Int,
        //当前最大的偏移角标
        val endIndex: Int
)
