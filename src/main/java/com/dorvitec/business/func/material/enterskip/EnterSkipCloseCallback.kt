package com.dorvitec.business.func.material.enterskip

import com.gardavio.android.armada.api.e0
import com.dorvitec.business.wwkk

/**
 * 启动页广告回调
 *
 * 被触发时记录当前放置位置的统计。
 */
class EnterSkipCloseCallback internal constructor( private val placementId: Int,
                                       private val key: String) : e0 {
    /**
     * Reports a close for the placementId and key fixed at construction.
     */
    override fun a() {
        wwkk.tracker().trackClose( placementId,key )
    }
}
