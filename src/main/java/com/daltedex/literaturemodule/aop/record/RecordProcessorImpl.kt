/*
 * Sends a finished tracking record to EventReporter and then returns it to the pool.
 */
package com.daltedex.literaturemodule.aop.record

import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.aop.model.PageTrackTD

internal class RecordProcessorImpl : PageTrackRecorder {
  override fun onPageTrack(trackAction: PageTrackTD) {
    trackAction.path?.let {
      val values = trackAction.values
      // With no parameters only the path is recorded; otherwise a new map copy is sent, because
      // recycle clears the original values.
      if (values.isEmpty()) {
        EventReporter.recordUsage(it)
      } else {
        EventReporter.reportPath(it, values.toMutableMap())
      }

    }
    // Clears bit 0x01 set by setFlags or finish, without which recycle would return early and the
    // object would not be pooled.
    trackAction.clearFlags()
    trackAction.recycle()
  }
}
