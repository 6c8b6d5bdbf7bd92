/*
 * Fills in the CloudRecorder base config with app values: ports from ApiServer, the operator from
 * ServerLocator, the token and debug flag from AppCore, trust metadata, and the strategy XML from
 * FileResolver. Reported exceptions go to Crashlytics. The upload interval drops to five seconds
 * for one hour after the last successful activation stored in SettingsStore; otherwise the base
 * interval applies.
 */
package com.dorvitec.business.analytics.events

import com.cloud.us.core.BaseRecordConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenreto.p.TrustMeta
import com.dorvitec.business.AppCore
import com.dorvitec.business.config.FileResolver
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.ApiServer
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.TrustMetaHolder
import java.util.Locale

class DataPointConfig : BaseRecordConfig() {
    override protected fun getPort(): Int {
        return ApiServer.getPort(false)
    }

    override protected fun getHttpsPort(): Int {
        return ApiServer.getPort(true)
    }

    override fun logError(tag: String?, e: Throwable?) {
        // A null throwable is dropped, and the tag is not used.
        if (e != null) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override protected fun getOperator(): String {
        // When no operator is active this returns an empty string, not null.
        return ServerLocator.getActiveOperator() ?: ""
    }

    override protected fun getToken(): String? {
        return AppCore.getToken()
    }

    override protected fun isDebugMode(): Boolean {
        return AppCore.isDebug()
    }

    override protected fun getTrustMeta(): TrustMeta? {
        return TrustMetaHolder.trustMeta
    }

    override protected fun setEnabled(enabled: Boolean) {}
    override protected fun getRetryInterval(): Long {
        return 600000L
    }

    override protected fun getCurrentInterval(): Long {
        // For example, an activation 30 minutes ago gives timeDist 1,800,000, which is within
        // 3,600,000, so 5,000 ms is used.
        return if (isRecentlyActivated) SHORT_INTERVAL_MS else super.getCurrentInterval()
    }

    private val isRecentlyActivated: Boolean
        private get() {
            val currentTime = System.currentTimeMillis()
            val lastActivateSuccessTime: Long = SettingsStore.getInstance()
                .getLong("WKBASE_LAST_ACTIVATE_SUCCESS_TIME", 0)
            val timeDist = currentTime - lastActivateSuccessTime
            if (AppCore.isDebug()) {
                AppCore.log(
                    "WKDPConfig",
                    String.format(
                        Locale.US,
                        "currentTime is [%d], lastActivateSuccessTime is [%d], timeDist is [%d]",
                        currentTime, lastActivateSuccessTime, timeDist
                    )
                )
            }
            // Requiring timeDist > 0 means a stored time equal to or later than now does not count
            // as recent.
            return timeDist > 0 && timeDist <= ACTIVATE_WINDOW_MS
        }

    override protected fun startActivate() {
        Activator.getOrCreate(AppCore.app().applicationContext).activate()
    }

    override protected fun getStrategyConfig(): String {
        // This returns an empty string when the file cannot be resolved.
        return FileResolver["dp_strategy.xml"] ?: ""
    }

    companion object {
        private const val SHORT_INTERVAL_MS = (5 * 1000 // 5 seconds
                ).toLong()
        private const val ACTIVATE_WINDOW_MS = (60 * 60 * 1000 // one hour
                ).toLong()
    }
}
