/*
 * Drains ActivateHelper's queued callbacks once a token arrives: it clears the registered
 * notifier, then runs and removes each waiting callback.
 */
package com.dorvitec.business.func.record.activate

class ActivateSuccessNotifier internal constructor() : Activator.TokenCallback {
    override fun onToken(token: String) {
        ActivateHelper.setTokenCallback(null)
        ActivateHelper.getCallbacks()?.let { cbs ->
            cbs.forEach {
                it.onSuccess()
                ActivateHelper.getCallbacks()!!.remove(it)
            }
        }
    }
}
