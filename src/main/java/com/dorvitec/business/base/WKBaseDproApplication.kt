package com.dorvitec.business.base

import android.os.Build
import android.os.Process
import com.android.fluyt.sdk.SdkState
import com.dorvitec.business.analytics.events.AnalyticsTracker
import com.dorvitec.business.anticheat.MotionSensorTracker
import com.dorvitec.business.experiment.ExperimentManager
import com.dorvitec.business.material.getMaterialManager
import com.dorvitec.business.func.switchconfig.RemoteConfigManager
import com.dorvitec.business.func.switchconfig.RemoteConfigManagerImpl
import com.dorvitec.business.receiver.WKBaseNetworkConnectChangedReceiver
import com.gardavio.metis.EventTracker
import com.gardavio.metis.Metis
import com.compat.service.ServiceLauncher
import com.jaltetro.common.dpro.basic.CommonJobService
import com.jaltetro.common.dpro.sun.DproApplication
import com.jaltetro.common.dpro.sun.DproConfig
import com.dorvitec.business.dpro.WKBaseDproReceiver
import com.dorvitec.business.dpro.WKBaseDproService
import com.dorvitec.business.dpro.WKBasePollingReceiver
import com.dorvitec.business.dpro.WKBasePollingService

/**
 * Returns a JobScheduler-capable DPRO config on API 24+ in addition to
 * the polling/dpro services.
 */
abstract class WKBaseDproApplication : DproApplication() {

    abstract fun getProcessPrefix(): String

    /**
     * :dpro1 hosts the polling service and receiver, and :dpro2 the dpro service and receiver. On
     * API 24+ a third entry adds CommonJobService, also under :dpro1. A null canonical name
     * becomes an empty string.
     */
    override fun createDproConfig(): DproConfig {
        val pollingConfig = DproConfig.ProcessConfig(
            getProcessPrefix() + ":dpro1",
            WKBasePollingService::class.java.canonicalName ?: "",
            WKBasePollingReceiver::class.java.canonicalName ?: ""
        )
        val dproServiceConfig = DproConfig.ProcessConfig(
            getProcessPrefix() + ":dpro2",
            WKBaseDproService::class.java.canonicalName ?: "",
            WKBaseDproReceiver::class.java.canonicalName ?: ""
        )
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val jobServiceConfig = DproConfig.ProcessConfig(
                getProcessPrefix() + ":dpro1",
                CommonJobService::class.java.canonicalName ?: ""
            )
            DproConfig(pollingConfig, dproServiceConfig, jobServiceConfig)
        } else {
            DproConfig(pollingConfig, dproServiceConfig)
        }
    }

    override fun onCreate() {
        // The app core (wwkk) serves every module from here on, in every process.
        com.dorvitec.business.wwkk.attach(this)
        super.onCreate()
        val packageName = packageName
        val processName = com.dorvitec.business.utils.Utils.getProcessName(this, Process.myPid())
        // onCreate runs in every process of the app, including the dpro ones, so SdkState is set
        // up only in the main process.
        if (packageName == processName) {
            // Main process only
            SdkState.init(this)
            // the app's ad materials: the config's slots are handed to the ad SDK and preloaded
            com.dorvitec.business.wwkk.getMaterialManager().init()
            // the analytics SDK: the app core's events become its data points, which its recorder uploads
            AnalyticsTracker.initTracker()
            com.dorvitec.business.wwkk.analytics().init()
            // page and click tracking (the valtarel tracer) reports through the app core
            com.dorvitec.business.tracking.TracerManager.getInstance()?.start(this)
            // metis reports the ad SDK's request and usage events as the app's events
            Metis.application = this
            Metis.sdkName = processName
            Metis.eventTracker = object : EventTracker() {
                override fun logEvent(category: String, action: String, params: Map<String, Any>) =
                    com.dorvitec.business.wwkk.tracker.log(action, params)
            }
            MotionSensorTracker.getInstance()?.startTracking()
            // the A/B test client: its service fetches the experiments once activation hands the token
            ExperimentManager.ensureInstance()
            ExperimentManager.getInstance()?.init()
            // the server switches: fetched once activation hands the token, again when their cache has expired
            RemoteConfigManagerImpl.createAndRegister()
            com.dorvitec.business.wwkk.AppSdkRegistry.find(RemoteConfigManager::class.java)?.init()
            WKBaseNetworkConnectChangedReceiver.register(this)
        }
        // A failed service start is only logged, so application startup continues.
        try{
            ServiceLauncher.getInstance().start(this, WKBasePollingService::class.java)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
