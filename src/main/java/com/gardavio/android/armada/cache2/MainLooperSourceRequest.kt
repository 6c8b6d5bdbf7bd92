/*
 * Loader bound to the main looper whose targetCount is the AdConfig count, read once when the
 * loader is constructed.
 */
package com.gardavio.android.armada.cache2

import android.os.Looper
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.sdk.AdConfig

class MainLooperSourceRequest(sourceInfo: AdConfig, loadImpl: LoadImpl, requestTag: String?, count: Int)
    : AdCacheLoader(sourceInfo, loadImpl, requestTag, count) {

    private val sourceId: Int = sourceInfo.count

    override val looper: Looper get() = Looper.getMainLooper()

    override val targetCount: Int get() = sourceId
}
