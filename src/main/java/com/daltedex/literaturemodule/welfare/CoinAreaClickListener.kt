package com.daltedex.literaturemodule.welfare

import android.view.View
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.global.ActivityLauncher

/**
 * Stateless singleton shared by all fragments; reads the current source at click time.
 */
internal object CoinAreaClickListener : View.OnClickListener {

  override fun onClick(view: View) {
    EventReporter.record(
        "rewards_bonus_number_click", mapOf("source" to WelfareFragment.source)
    )
    ActivityLauncher.startBookCoinDetail(view.context)
  }
}
