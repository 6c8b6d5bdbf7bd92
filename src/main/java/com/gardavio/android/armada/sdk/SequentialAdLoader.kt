/*
 * Runs a group's ad loaders one at a time in list order rather than together. startRequest saves
 * its settings and starts the first loader that qualifies: its ad type is enabled, it reports no
 * no-fill reason and, for auto-cache requests, it is itself enabled. If no loader qualifies, the
 * request is passed back to the source with false. When the started loader fails, the scan resumes
 * after it, and the parent handles the failure only once the list is exhausted.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.api.LoadAdSortWay
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.cache2.AdCacheLoader
import com.gardavio.android.armada.utility.ArmadaLog

internal class SequentialAdLoader(
  sourceInfo: AdConfig,
  autoCache: Boolean,
  index: Int,
  source: AdGroupLoader,
  loaders: List<AdCacheLoader>,
  count: Int
) : PageGroup(
  sourceInfo, LoadAdSortWay.SORT_WAY_DEFAULT, autoCache, index, source, loaders, count, false
) {

  /**
   * Index of the running loader, -1 before any starts; scans only move it forward, so each loader
   * starts at most once per request.
   */
  private var startedLoaderIndex = -1
  /**
   * Saved by startRequest so a fallback loader gets the same settings.
   */
  private var autoCache: Boolean = false
  private var requestType: MaterialRequestType = MaterialRequestType.RT
  private var requestParams: Map<String, Any?>? = null
  private var extras: Map<String, Any?>? = null

  /**
   * Example: with three eligible loaders, a failure of loader 0 starts loader 1 and the parent
   * sees nothing; only after loader 2 fails does super.onLoadFailed run.
   */
  override fun onLoadFailed() {
    if (!checkHighPriorityLoader()) {
      super.onLoadFailed()
    }
  }

  override fun onLoadFinished() {
    super.onLoadFinished()
  }

  override fun startRequest(
    context: Context,
    autoCache: Boolean,
    requestType: MaterialRequestType,
    requestParams: Map<String, Any>?,
    extras: Map<String, Any>?,
    searchId: String
  ) {
    // Calls made while a request is running are ignored.
    if (!isRequesting) {
      isRequesting = true
      isRequestIssued = true

      this.autoCache = autoCache
      this.requestType = requestType
      this.requestParams = requestParams
      this.extras = extras
      startedLoaderIndex = -1

      // Find a vacant sub-ad-loader to start loading.
      for (i in loaders.indices) {
        val loader = loaders[i]
        if (loader.adType.isEnabled()) {
          val noFillReason = loader.noFillReason
          if (noFillReason != null) {
            if (ArmadaManager.debugEnabled) {
              ArmadaLog.warnFromSource(mSourceInfo, "${loader.loaderKey} cannot load for $noFillReason")
            }
            continue
          }
          if (autoCache && !loader.isEnabled) {
            if (ArmadaManager.debugEnabled) {
              ArmadaLog.warnFromSource(
                mSourceInfo, "${loader.loaderKey} does not support auto cache requests"
              )
            }
            continue
          }
          // The first eligible loader wins; later ones are left for fallback.
          startedLoaderIndex = i
          loader.setSearchId(searchId)
          loader.setListener(this)
          loader.requestAds(context, requestType, autoCache, requestParams, extras)
          break
        }
      }

      // No loader qualified, so the flag is cleared and the source is told this group did not
      // start.
      if (startedLoaderIndex < 0) {
        isRequesting = false
        mSource.passRequestOn(this, false)
      }
    }
  }

  /**
   * Returns true only if a loader after startedLoaderIndex was started. Earlier loaders are never
   * retried. Without a host context it returns false, so the failure propagates.
   */
  private fun checkHighPriorityLoader(): Boolean {
    val context = ArmadaManager.hostContext ?: return false
    if (startedLoaderIndex + 1 < loaders.size) {
      var loader: AdCacheLoader
      loop@ for (i in startedLoaderIndex + 1 until loaders.size) {
        loader = loaders[i]
        if (loader.adType.isEnabled()) {
          val noFillReason = loader.noFillReason
          if (noFillReason != null) {
            if (ArmadaManager.debugEnabled) {
              ArmadaLog.warnFromSource(mSourceInfo, "${loader.loaderKey} cannot load for $noFillReason")
            }
            continue@loop
          }
          if (autoCache && !loader.isEnabled) {
            if (ArmadaManager.debugEnabled) {
              ArmadaLog.warnFromSource(
                  mSourceInfo, "${loader.loaderKey} does not support auto cache requests"
              )
            }
            continue@loop
          }
          // Moved forward before starting, so a failure of this loader resumes the scan past it.
          startedLoaderIndex = i
          loader.setListener(this)

          loader.requestAds(context, requestType, autoCache, requestParams, extras)
          return true
        }
      }
    }
    return false
  }
}
