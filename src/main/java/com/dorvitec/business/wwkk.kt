package com.dorvitec.business

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.firebase.push.NotificationHelper
import com.dorvitec.business.func.firebase.push.PushHandlerProvider
import com.dorvitec.business.utils.SettingsStore
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app core: holds the Application, the debug switch, the device/account identity, the
 * remote config and the event sink, and the registry where the business modules register
 * themselves (AppSdkRegistry). The Application attaches itself at process start
 * (WKBaseDproApplication.onCreate); everything else reads through here.
 */
object wwkk {

    @JvmField
    val instance: wwkk = this

    private const val TAG = "wwkk"
    private const val CONFIG_ASSET = "wwkk_config.json"
    private const val KEY_DEVICE_ID = "wwkk_device_id"
    private const val KEY_USER_ID = "wwkk_user_id"
    private const val KEY_NID = "wwkk_nid"
    private const val KEY_VIP = "wwkk_is_vip"
    private const val KEY_APP_SESSION = "wwkk_session_id"

    @Volatile
    private var application: Application? = null
    private var currentActivity: WeakReference<Activity>? = null
    @Volatile
    private var debugOverride: Boolean? = null
    @Volatile
    private var logEnabled = false
    @Volatile
    private var loadedConfig: RemoteConfig? = null
    private val sessionId: String = UUID.randomUUID().toString()

    /** Called once per process by the Application. */
    @JvmStatic
    fun attach(app: Application) {
        if (application === app) return
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = WeakReference(activity)
                aliveState.screenSeen = true
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity?.get() === activity) currentActivity = null
            }
        })
    }

    /** Same as [attach], from any context of the process. */
    @JvmStatic
    fun init(context: Context) {
        attach(context.applicationContext as Application)
    }

    fun isAttached(): Boolean = application != null

    // ---------------------------------------------------------------- context

    @JvmStatic
    fun app(): Application = application ?: throw IllegalStateException("wwkk: no Application attached")

    val app: Application
        @JvmName("appValue") get() = app()

    @JvmStatic
    fun getApp(): Application = app()

    @JvmStatic
    fun application(): Application = app()

    @JvmStatic
    fun getContext(): Context = app()

    @JvmStatic
    fun context(): Context = app()

    val context: Context
        @JvmName("contextValue") get() = app()

    @JvmStatic
    fun appContext(): Context = app().applicationContext

    @JvmStatic
    fun getAppContext(): Context = app().applicationContext

    @JvmStatic
    fun getCurActivity(): Activity? = currentActivity?.get()

    val appHolder: AppHolder = AppHolder()

    class AppHolder internal constructor() {
        fun getContext(): Context = app()
        fun isDebug(): Boolean = wwkk.isDebug()
    }

    // ---------------------------------------------------------------- debug and log

    @JvmStatic
    fun isDebug(): Boolean {
        debugOverride?.let { return it }
        val app = application ?: return false
        return (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    val isDebugBuild: Boolean
        get() = isDebug()

    @JvmStatic
    fun isLogEnabled(): Boolean = logEnabled || isDebug()

    @JvmStatic
    fun log(msg: String?) = log(TAG, msg)

    @JvmStatic
    fun log(tag: String?, msg: String?) {
        if (isLogEnabled()) Log.d(tag ?: TAG, msg ?: "null")
    }

    fun logD(msg: String?) = log(TAG, msg)
    fun logI(msg: String?) {
        if (isLogEnabled()) Log.i(TAG, msg ?: "null")
    }
    fun logW(msg: String?) {
        Log.w(TAG, msg ?: "null")
    }
    fun logError(msg: String?) {
        Log.e(TAG, msg ?: "null")
    }
    fun logError(tag: String?, msg: String?) {
        Log.e(tag ?: TAG, msg ?: "null")
    }
    fun logInfo(tag: String?, msg: String?) {
        if (isLogEnabled()) Log.i(tag ?: TAG, msg ?: "null")
    }
    fun logDebug(tag: String?, msg: String?) = log(tag, msg)
    fun debugLog(tag: String?, msg: String?) = log(tag, msg)
    fun logMessage(msg: String?) = log(TAG, msg)
    fun logWithTag(tag: String?, msg: String?) = log(tag, msg)
    fun logMaterialError(materialName: String?, msg: String?) {
        Log.w(materialName ?: TAG, msg ?: "null")
    }

    object SdkInitializer {
        @JvmStatic
        fun setDebugEnabled(enabled: Boolean) {
            debugOverride = enabled
        }
    }

    // ---------------------------------------------------------------- identity and account

    private fun store(): SettingsStore = SettingsStore.getInstance()

    /** The activation token the server issued (saved by the Activator / AccountManager). */
    @JvmStatic
    fun getToken(): String? = store().getString(SettingId.ACTIVATE_TOKEN)?.takeIf { it.isNotEmpty() }

    val token: String?
        @JvmName("tokenValue") get() = getToken()

    @JvmStatic
    fun getAuthToken(): String = getToken() ?: ""

    fun authToken(): String = getAuthToken()

    fun getAppToken(): String = getAuthToken()

    /** Stores a token the account layer received (login/refresh). */
    @JvmStatic
    fun setAuthToken(newToken: String?) {
        store().setString(SettingId.ACTIVATE_TOKEN, newToken ?: "")
    }

    @JvmStatic
    fun deviceId(): String {
        val saved = store().getString(KEY_DEVICE_ID, null)
        if (!saved.isNullOrEmpty()) return saved
        val androidId = try {
            Settings.Secure.getString(app().contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        val id = if (androidId.isNullOrEmpty()) UUID.randomUUID().toString().replace("-", "") else androidId
        store().setString(KEY_DEVICE_ID, id)
        return id
    }

    class DeviceInfo internal constructor() {
        fun getDeviceId(): String = deviceId()
    }

    private val deviceInfo = DeviceInfo()

    @JvmStatic
    fun get(): DeviceInfo = deviceInfo

    fun instanceId(): String = deviceId()

    fun getUserID(): String = store().getString(KEY_USER_ID, "") ?: ""

    fun setUserID(userId: String?) {
        store().setString(KEY_USER_ID, userId ?: "")
    }

    fun accountId(): String = getUserID()

    fun getNid(): String = store().getString(KEY_NID, "") ?: ""

    fun setVip(vip: Boolean) {
        store().setBoolean(KEY_VIP, vip)
    }

    class UserInfo internal constructor() {
        val isVip: Boolean
            @JvmName("vipValue") get() = store().getBoolean(KEY_VIP, false)
        fun isVip(): Boolean = isVip
        fun userId(): String = getUserID()
    }

    private val userInfo = UserInfo()

    fun user(): UserInfo = userInfo

    fun userInfo(): UserInfo = userInfo

    class AccountInfo internal constructor() {
        /** The cookie the server expects with an authenticated request. */
        fun getCookie(): String = "auth_token=" + getAuthToken()
    }

    fun accountInfo(): AccountInfo = AccountInfo()

    /** The FCM registration token last received by FMessagingService. */
    fun deviceToken(): String = store().getString(NotificationHelper.tokenKey, "") ?: ""

    fun getSessionId(): String = sessionId

    fun getAppId(): String = app().packageName

    val appId: String
        @JvmName("appIdValue") get() = getAppId()

    private fun metaString(name: String): String? = try {
        val ai = app().packageManager.getApplicationInfo(app().packageName, PackageManager.GET_META_DATA)
        ai.metaData?.get(name)?.toString()
    } catch (e: Exception) {
        null
    }

    /** Distribution channel, from the manifest meta-data "CHANNEL" (Play store build by default). */
    @JvmStatic
    fun getChannelId(): String = metaString("CHANNEL") ?: "google"

    fun channelCode(): String = getChannelId()

    /** The channel that recommended the install (saved by the debug page / referrer). */
    fun recommendChannel(): String =
        app().getSharedPreferences("token_recommendchannel", Context.MODE_PRIVATE).getString("recommend_channel", "") ?: ""

    fun recommendChannelCode(): String = recommendChannel()

    class ChannelConfig internal constructor() {
        val channel: String get() = getChannelId()
    }

    val channelConfig: ChannelConfig = ChannelConfig()

    class BuildInfo internal constructor() {
        val buildNumber: Long
            get() = try {
                val pi = app().packageManager.getPackageInfo(app().packageName, 0)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
            } catch (e: Exception) {
                0L
            }
    }

    val buildInfo: BuildInfo = BuildInfo()

    class AppInfo internal constructor() {
        val appName: String
            get() = app().applicationInfo.loadLabel(app().packageManager).toString()
    }

    fun appInfo(): AppInfo = AppInfo()

    fun appConfig(): AppInfo = AppInfo()

    class Properties internal constructor() {
        /** SHA-256 digests (hex) of the signing keys the app accepts, from the string resource. */
        fun getValidPublicKeys(): List<String>? {
            val id = app().resources.getIdentifier("wwkk_valid_public_keys", "string", app().packageName)
            if (id == 0) return null
            val value = app().getString(id)
            return value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
        }
    }

    fun properties(): Properties = Properties()

    // ---------------------------------------------------------------- remote config

    /** The config the app ships in assets (wwkk_config.json), or defaults. */
    @JvmStatic
    fun getRemoteConfig(): RemoteConfig {
        loadedConfig?.let { return it }
        val json = try {
            app().assets.open(CONFIG_ASSET).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
        val parsed = try {
            Gson().fromJson(json ?: "{\"init\":{}}", RemoteConfig::class.java)
        } catch (e: Exception) {
            null
        } ?: Gson().fromJson("{\"init\":{}}", RemoteConfig::class.java)
        loadedConfig = parsed
        return parsed
    }

    /** Replaces the config (a newer one from the server). */
    fun setRemoteConfig(config: RemoteConfig) {
        loadedConfig = config
    }

    val remoteConfig: RemoteConfig
        @JvmName("remoteConfigValue") get() = getRemoteConfig()

    fun remoteSettings(): RemoteConfig = getRemoteConfig()

    /** Switches and parameters fetched from the server, read by name: a value [put] here, else the A/B test client's. */
    class RemoteSettings internal constructor() {
        private val values = java.util.concurrent.ConcurrentHashMap<String, String>()
        val materialConfig: RemoteConfig.MaterialConfig? get() = getRemoteConfig().materialConfig
        fun put(name: String, value: String) {
            values[name] = value
        }
        fun getOrDefault(name: String, def: String): String =
            values[name] ?: com.cloud.sdk.abtest.ABTestClient.getInstance().getParamValue(name, def)
        fun sessionId(): String = getSessionId()
    }

    private val remoteSettings = RemoteSettings()

    fun remoteConfig(): RemoteSettings = remoteSettings

    /** Read access to the parts of the config the modules use, plus A/B parameters. */
    class ConfigAccess internal constructor() {
        fun getInitConfig(): RemoteConfig.InitConfig? = getRemoteConfig().initConfig
        fun getMaterialConfig(): RemoteConfig.MaterialConfig? = getRemoteConfig().materialConfig
        fun getAbTestConfig(): RemoteConfig.AbTestConfig? = getRemoteConfig().abTestConfig
        fun getPackageName(): String = getRemoteConfig().packageName ?: app().packageName
        fun isDebug(): Boolean = wwkk.isDebug()
        fun getString(param: String, defValue: String): String = remoteSettings.getOrDefault(param, defValue)
        /** Records that the user entered experiment diversion [div]. */
        fun report(div: String?) {
            if (div.isNullOrEmpty()) return
            tracker.track("abtest_diversion", "div", mapOf("div" to div))
            com.cloud.sdk.abtest.ABTestClient.getInstance().triggerDiversion(arrayListOf(div))
        }
    }

    private val configAccess = ConfigAccess()

    fun getConfig(): ConfigAccess = configAccess

    fun config(): ConfigAccess = configAccess

    /** The app's config provider, registered with AppSdkRegistry; NoopConfig when none is. */
    fun configProvider(): com.dorvitec.business.config.ConfigProvider =
        AppSdkRegistry.find(com.dorvitec.business.config.ConfigProvider::class.java)
            ?: com.dorvitec.business.base.NoopConfig()

    // ---------------------------------------------------------------- events

    /**
     * The one event sink: every event goes to the listeners that registered (tests), to the app's
     * analytics SDK once it is registered, and to Firebase Analytics when it is available.
     */
    class EventSink internal constructor() {
        interface Listener {
            fun onEvent(name: String, values: Map<String, Any?>)
        }

        private val listeners = CopyOnWriteArrayList<Listener>()

        fun addListener(listener: Listener) {
            listeners.addIfAbsent(listener)
        }

        fun removeListener(listener: Listener) {
            listeners.remove(listener)
        }

        /** The app's analytics SDK (AnalyticsTracker, which registers itself with AppSdkRegistry). */
        private fun sdk() = AppSdkRegistry.find(com.dorvitec.business.analytics.events.AnalyticsApi::class.java)

        /** [path] is set for a record of its own type [name]; other events go under the data point type. */
        private fun emit(name: String, values: Map<String, Any?>, path: String? = null) {
            for (l in listeners) {
                try {
                    l.onEvent(name, values)
                } catch (e: Exception) {
                    Log.w(TAG, "event listener failed", e)
                }
            }
            try {
                val data = values.filterValues { it != null }.mapValues { it.value!! }
                if (path == null) sdk()?.dispatchEvent(name, data) else sdk()?.recordTyped(name, path, data)
            } catch (e: Exception) {
                Log.w(TAG, "analytics SDK failed", e)
            }
            log("event", "$name $values")
            if (!privacyTracker.isAnalyticsEnabled()) return
            val app = application ?: return
            try {
                val bundle = Bundle()
                for ((k, v) in values) bundle.putString(k.take(40), v?.toString())
                com.google.firebase.analytics.FirebaseAnalytics.getInstance(app)
                    .logEvent(name.replace(Regex("[^A-Za-z0-9_]"), "_").take(40), bundle)
            } catch (e: Throwable) {
                // Firebase is not configured in this process; the listeners still got the event.
            }
        }

        fun init() {
            sdk()?.init()
        }
        fun flush() {
            sdk()?.flushEvents()
        }
        fun clear() {}

        fun track(type: String) = emit(type, emptyMap())
        fun track(type: String, values: Map<String, Any?>?) = emit(type, values ?: emptyMap())
        /** An event with one number, e.g. a response or error code. */
        fun track(type: String, value: Int) = emit(type, mapOf("value" to value))
        fun track(type: String, path: String?, values: Map<String, Any?>?) =
            emit(type, (values ?: emptyMap()) + ("path" to path), path)
        fun trackValue(path: String, value: String?) = emit(path, mapOf("value" to value))
        fun record(path: String, value: Any?) =
            if (value is Map<*, *>) emit(path, value.entries.associate { it.key.toString() to it.value })
            else emit(path, mapOf("value" to value))
        fun record(type: String, path: String, values: Map<String, Any?>?) = track(type, path, values)
        fun recordValue(path: String, value: Any?) = emit(path, mapOf("value" to value))
        fun recordProperty(name: String, value: String?) = emit("property", mapOf(name to value))
        fun recordUsage(type: String, path: String, values: Map<String, Any?>?) = track(type, path, values)
        fun send(event: String, values: Map<String, Any?>?) = track(event, values)
        fun logEvent(name: String) = emit(name, emptyMap())
        fun logEvent(name: String, values: Map<String, Any?>?) = emit(name, values ?: emptyMap())
        fun logEventWithCategory(category: String, name: String, values: Map<String, Any?>?) =
            emit(name, (values ?: emptyMap()) + ("category" to category))
        fun logCount(name: String, count: Int) = emit(name, mapOf("count" to count))
        fun logFlag(name: String, flag: Boolean) = emit(name, mapOf("flag" to flag))
        fun trackEvent(name: String) = emit(name, emptyMap())
        fun trackEvent(type: String, path: String?, values: Map<String, Any?>?) = track(type, path, values)
        fun trackEvent(type: String, path: String?, value: String?) = track(type, path, mapOf("value" to value))
        fun trackEventWithParams(name: String, values: Map<String, Any?>?) = emit(name, values ?: emptyMap())
        fun log(name: String) = emit(name, emptyMap())
        /** A screen was opened. */
        fun openPage(name: String) = emit("page_open", mapOf("page_name" to name))
        fun log(name: String, values: Map<String, Any?>?) = emit(name, values ?: emptyMap())
        /** A splash ad that did not come in time. */
        fun logTimeout(adId: Int, placement: String?) =
            emit("material_timeout", mapOf("davinci_id" to adId, "placement" to placement))
        /** An ad material was checked for showing (with its usage data; [sessionId] ties one attempt's events). */
        fun trackMaterial(davinciId: Int, usage: Map<String, Any?>?, sessionId: String? = null) =
            emit("material_pv", (usage ?: emptyMap()) + mapOf("davinci_id" to davinciId, "session_id" to sessionId))
        /** An ad material's show steps: checked, requested, loaded, shown, closed ([requestId] ties one attempt). */
        fun logShowCheck(davinciId: Int, usage: Map<String, Any?>?) = material("material_show_check", davinciId, usage, null)
        fun logShowRequest(davinciId: Int, usage: Map<String, Any?>?, requestId: String?) =
            material("material_show_request", davinciId, usage, requestId)
        fun logLoaded(davinciId: Int, usage: Map<String, Any?>?, requestId: String?) = material("material_loaded", davinciId, usage, requestId)
        fun logShow(davinciId: Int, usage: Map<String, Any?>?, requestId: String?) = material("material_show", davinciId, usage, requestId)
        fun logClosed(davinciId: Int, usage: Map<String, Any?>?, requestId: String?) = material("material_closed", davinciId, usage, requestId)
        private fun material(name: String, davinciId: Int, usage: Map<String, Any?>?, requestId: String?) =
            emit(name, (usage ?: emptyMap()) + mapOf("davinci_id" to davinciId, "request_id" to requestId))
        /** A splash ad's steps on its slot: requested, loaded, filled (drawn), shown, closed ([key] ties one showing). */
        fun trackRequest(placementId: Int) = emit("splash_ad_request", mapOf("placement_id" to placementId))
        fun trackLoad(placementId: Int, key: String) = splashAd("splash_ad_load", placementId, key)
        fun trackFill(placementId: Int, key: String) = splashAd("splash_ad_fill", placementId, key)
        fun trackShow(placementId: Int, key: String) = splashAd("splash_ad_show", placementId, key)
        fun trackClose(placementId: Int, key: String) = splashAd("splash_ad_close", placementId, key)
        private fun splashAd(name: String, placementId: Int, key: String) =
            emit(name, mapOf("placement_id" to placementId, "key" to key))
        /** The batch of the official push the user opened. */
        fun trackBatch(batchId: String?) = emit("push_batch", mapOf("batch_id" to batchId))
    }

    val tracker: EventSink = EventSink()

    val analytics: EventSink
        @JvmName("analyticsValue") get() = tracker

    fun analytics(): EventSink = tracker
    fun getAnalytics(): EventSink = tracker
    fun tracker(): EventSink = tracker
    fun eventTracer(): EventSink = tracker
    fun usage(): EventSink = tracker
    fun event(): EventSink = tracker
    fun getRecorder(): EventSink = tracker
    fun getStatistics(): EventSink = tracker

    // ---------------------------------------------------------------- push

    /** Where FMessagingService and NotificationHelper find the app's push interceptor. */
    class NotificationHub internal constructor() {
        val handler get() = AppSdkRegistry.pushHandler?.handler
    }

    val notificationHub: NotificationHub = NotificationHub()

    /** Opens a push/deep-link URL: an app deep link, or else the browser. */
    class UrlOpener internal constructor() {
        fun openUrl(url: String?): Boolean {
            if (url.isNullOrEmpty()) return false
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return try {
                app().startActivity(intent)
                true
            } catch (e: Exception) {
                logError(TAG, "openUrl failed: $url")
                false
            }
        }
    }

    val urlOpener: UrlOpener = UrlOpener()

    class PushHandler internal constructor() {
        /** Lets the FCM notification helper handle a notification tap that started [intent]'s screen. */
        fun handleIntent(intent: Intent?): Boolean = NotificationHelper.handleIntent(app(), intent)
    }

    private val pushHandler = PushHandler()

    fun getPushHandler(): PushHandler = pushHandler

    // ---------------------------------------------------------------- init state and boot

    enum class WKBaseInitStatus { NONE, INITIALIZING, COMPLETE }

    fun getInitStatus(): WKBaseInitStatus = AppSdkRegistry.initStatus
    fun initStatus(): WKBaseInitStatus = AppSdkRegistry.initStatus
    fun baseInitStatus(): WKBaseInitStatus = AppSdkRegistry.initStatus

    /**
     * True while the app core is not attached in this process: the polling binder then skips
     * its tick (see ProcessMainService).
     */
    @JvmStatic
    fun _onBind(): Boolean = application == null

    /** Boot completed / process restarted: brings up the registered boot tasks. */
    fun startBoot(reason: String?) {
        log(TAG, "startBoot ${reason ?: ""}")
        bootManager().start()
    }

    class BootManager internal constructor() {
        private val tasks = CopyOnWriteArrayList<Runnable>()
        @Volatile
        var started = false
            private set

        fun add(task: Runnable) {
            tasks.add(task)
            if (started) task.run()
        }

        fun start() {
            if (AppSdkRegistry.initStatus == WKBaseInitStatus.NONE) {
                AppSdkRegistry.setInitStatus(WKBaseInitStatus.INITIALIZING)
            }
            started = true
            for (t in tasks) {
                try {
                    t.run()
                } catch (e: Exception) {
                    Log.w(TAG, "boot task failed", e)
                }
            }
        }
    }

    private val bootManager = BootManager()

    fun bootManager(): BootManager = bootManager

    // ---------------------------------------------------------------- registry

    /** Where the business modules register themselves; the facade looks them up here. */
    object AppSdkRegistry {
        private val components = CopyOnWriteArrayList<Any>()

        @Volatile
        var initStatus: WKBaseInitStatus = WKBaseInitStatus.NONE
            private set

        @Volatile
        internal var pushHandler: PushHandlerProvider? = null

        @Volatile
        var sdk: Any? = null
            private set

        @JvmStatic
        fun register(component: Any) {
            components.removeAll { it.javaClass == component.javaClass }
            components.add(component)
        }

        @JvmStatic
        fun <T> find(type: Class<T>): T? = components.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }

        @JvmStatic
        fun setSdk(analyticsSdk: Any) {
            sdk = analyticsSdk
            register(analyticsSdk)
        }

        @JvmStatic
        fun registerPushHandler(holder: PushHandlerProvider?) {
            pushHandler = holder
        }

        @JvmStatic
        fun registerAppTracer(tracer: Any) = register(tracer)

        /** The in-app web page opener (custom tab / web view). */
        @JvmStatic
        fun setWebOpener(opener: com.dorvitec.business.webview.WebOpener) = register(opener)

        @JvmStatic
        fun setInitStatus(status: WKBaseInitStatus) {
            initStatus = status
        }

        @JvmStatic
        fun setLogEnabled(enabled: Boolean) {
            logEnabled = enabled
        }

        class DproManager internal constructor() {
            @Volatile
            private var policy: com.dorvitec.business.dpro.DproPolicy? = null
            fun setPollingPolicy(p: com.dorvitec.business.dpro.DproPolicy?) {
                policy = p
            }
            /** The policy set here, else the one the app's config provider gives. */
            fun getPollingPolicy(): com.dorvitec.business.dpro.DproPolicy? = policy ?: configProvider().getPolicy()
        }

        private val dproManager = DproManager()

        @JvmStatic
        fun getDproManager(): DproManager = dproManager
    }

    object AppCore {
        @JvmStatic
        fun getAppContext(): Context = wwkk.getAppContext()
    }

    // ---------------------------------------------------------------- services

    /** The services as the base activities reach them: config, push, startup, analytics (ads: base/AdServices.kt). */
    class Services internal constructor() {
        fun getConfig(): ConfigAccess = configAccess
        fun getPushService(): PushHandler = pushHandler
        fun logDebug(msg: String?) = log(TAG, msg)
        fun getStartup(): Startup = startup
        fun getAnalytics(): EventSink = tracker
    }

    @JvmField
    val services: Services = Services()

    /** A screen's start: marks the core as initializing, then brings up the boot tasks. */
    class Startup internal constructor() {
        fun prepare() {
            if (AppSdkRegistry.initStatus == WKBaseInitStatus.NONE) {
                AppSdkRegistry.setInitStatus(WKBaseInitStatus.INITIALIZING)
            }
        }

        fun begin() {
            if (!bootManager.started) startBoot("activity")
        }
    }

    private val startup = Startup()

    /** The server switches (RemoteConfigManager); a no-op when none is registered. */
    class Switches internal constructor() {
        private fun manager(): com.dorvitec.business.func.switchconfig.RemoteConfigManager? =
            AppSdkRegistry.find(com.dorvitec.business.func.switchconfig.RemoteConfigManager::class.java)

        /** Fetches the switches again when their cache has expired. */
        fun refresh() {
            manager()?.requestConfig()
        }
    }

    private val switches = Switches()

    @JvmStatic
    fun getSwitches(): Switches = switches

    /** The push SDK's own settings as the app config gives them. */
    class SdkConfig internal constructor() {
        class SdkSwitches internal constructor() {
            /** Whether the push SDK may pull messages from its server. */
            fun enablePull(): Boolean = getRemoteConfig().opaConfig?.opaPullSwitch ?: false
        }

        private val sdkSwitches = SdkSwitches()
        fun switches(): SdkSwitches = sdkSwitches
    }

    private val sdkConfig = SdkConfig()

    fun sdkConfig(): SdkConfig = sdkConfig

    // ---------------------------------------------------------------- official push

    /** The official push service; created and registered on first use. */
    @JvmStatic
    fun opaManager(): com.dorvitec.business.func.opa.OpaManager {
        val type = com.dorvitec.business.func.opa.OpaManager::class.java
        AppSdkRegistry.find(type)?.let { return it }
        com.dorvitec.business.func.opa.OpaManagerImpl.createInstance()
        return AppSdkRegistry.find(type)!!
    }

    @JvmStatic
    fun getOpaManager(): com.dorvitec.business.func.opa.OpaManager = opaManager()

    /** The debug page's on/off of the official push. */
    fun opaConfig(): com.dorvitec.business.func.opa.OpaManager = opaManager()

    /** Records what happened to an official push (clicked, cleaned). */
    class PushTracker internal constructor() {
        fun report(status: com.fenreto.e.ActStatus, info: com.fenreto.e.ActStatus.Info?, meta: com.fenreto.s.PushMeta?) =
            opaManager().reportActStatus(status, info, meta)
    }

    private val pushTracker = PushTracker()

    fun pushTracker(): PushTracker = pushTracker

    fun getTracer(): EventSink = tracker

    /**
     * Whether the app ran a screen in this process. A process that a push started after the user
     * cleared the app has none.
     */
    class AliveState internal constructor() {
        @Volatile
        internal var screenSeen = false
        fun isAlive(): Boolean = screenSeen || currentActivity?.get() != null
    }

    private val aliveState = AliveState()

    fun getAliveState(): AliveState = aliveState

    /** Opens a push/web URL in a custom tab or the app's web view (the registered WebOpener), else the browser. */
    class BrowserLauncher internal constructor() {
        private fun opener(): com.dorvitec.business.webview.WebOpener? =
            AppSdkRegistry.find(com.dorvitec.business.webview.WebOpener::class.java)

        fun openCustomTab(url: String) {
            opener()?.openInCustomTab(url) ?: urlOpener.openUrl(url)
        }

        fun openWebView(url: String) {
            opener()?.openInWebView(url) ?: urlOpener.openUrl(url)
        }
    }

    private val browserLauncher = BrowserLauncher()

    fun getBrowserLauncher(): BrowserLauncher = browserLauncher


    // ---------------------------------------------------------------- app tracer

    /** The app/page session tracer; created, registered and hooked to the activities on first use. */
    @JvmStatic
    fun appTracer(): com.dorvitec.business.func.apptracer.AppTracer {
        val impl = com.dorvitec.business.func.apptracer.AppTracerImpl
        if (impl.getInstance() == null) {
            impl.init()
            application?.let { impl.getInstance()?.init(it) }
        }
        return impl.getInstance()!!
    }

    @JvmStatic
    fun getAppTracer(): com.dorvitec.business.func.apptracer.AppTracer = appTracer()

    fun lifecycle(): com.dorvitec.business.func.apptracer.AppTracer = appTracer()


    // ---------------------------------------------------------------- privacy

    /**
     * The user's privacy choices the policy screen sets: whether events go to the analytics
     * service (the in-app listeners still get them), and where the policy is read.
     */
    class PrivacyTracker internal constructor() {
        private val key = "wwkk_analytics_enabled"

        fun isAnalyticsEnabled(): Boolean =
            application == null || store().getBoolean(key, true)

        fun setAnalyticsEnabled(enabled: Boolean) {
            store().setBoolean(key, enabled)
        }

        /** The policy page: the string resource "privacy_policy_url", or null when the app has none. */
        fun getPolicyUrl(): String? {
            val app = application ?: return null
            val id = app.resources.getIdentifier("privacy_policy_url", "string", app.packageName)
            return if (id == 0) null else app.getString(id)
        }
    }

    private val privacyTracker = PrivacyTracker()

    fun getPrivacyTracker(): PrivacyTracker = privacyTracker

}
