/*
 * Thin wrappers over Android's Log that write debug, error, info, verbose and warn messages under
 * the fixed tag "armada", or under a caller-given tag for the WithTag variants. The FromSource
 * variants and the two-argument overloads put the AdConfig's index in square brackets before the
 * message, so index 3 with "loaded" logs as "[3]loaded".
 */
package com.gardavio.android.armada.utility

import android.util.Log
import com.gardavio.android.armada.sdk.AdConfig

object ArmadaLog{

  private val TAG = "armada"

  private fun formatMessage(source: AdConfig, msg: String): String {
    return "[${source.index}]$msg"
  }

  fun debug(msg: String) {
    Log.d(TAG, msg)
  }

  fun error(msg: String) {
    Log.e(TAG, msg)
  }

  fun info(msg: String) {
    Log.i(TAG, msg)
  }

  fun verbose(msg: String) {
    Log.v(TAG, msg)
  }

  fun warn(msg: String) {
    Log.w(TAG, msg)
  }

  fun debugWithTag(tag: String, msg: String) {
    Log.d(tag, msg)
  }

  fun infoWithTag(tag: String, msg: String) {
    Log.i(tag, msg)
  }

  fun infoFromSource(source: AdConfig, msg: String) {
    Log.i(TAG, formatMessage(source, msg))
  }

  fun verboseFromSource(source: AdConfig, msg: String) {
    Log.v(TAG, formatMessage(source, msg))
  }

  fun warnFromSource(source: AdConfig, msg: String) {
    Log.w(TAG, formatMessage(source, msg))
  }

  fun debugFromSource(source: AdConfig, msg: String) {
    Log.d(TAG, formatMessage(source, msg))
  }

  fun errorFromSource(source: AdConfig, msg: String) {
    Log.e(TAG, formatMessage(source, msg))
  }

  /**
   * These overloads only forward to the matching FromSource method, so they produce the same
   * bracketed prefix.
   */
  fun info(source: AdConfig, msg: String) = infoFromSource(source, msg)

  fun warn(source: AdConfig, msg: String) = warnFromSource(source, msg)

  fun error(source: AdConfig, msg: String) = errorFromSource(source, msg)

  fun verbose(source: AdConfig, msg: String) = verboseFromSource(source, msg)
}
