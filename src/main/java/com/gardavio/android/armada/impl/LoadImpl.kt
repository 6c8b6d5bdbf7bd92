/*
 * Base for one network load. The caller sets the listener, ad size and extra, then calls loadAd,
 * which stamps the AdTracker state of the ad space with request time and placement and passes the
 * attempt number to the subclass's doLoad. Subclasses supply doLoad, resolveMaxAttempts and
 * adUnit, while the other open members give defaults such as cache-first mode and no looper.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.gardavio.android.armada.api.AdExtra
import com.gardavio.android.armada.api.AdLoader
import com.gardavio.android.armada.api.AdSize
import com.gardavio.android.armada.api.AdTracker
import com.gardavio.android.armada.api.BidExtraInfo
import com.gardavio.android.armada.api.AdChoicesPlacement
import com.gardavio.metis.model.AdRequestStateMessage
import org.aspectj.lang.JoinPoint

abstract class LoadImpl {

  enum class RequestMode {
    CACHE_FIRST,
    NET_FIRST_ANYWAY,
    NET_FIRST_IF_LAST_BID_FAILED,
  }

  private var adspace: Int = 0

  open val requestMode: RequestMode
    get() = RequestMode.CACHE_FIRST

  open val looper: Looper?
    get() = null

  open val sourceName: String?
    get() = null

  protected var placementId: String? = null
    private set

  open val isBlocking: Boolean
    get() = false

  open val loadTime: Long = 0L

  private var requestState: AdRequestStateMessage? = null

  /**
   * Returns the last message passed to setAdRequestStateMessage, or null before the first call.
   */
  open val adRequestState: AdRequestStateMessage?
    get() = requestState

  private var retryCountValue: Int = 0

  /**
   * Never below 1: setRetryCount(0) or setRetryCount(-2) reads back as 1, while 3 stays 3.
   */
  open val retryCount: Int
    get() {
      return retryCountValue.coerceAtLeast(1)
    }

  fun setRetryCount(count: Int) {
    retryCountValue = count
  }

  /**
   * Not cached: each read calls resolveMaxAttempts again.
   */
  val maxAttempts: Int
    get() = resolveMaxAttempts()

  abstract fun resolveMaxAttempts(): Int

  open fun loadAd(context: Context, attempt: Int, isAuto: Boolean, extras: Map<String, Any?>?) {
    val curState = AdTracker.forAdSpace(adspace)
    // With no tracker state for the ad space, both stamps are skipped but doLoad still runs; a
    // null placementId is stored as an empty string.
    curState?.requestTime = System.currentTimeMillis()
    curState?.placement = placementId ?: ""
    doLoad(context, attempt)
  }

  open fun startActivity(context: Context, intent: Intent) {
    context.startActivity(intent)
  }

  companion object {
    /** The body of startActivity as an around-advice closure (LoadImplInvocation) replays it. */
    @JvmStatic
    fun launchIntentBody(impl: LoadImpl, context: Context, intent: Intent, joinPoint: JoinPoint?) {
      // Makes the same call as the default startActivity, on the given context.
      context.startActivity(intent)
    }
  }

  open fun setAdRequestStateMessage(adRequestStateMessage: AdRequestStateMessage) {
    requestState = adRequestStateMessage
  }

  open fun prepare() {
  }

  /**
   * retryCount here receives loadAd's attempt argument.
   */
  abstract fun doLoad(context: Context, retryCount: Int)

  fun attachPlacement(plm: AdChoicesPlacement?) {}

  fun attachEvent(e: BidExtraInfo?) {}

  abstract val adUnit: AdLoader

  /** Where the network's result goes: the loader (AdCacheLoader) that started this load. */
  protected var callback: AdCallback? = null
    private set

  fun setListener(listener: AdCallback) {
    callback = listener
  }

  /** The ad size (AdSize) of the space this load serves. */
  protected var adSize: AdSize? = null
    private set

  fun setLoadConfig(size: AdSize?) {
    adSize = size
  }

  /** Extra of the config entry (unit id and bid payload) this load runs with. */
  protected var extra: AdExtra? = null
    private set

  fun setExtra(extra: AdExtra?) {
    this.extra = extra
  }

  fun setExtra(extra: String?) {}

  open fun release() {}
}
