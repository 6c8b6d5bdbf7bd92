/*
 * Provides one shared tracker object whose start and loyal-user recording calls all forward to
 * AppsflyerRecorder. ensureInstance creates the manager on first use and passes it to
 * wwkk.AppSdkRegistry.register each time it is called, not only when the manager is first created.
 */
package com.dorvitec.business.func.appsflyer

import com.dorvitec.business.wwkk

class AppsflyerManager private constructor() : AppsflyerTracker {

    private var appsFlyerUid: String? = null

    override fun getAppsFlyerUid(): String? {
        return appsFlyerUid
    }

    override fun start() {
        AppsflyerRecorder.start()
    }

    override fun recordLoyalUser() {
        AppsflyerRecorder.recordLoyalUser()
    }

    override fun recordLoyalUserReal() {
        AppsflyerRecorder.recordLoyalUserReal()
    }

    override fun recordLoyalUserReal530() {
        AppsflyerRecorder.recordLoyalUserReal530()
    }

    companion object {
        @Volatile
        private var instance: AppsflyerManager? = null

        fun setInstance(instance: AppsflyerManager?) {
            this.instance = instance
        }

        fun getInstance() = instance

        fun ensureInstance() {
            wwkk.AppSdkRegistry.register(
                getInstance() ?: synchronized(this) {
                    getInstance() ?: AppsflyerManager().also { manager ->
                        setInstance(manager)
                    }
                }
            )
        }
    }

}
