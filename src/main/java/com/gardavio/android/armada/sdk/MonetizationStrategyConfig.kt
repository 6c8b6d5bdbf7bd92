/*
 * Reads an A/B test parameter and treats the monetization strategy as disabled only when it equals
 * 1.
 */
package com.gardavio.android.armada.sdk

import com.cloud.sdk.abtest.ABTestClient

/**
 *
 * AB-Test power for tactics
 *
 * */
object MonetizationStrategyConfig {
  fun isMonetizationStrategyDisabled(): Boolean {
    return try {
      val value = ABTestClient.getInstance().getParamValue("disable_monetization_strategy", "0")
      value.toInt() == 1
    } catch (e: NumberFormatException) {
      // Non-numeric values count as enabled.
      false
    }
  }
}
