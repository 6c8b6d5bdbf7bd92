/*
 * Loader that targets the count taken from its AdConfig at construction time, on the looper that
 * AdCacheLoader supplies by default.
 */
package com.gardavio.android.armada.cache2

import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.sdk.AdConfig

class SourceLoadRequest(sourceInfo: AdConfig, loadImpl: LoadImpl, requestTag: String?, count: Int)
    : AdCacheLoader(sourceInfo, loadImpl, requestTag, count) {

    private val sourceId: Int = sourceInfo.count

    override val targetCount: Int get() = sourceId

    // No-op: the value is not stored.
    fun setFlag(flag: Boolean) {}
}
