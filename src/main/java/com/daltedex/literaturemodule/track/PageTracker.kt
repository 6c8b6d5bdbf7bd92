/*
 * Gives screens short entry points to start, mark and end page timing and to trigger the
 * stale-entry check, forwarding each call to the shared TrackDataHandler.
 */
package com.daltedex.literaturemodule.track

import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.record.TrackDataHandler

object PageTracker {

  fun checkTrackCache() {
    TrackDataHandler.instance.startTrackCacheCheck()
  }

  fun startPageTrack(pageName: String, params: EventParams?) {
    TrackDataHandler.instance.startPageTrack(pageName, params)
  }

  /**
   * Passes no extra, so the reported path is path_page_speed.
   */
  fun endPageTrack(pageName: String, params: EventParams? = null) {
    TrackDataHandler.instance.endPageTrack(pageName, params)
  }

  fun endApiTrack(pageName: String, isSuccess: Boolean) {
    TrackDataHandler.instance.endApiTrack(pageName, isSuccess)
  }

  /** Short names some screens use for the same three calls. */
  fun start(pageName: String, params: EventParams?) = startPageTrack(pageName, params)

  fun end(pageName: String, params: EventParams? = null) = endPageTrack(pageName, params)

  /**
   * Only records the request end time; nothing is reported until end runs or the timeout check
   * expires the entry.
   */
  fun markResult(pageName: String, isSuccess: Boolean) = endApiTrack(pageName, isSuccess)
}
