/*
 * Each invocation creates a new Handler on the main looper.
 */
package com.gardavio.android.armada.impl

import android.os.Handler
import android.os.Looper

private object StripMaterialMainHandler : () -> Handler {
  override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
