/*
 * Starts a new HandlerThread named policy_thr on each call and returns a Handler on its looper.
 */
package com.gardavio.android.armada.sdk.policy

import android.os.Handler
import android.os.HandlerThread

internal object PolicyHandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return HandlerThread("policy_thr").apply { start() }.let { handler ->
            Handler(handler.looper)
        }
    }
}
