/*
 * Creates one PushHolder per process using double-checked locking on the companion, then registers
 * it with AppSdkRegistry as the push handler provider. initialize registers on every call, passing
 * the same instance each time after the first.
 */
package com.dorvitec.business.func.firebase.push

import com.dorvitec.business.wwkk.AppSdkRegistry

class PushHolder : PushHandlerProvider {

    private var pushHandler: NotificationInterceptor? = null

    override val handler: NotificationInterceptor?
        get() = pushHandler

    companion object {
        @Volatile
        private var instance: PushHolder? = null

        fun initialize() {
            var holder = instance
            if (holder == null) {
                synchronized(this) {
                    holder = instance
                    if (holder == null) {
                        holder = PushHolder()
                        instance = holder
                    }
                }
            }
            AppSdkRegistry.registerPushHandler(holder)
        }
    }
}
