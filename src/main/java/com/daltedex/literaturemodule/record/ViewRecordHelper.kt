/*
 * Fires the callback once, on the first recordExposure, and ignores later calls until
 * recordExposureList clears the shown flag; position and location are not used.
 */
package com.daltedex.literaturemodule.record

import android.view.View
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.SimpleAdapter.VisibleLocation

/**
 * 单view曝光，这种一般是单个position位置的view是确定的，但是view里面的整个内容是变化的，就只要第一次展示的时候
 * 记录上报ntu，book则要带上数据上报
 */
open class ViewRecordHelper(private val viewRecord: View, private var callback: ExposureListener? = null) : ExposureRecorder {
    private var shown: Boolean = false

    fun setCallback(callback: ExposureListener?) {
        this.callback = callback
    }

    override fun recordExposureList(list: List<NtuModelBean>?) {
        shown = false
    }

    override fun recordExposure(position: Int, location: VisibleLocation) {
        if (shown)return
        // The flag is set before the callback, so with a null callback the one exposure is still
        // used up.
        shown = true
        callback?.onExposed()
    }

}
