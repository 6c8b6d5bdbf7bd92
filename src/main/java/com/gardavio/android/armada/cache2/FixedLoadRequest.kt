/*
 * Loader whose targetCount is fixed at 1, regardless of the count in its AdConfig.
 */
package com.gardavio.android.armada.cache2

import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.sdk.AdConfig

class FixedLoadRequest(sourceInfo: AdConfig, loadImpl: LoadImpl, requestTag: String?, count: Int) :
        AdCacheLoader(sourceInfo, loadImpl, requestTag, count) {

    override val targetCount: Int get() = 1
}
