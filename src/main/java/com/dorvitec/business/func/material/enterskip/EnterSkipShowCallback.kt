/*
 * Reports a show event to the tracker, with its placement and key, each time the ad's load
 * callback fires.
 */
package com.dorvitec.business.func.material.enterskip

import com.gardavio.android.armada.api.LoadCallback
import com.dorvitec.business.wwkk

/**
 * 启动页广告回调
 *
 * 被触发时记录当前放置位置的统计。
 */
class EnterSkipShowCallback internal constructor( private val placementId: Int,
                                     private val key: String) : LoadCallback {
    override fun onLoadResult() {
        wwkk.tracker().trackShow( placementId,key )
    }
}
