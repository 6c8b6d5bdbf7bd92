/*
 * Reports a close event to the tracker, with its placement and key, each time the ad's show
 * callback fires.
 */
package com.dorvitec.business.func.material.enterskip

import com.gardavio.android.armada.api.ShowCallback
import com.dorvitec.business.wwkk

/**
 * 启动页广告回调
 *
 * 被触发时记录当前放置位置的统计。
 */
class EnterSkipCloseCallback internal constructor( private val placementId: Int,
                                       private val key: String) : ShowCallback {
    override fun onShowResult() {
        wwkk.tracker().trackClose( placementId,key )
    }
}
