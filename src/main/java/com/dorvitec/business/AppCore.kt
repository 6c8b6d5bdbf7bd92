/*
 * Gives callers a second entry point to the shared app state in wwkk. Nearly every member forwards
 * straight to a wwkk call, several under alternate names for one value: app, context and
 * getContext; analytics, getAnalytics and getRecorder; getAppToken and getWwkkToken. The object
 * adds a few derived pieces: session ids that pair the process session with the front activity, an
 * attribution URL from remote config, an experiments facade over the A/B client and remote
 * settings, and a web opener.
 */
package com.dorvitec.business

import android.app.Application
import android.content.Context

/**
 * The app core as the web, analytics and remote-config modules name it: the same state as
 * [wwkk], with the member names those callers use.
 */
object AppCore {

    /**
     * Lets Java callers write AppCore.instance as well as AppCore.INSTANCE; both refer to this
     * same object.
     */
    @JvmField
    val instance: AppCore = this

    @JvmStatic
    fun app(): Application = wwkk.app()

    @JvmStatic
    fun context(): Context = wwkk.app()

    fun getContext(): Context = wwkk.app()

    fun getAppContext(): Context = wwkk.getAppContext()

    @JvmStatic
    fun isDebug(): Boolean = wwkk.isDebug()

    @JvmStatic
    fun log(tag: String?, msg: String?) = wwkk.log(tag, msg)

    @JvmStatic
    fun getToken(): String? = wwkk.getToken()

    @JvmStatic
    fun getAppToken(): String = wwkk.getAuthToken()

    fun getWwkkToken(): String = wwkk.getAuthToken()

    fun getChannelCode(): String = wwkk.channelCode()

    fun userInfo(): wwkk.UserInfo = wwkk.userInfo()

    fun analytics(): wwkk.EventSink = wwkk.tracker

    fun getAnalytics(): wwkk.EventSink = wwkk.tracker

    fun getRecorder(): wwkk.EventSink = wwkk.tracker

    fun getRemoteConfig(): com.dorvitec.business.base.RemoteConfig = wwkk.getRemoteConfig()

    class SessionIds internal constructor(val appSid: String, val pageSid: String)

    /** The process session and the session of the screen in front. */
    fun getSessionIds(): SessionIds {
        val activity = wwkk.getCurActivity()
        // The page id appends the front activity's identity hash in hex, e.g. session abc with
        // hash 255 gives abc-ff; with no activity both ids are equal.
        val page = if (activity == null) wwkk.getSessionId()
        else wwkk.getSessionId() + "-" + Integer.toHexString(System.identityHashCode(activity))
        return SessionIds(wwkk.getSessionId(), page)
    }

    class AppsFlyerConfig internal constructor(val url: String?)

    /** The attribution endpoint the server config names ("af_url"), if any. */
    fun getAppsFlyerConfig(): AppsFlyerConfig =
        AppsFlyerConfig(wwkk.remoteConfig().getOrDefault("af_url", "").takeIf { it.isNotEmpty() })

    /** Experiment (A/B) parameters from the remote settings. */
    class Experiments internal constructor() {
        fun isInExperiment(name: String?): Boolean =
            !name.isNullOrEmpty() && com.cloud.sdk.abtest.ABTestClient.getInstance().isExperimentHit(name)

        fun getMark(): String = com.cloud.sdk.abtest.ABTestClient.getInstance().getExperimentMark()

        fun getParam(name: String, defaultValue: String?): String? =
            wwkk.getConfig().getString(name, defaultValue ?: "").takeIf { it.isNotEmpty() } ?: defaultValue

        fun triggerDiversion(div: String?) = wwkk.getConfig().report(div)
    }

    /**
     * One Experiments object is shared across calls, while getWebOpener builds a new opener each
     * time it is called.
     */
    private val experiments = Experiments()

    fun getExperiments(): Experiments = experiments

    class WebOpener internal constructor() {
        fun openInCustomTab(url: String?) = wwkk.urlOpener.openUrl(url)
    }

    fun getWebOpener(): WebOpener = WebOpener()

    object AppSdkRegistry {
        @JvmField
        val instance: wwkk.AppSdkRegistry = wwkk.AppSdkRegistry

        @JvmStatic
        fun register(component: Any) = wwkk.AppSdkRegistry.register(component)
    }
}
