package com.dorvitec.business.func.record.activate

/** Activates the install another way than the activation SDK; reports the token it got. */
interface ActivateDelegate {
    interface DelegateCallback {
        fun onSuccess(token: String, error: Int, devicePlatformExceptErrorToast: Boolean)
    }

    fun activate(callback: DelegateCallback)
}
