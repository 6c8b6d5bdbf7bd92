/*
 * Implements AnalyticsApi by forwarding each event call to the DataPointCollector singleton, and
 * adds ad-lifecycle reporting and rate-limited activity reporting on top. initTracker creates the
 * one AnalyticsTracker and hands it to the app's SDK registry; init registers the data-point
 * configuration once and then switches the collector's logging on. Ad callbacks add two version
 * fields to their map only while RdpHelper holds a lock, then log the event to TracerFacade.
 * trackActiveUser and trackActivity each check an in-flight flag and a stored last-report time,
 * start an activate or DAU request, and their result callbacks clear the flag and store the time
 * on success.
 */
package com.dorvitec.business.analytics.events

import android.content.Context
import com.valtarel.tracker.tracer.TracerFacade
import com.cloud.sdk.activate2.ActivateCallback
import com.cloud.sdk.activate2.ActivateConfig
import com.cloud.us.core.UsCore
import com.fenreto.i.Pas
import com.fenreto.p.TrustMeta
import com.fenvonix.RdpHelper
import com.dorvitec.business.wwkk
import com.dorvitec.business.func.fluyt.getAdFactory
import com.dorvitec.business.func.apptracer.PageType
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.business.utils.ApiServer
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.TrustMetaHolder
import kotlin.math.abs

class AnalyticsTracker private constructor() : AnalyticsApi {

    companion object {
        @Volatile
        private var instance: AnalyticsTracker? = null

        /**
         * Plain, non-volatile flags shared by the companion callbacks and the instance methods:
         * initialized and rdauInitialized mark a report in flight and are cleared by the result
         * callbacks, while sdkInitialized only ever goes from false to true.
         */
        private var initialized = false
        private var sdkInitialized = false
        private var rdauInitialized = false

        /**
         * 此处设置超时时间。超过时间再次尝试上报
         */
        private val activeTimeoutMillis = 5 * 60 * 1000L
        /**
         * SettingsStore keys holding the epoch millis of the last successful active and DAU
         * report. A missing key reads as 0, so abs(now - 0) far exceeds the 300000 ms (5 * 60 *
         * 1000) interval and the first call always passes.
         */
        val lastActiveTimeKey = "last_active_time_millis"
        val lastRdauActiveTimeKey = "last_rdau_active_time_millis"

        /**
         * Double-checked locking: the unsynchronised read is cheap on later calls, and the
         * synchronised block reads instance again so two racing threads can't build two trackers.
         * Every call re-registers the same instance.
         */
        fun initTracker() {
            wwkk.AppSdkRegistry.setSdk(instance ?: synchronized(this) {
                instance ?: AnalyticsTracker().also { instance = it }
            })
        }

        /**
         * Result handler for active-user activate requests. Clearing initialized first lets the
         * next trackActiveUser call run its checks. ret 0 stores the current time, so reports
         * within the next five minutes are skipped; ret 1 re-runs the activation check unless an
         * activation is already running; any other code only clears the flag.
         */
        private val activeCallback = object : ActivateCallback {
            override fun onResult(ret: Int, msg: String?) {
                initialized = false
                when (ret) {
                    0 -> {
                        wwkk.logMessage("openActiveRecord -> record over")
                        /**
                         * 活跃用户上报完成,将最近上报时间保存到本地(有超时时间)
                         */
                        SettingsStore.getInstance().setLong(lastActiveTimeKey, System.currentTimeMillis())
                    }

                    1 -> {
                        if (!Activator.getOrCreate(wwkk.app().applicationContext).isActivating()) {
                            ActivateHelper.getInstance().isActivated(wwkk.app())
                        }
                    }
                }
            }
        }

        /**
         * trackActiveUser registers this listener before it checks activation and removes it only
         * when the device is already activated, so on a device not yet activated the request is
         * sent when a token arrives.
         */
        private val tokenCallback: Activator.TokenCallback = object : Activator.TokenCallback {
            /**
             * 获取到token后，再发起一次活跃上报
             */
            override fun onToken(token: String) {
                com.cloud.sdk.activate2.Activator.activate(ActivateRequestParams(), activeCallback)
            }
        }

        /**
         * Configuration handed to every activate and DAU request. Each getter calls into wwkk,
         * ApiServer or TrustMetaHolder when it is invoked rather than storing a value. The shown
         * callers pass no extras, so getExtras returns null for them.
         */
        class ActivateRequestParams(private val extrasMap: Map<String, String>? = null) : ActivateConfig() {

            override fun getExtras(): Map<String, String>? = extrasMap

            override fun getContext(): Context {
                return wwkk.app()
            }

            /** The server with its scheme and port (ActivateTask takes a full address, so a setting may name http://host:port). */
            override fun getHost(): String {
                return ApiServer.host?.takeIf { it.isNotEmpty() }?.let { ApiServer.getScheme() + it + ":" + ApiServer.getPort(ApiServer.isHttps) } ?: ""
            }

            override fun getTrustMeta(): TrustMeta? {
                return TrustMetaHolder.get()
            }

            override fun getAuthToken(): String {
                return wwkk.authToken()
            }

            override fun getChannelCode(): String {
                return wwkk.channelCode()
            }

            override fun getRecommendChannelCode(): String {
                return wwkk.recommendChannelCode()
            }

            override fun isDebug(): Boolean {
                return wwkk.isDebug()
            }
        }
    }


    /**
     * Every event method from here to init forwards straight to DataPointCollector, with no
     * buffering or state check in this class, so ordering and delivery are up to the collector.
     */
    override fun dispatchEvent(path: String, value: String) {
        DataPointCollector.getInstance().dispatch(path, value)
    }

    /**
     * Records the value "1" under the path on every call, so this method adds an occurrence rather
     * than a measured value.
     */
    override fun recordEvent(path: String) {
        val value = "1"
        DataPointCollector.getInstance().recordValue(path, value)
    }

    override fun dispatchEvent(path: String, values: Map<String, Any>) {
        DataPointCollector.getInstance().dispatchMap(path, values)
    }

    override fun recordString(path: String, value: String) {
        DataPointCollector.getInstance().recordString(path, value)
    }

    override fun recordInt(path: String, value: Int) {
        DataPointCollector.getInstance().recordInt(path, value)
    }

    override fun recordMap(path: String, values: Map<String, Any>) {
        DataPointCollector.getInstance().recordMap(path, values)
    }

    override fun recordValue(path: String, value: String) {
        DataPointCollector.getInstance().recordValue(path, value)
    }

    override fun recordIntValue(path: String, value: Int) {
        DataPointCollector.getInstance().recordIntValue(path, value)
    }

    override fun recordBoolean(path: String, value: Boolean) {
        DataPointCollector.getInstance().recordBoolean(path, value)
    }

    /**
     * Both typed overloads go to the collector's Safely variants rather than the plain record
     * methods.
     */
    override fun recordTyped(type: String, path: String, value: String) {
        DataPointCollector.getInstance().recordTypedSafely(type, path, value)
    }

    override fun recordTyped(type: String, path: String, values: Map<String, Any>) {
        DataPointCollector.getInstance().recordTypedMapSafely(type, path, values)
    }

    /**
     * sdkInitialized is set only after register returns, so an IllegalArgumentException from
     * register leaves it false and the next init call tries again. flushEvents runs only after a
     * successful register.
     */
    override fun init() {
        if (sdkInitialized) return
        try {
            UsCore.register(DataPointConfig())
            sdkInitialized = true
            flushEvents()
        } catch (e: IllegalArgumentException) {

        }
    }

    /**
     * Passes a fresh empty map, which the overload below fills only when the lock is present.
     */
    override fun reportAdUsage(adType: Int) {
        reportAdUsage(adType,HashMap())
    }

    /**
     * The caller's map is changed in place, and put replaces any keys of the same names. Without
     * RdpHelper's lock nothing is reported for feature use.
     */
    override fun reportAdUsage(adType: Int, values: MutableMap<String, Any>) {
        if (RdpHelper.getLock() != null) {
            values.put("fluyt_version_code", 650)
            values.put("fluyt_version_name", "6.5.1-oversea-max_1144-s2s-appflyer_mediasource_report_appopen_adaptive-202212011132-221219150057")
            RdpHelper.getInstance()?.reportFeaturePv(adType, values)
        }
    }

    override fun onAdClose(adType: Int, place: String?, isDefault: String?) {
        onAdClose(adType, HashMap<String, Any>(), place, isDefault)
    }

    override fun onAdShouldShow(adType: Int, place: String?) {
        onAdShouldShow(adType, HashMap(), place)
    }

    /**
     * Unlike the other ad callbacks, this one logs with a null isDefault. The tracer log and the
     * ad factory's finish(adType) run whether or not the lock is present, and finish comes after
     * the log.
     */
    override fun onAdShouldShow(adType: Int, values: MutableMap<String, Any>, place: String?) {
        if (RdpHelper.getLock() != null) {
            values.put("fluyt_version_code", 650)
            values.put("fluyt_version_name", "6.5.1-oversea-max_1144-s2s-appflyer_mediasource_report_appopen_adaptive-202212011132-221219150057")
            RdpHelper.getInstance()?.reportRdp(adType, values)
        }
        TracerFacade.logAdEvent(Pas.Ad.AD_SHOULD_SHOW, "$adType", null, place)
        wwkk.getAdFactory().finish(adType)
    }

    override fun onAdClick(adType: Int, place: String?, isDefault: String?) {
        onAdClick(adType, HashMap(), place, isDefault)
    }

    /**
     * A click is passed to RdpHelper through reportUsage; the tracer log runs whether or not the
     * lock is present.
     */
    override fun onAdClick(adType: Int, values: MutableMap<String, Any>, place: String?, isDefault: String?) {
        if (RdpHelper.getLock() != null) {
            values.put("fluyt_version_code", 650)
            values.put("fluyt_version_name", "6.5.1-oversea-max_1144-s2s-appflyer_mediasource_report_appopen_adaptive-202212011132-221219150057")
            RdpHelper.getInstance()?.reportUsage(adType, values)
        }
        TracerFacade.logAdEvent(Pas.Ad.AD_CLICK, "$adType", isDefault, place)
    }

    /**
     * Close goes to reportAdClose, with the same lock check and version fields as the other ad
     * callbacks.
     */
    override fun onAdClose(adType: Int, values: MutableMap<String, Any>, place: String?, isDefault: String?) {
        if (RdpHelper.getLock() != null) {
            values.put("fluyt_version_code", 650)
            values.put("fluyt_version_name", "6.5.1-oversea-max_1144-s2s-appflyer_mediasource_report_appopen_adaptive-202212011132-221219150057")
            RdpHelper.getInstance()?.reportAdClose(adType, values)
        }
        TracerFacade.logAdEvent(Pas.Ad.AD_CLOSE, "$adType", isDefault, place)
    }

    override fun onAdShown(adType: Int, place: String?, isDefault: String?) {
        onAdShown(adType, HashMap(), place, isDefault)
    }

    /**
     * Shown goes to reportAdShown; the tracer log runs whether or not the lock is present.
     */
    override fun onAdShown(adType: Int, values: MutableMap<String, Any>, place: String?, isDefault: String?) {
        if (RdpHelper.getLock() != null) {
            values.put("fluyt_version_code", 650)
            values.put("fluyt_version_name", "6.5.1-oversea-max_1144-s2s-appflyer_mediasource_report_appopen_adaptive-202212011132-221219150057")
            RdpHelper.getInstance()?.reportAdShown(adType, values)
        }
        TracerFacade.logAdEvent(Pas.Ad.AD_SHOWN,"$adType", isDefault, place)
    }

    /**
     * This method only enables the collector's logging; init calls it right after a successful
     * registration.
     */
    override fun flushEvents() {
        DataPointCollector.getInstance().enableLogging()
    }

    /**
     * A call that finds a report already flagged clears the flag and returns, so the following
     * call goes on to the interval check. Example: after a report at time t, a call at t + 4 min
     * has 240000 < 300000 and returns, while at t + 6 min it starts the boot manager, sets the
     * flag and registers tokenCallback. Because of abs(), a stored time up to five minutes in the
     * future also counts as recent.
     */
    override fun trackActiveUser() {
        /**
         * 重复调用直接返回
         */
        if (initialized) {
            initialized = false;
            return
        }
        val lastActiveTime = SettingsStore.getInstance().getLong(lastActiveTimeKey, 0L)
        /**
         * 间隔没有超过限定的时间内,不上报活跃用户
         */
        if (abs(System.currentTimeMillis() - lastActiveTime) < activeTimeoutMillis) {
            return
        }

        /**
         * 先启动WKBase.
         */
        wwkk.bootManager().start();

        initialized = true;

        val activator = Activator.getOrCreate(wwkk.app().applicationContext).apply {
            addListener(tokenCallback)
        }

        // If the device is already activated, the token listener is dropped and the request is
        // sent at once; otherwise the listener stays and onToken sends the request later.
        if (ActivateHelper.getInstance().isActivated(wwkk.app())) {
            activator.removeListener(tokenCallback)
            /**
             * 主动触发激活上报请求
             */
            com.cloud.sdk.activate2.Activator.activate(ActivateRequestParams(), activeCallback)
        }

    }

    /**
     * Uses the same gate as trackActiveUser but with its own flag and key, so the DAU interval is
     * counted separately. Instead of reporting here, it registers an ActivityPageCallback with
     * ActivateHelper.
     */
    override fun trackActivity(activity: String) {
        if (rdauInitialized) {
            rdauInitialized = false
            return
        }
        val lastActiveTime = SettingsStore.getInstance().getLong(lastRdauActiveTimeKey, 0L)
        /**
         * 间隔没有超过限定的时间内,不上报活跃用户
         */
        if (abs(System.currentTimeMillis() - lastActiveTime) < activeTimeoutMillis) {
            return
        }
        rdauInitialized = true
        ActivateHelper.getInstance().addCallback(ActivityPageCallback(activity))
    }

    /**
     * onSuccess sends the DAU report only when the page resolves to the activity type. For any
     * other type it returns and rdauInitialized stays set until the next trackActivity call clears
     * it.
     */
    class ActivityPageCallback(private val activity: String) : ActivateHelper.SuccessCallback {
        class RecordOverCallback : ActivateCallback {
            /**
             * Works like activeCallback but writes lastRdauActiveTimeKey, so a successful DAU
             * report moves only the DAU interval.
             */
            override fun onResult(ret: Int, msg: String?) {
                rdauInitialized = false
                when (ret) {
                    0 -> {
                        SettingsStore.getInstance().setLong(lastRdauActiveTimeKey, System.currentTimeMillis())
                    }

                    1 -> {
                        if (!Activator.getOrCreate(wwkk.app().applicationContext).isActivating()) {
                            ActivateHelper.getInstance().isActivated(wwkk.app())
                        }
                    }
                }
            }
        }

        override fun onSuccess() {
            val activityType = PageType.resolveType(activity, PageType.activity)
            if (PageType.activity.name != activityType) return
            com.cloud.sdk.activate2.Activator.reportDau(ActivateRequestParams(), RecordOverCallback())
        }
    }

}
