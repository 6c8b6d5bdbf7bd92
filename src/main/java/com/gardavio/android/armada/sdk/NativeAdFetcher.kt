/*
 * Fetches ads for a source through the AdGroupLoader base and keeps only those usable as native
 * materials, wrapping strip materials so callers get one list type.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.cache2.SourceLoadRequest
import com.gardavio.android.armada.core.NativeMaterial
import com.gardavio.android.armada.core.StripEmbeddedMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.utility.AdConfigStore
import com.gardavio.android.armada.utility.ArmadaLog

/**
 * 原生广告拉取接口
 *
 */
open class NativeAdFetcher : AdGroupLoader() {

    override fun onConfigApplied(config: AdConfig?) {
        // With configProvider enabled, the flag comes from AdConfigStore for this source index;
        // otherwise it comes from the config's isPreloadImage, and is false when config is null.
        // Only SourceLoadRequest loaders receive it.
        val primaryEnable = if (configProvider.isEnabled) {
            AdConfigStore.isPrimaryEnabled(sourceInfo.index)
        } else {
            config?.isPreloadImage ?: false
        }
        getLoaders().forEach {
            (it as? SourceLoadRequest)?.apply {
                setFlag(primaryEnable)
            }
        }
    }

    /**
     * 请求广告
     *
     * @param context 用于拉取广告
     * @param count 拉取广告的最大个数
     * @return 拉取到的广告列表
     */
    fun fetchNativeAds(context: Context, count: Int = defaultGroupLimit): List<NativeMaterial> {
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.infoFromSource(sourceInfo, "try to fetch $count native ads")
        }
        val nativeAds = mutableListOf<NativeMaterial>()
        val ads = super.fetchAd(context, count)
        // Materials that are neither NativeMaterial nor StripMaterial are dropped, so the list may
        // be shorter than count.
        ads.forEach {
            if (it is NativeMaterial) {
                nativeAds.add(it)
            } else if (it is StripMaterial) {
                nativeAds.add(StripEmbeddedMaterial(it))
            }
        }

        return nativeAds
    }

    /**
     * The default fetch count is the source's configured count.
     */
    override val defaultGroupLimit: Int get() = sourceInfo.count
}
