/*
 * Abstract ExposureAdapter base that supplies defaults: no header or footer views, counts of 0, a
 * bottom offset of 0, and empty hooks for item visibility and for when exposure finishes.
 * Subclasses override only what they need.
 */
package com.daltedex.literaturemodule.record

import android.view.View

abstract class SimpleAdapter<V>: ExposureAdapter<V> {

    /**
     * Tells a recorder which edge the pixel position bounds. HEAD trims rows above it, LAST trims
     * rows below it, and MIDDLE trims none.
     */
    enum class VisibleLocation(i:Int) { HEAD(-1), MIDDLE(0), LAST(1) }

    open fun onViewItemVisible(viewItem: RecorderProvider, listPosition: Int, bookPosition: Int, location: VisibleLocation) {

    }

    override fun getHeaderCount(): Int  = 0

    override fun getFooterCount(): Int  = 0

    override fun onExposureFinished() {

    }

    override fun isHeaderView(view: View): Boolean  = false

    override fun isFooterView(view: View): Boolean  = false

    override fun getBottomOffset(): Int  = 0
}
