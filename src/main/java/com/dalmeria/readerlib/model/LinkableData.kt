/*
 * Groups a word with the rectangles it covers and derives anchor points from them. Both getters
 * return null when the area list is empty.
 */
package com.dalmeria.readerlib.model

import android.graphics.RectF

import java.util.ArrayList

class LinkableData {
    var words: String? = ""
    var areas: MutableList<RectF> = ArrayList()
    var wordData: WordData? = null

    /**
     * For example, a first area with left 10, right 30 and top 50 gives (20, 50).
     */
    val animPosition: Pair<Int, Int>? get() = areas.firstOrNull()?.let { Pair(it.centerX().toInt(), it.top.toInt()) }

    // Middle area; with an even count the left edge of the upper middle one is used
    val centerPosition: Pair<Int, Int>?
        get() {
            var position: Pair<Int, Int>? = null
            areas.takeIf { it.isNotEmpty() }?.let {
                // For example, four areas pick index 2 and use its left edge, while three areas
                // pick index 1 and use its center x.
                position = if (it.size % 2 == 0) {
                    val area = it[it.size / 2]
                    Pair(area.left.toInt(), area.top.toInt())
                } else {
                    val area = it[(it.size - 1) / 2]
                    Pair(area.centerX().toInt(), area.top.toInt())
                }
            }
            return position
        }
}
