package com.dorvitec.business.func.material.enterskip

import com.gardavio.android.armada.api.d0
import com.dorvitec.business.wwkk

/**
 * 启动页广告回调
 *
 * 被触发时记录当前放置位置的统计。
 */
class EnterSkipShowCallback internal constructor( private val placementId: Int,
                                     private val key: String) : d0 {
    /**
     * Reports a show for the placementId and key fixed at construction.
     */
    override fun a() {
        wwkk.tracker().trackShow( placementId,key )
    }
}
