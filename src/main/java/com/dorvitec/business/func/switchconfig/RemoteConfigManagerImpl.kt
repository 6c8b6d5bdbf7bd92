/*
 * Fetches a remote list of boolean switches, caches it in SettingsStore and keeps it in an
 * in-memory map, notifying listeners after each load. init loads any cached config first. On a run
 * where the stored flag is unset, it also schedules a short series of forced fetches on the main
 * looper and registers an activation callback that forces a fetch. requestConfig is gated by
 * initialization, a non-empty app token, an in-flight flag and a three-hour interval measured from
 * a stored request time. parseConfig persists the version, time stamp and trans_back values that
 * buildRequestParams sends back on the next request. Failures count toward a retry threshold;
 * reaching it restarts the interval and reloads the cached config.
 */
package com.dorvitec.business.func.switchconfig

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.collection.ArrayMap
import com.gardavio.android.resource.ui.core.StringCipher
import com.google.gson.Gson
import com.dorvitec.business.AppCore
import com.dorvitec.business.AppCore.AppSdkRegistry
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.business.http.HttpCallback
import com.dorvitec.business.http.HttpClient
import com.dorvitec.business.utils.ApiServer
import com.dorvitec.business.utils.CarrierInfo
import com.dorvitec.business.utils.SettingsStore

/**
 * The constructor is private, so instances come only from createAndRegister.
 */
internal class RemoteConfigManagerImpl private constructor() : RemoteConfigManager {

    companion object {
        private const val TAG = "RemoteConfigManagerImpl"
        private const val SWITCHES_KEY = "switches"
        private const val VERSION_KEY = "version"
        private const val TIME_STAMP_KEY = "time_stamp"
        private const val TRANS_BACK_KEY = "trans_back"
        /**
         * 3 × 60 × 60 × 1000 = 10,800,000 ms, the minimum gap between two non-forced requests.
         */
        private const val REQUEST_INTERVAL_MILLIS = 3 * 60 * 60 * 1000L
        /**
         * With a threshold of 1, the first failure already restarts the interval in handleRetry.
         */
        private const val DEFAULT_RETRY_THRESHOLD = 1

        private const val CONFIG_CACHE_KEY = "wkbase_switches_config"
        private const val LAST_REQUEST_TIME_KEY = "switch_last_request_config_time"
        private const val LAST_REQUEST_VERSION_KEY = "switch_last_request_version"
        private const val LAST_REQUEST_TIME_STAMP_KEY = "switch_last_request_time_stamp"
        private const val LAST_REQUEST_TRANS_BACK_KEY = "switch_last_request_trans_back"
        /**
         * Persisted flag; the frequent-fetch schedule and activation callback are set up only
         * while it is unset, and init sets it straight away.
         */
        private const val FREQUENT_FETCH_FLAG_KEY = "fetch_switch_config_frequently"
        private const val FREQUENT_FETCH_COUNT_KEY = "frequently_fetch_count"
        private const val FETCH_EVENT_NAME = "wkbase_switches_config_fetch"

        @Volatile
        private var instance: RemoteConfigManagerImpl? = null

        /**
         * Double-checked locking on the companion keeps a single instance, but every call
         * registers that instance with AppSdkRegistry again.
         */
        fun createAndRegister() {
            val impl = instance ?: synchronized(this) {
                instance ?: RemoteConfigManagerImpl().also { instance = it }
            }
            AppSdkRegistry.register(impl)
        }
    }

    private var switchConfig: SwitchConfig? = null
    private val switchMap = ArrayMap<String, Boolean>()
    private val listeners = mutableListOf<OnConfigUpdateListener>()
    @Volatile
    private var requesting = false
    private var retryCount = 0
    private var retryThreshold = DEFAULT_RETRY_THRESHOLD.toLong()
    private var requestIntervalMillis = REQUEST_INTERVAL_MILLIS
    private var initialized = false
    private var handler: Handler? = null
    private var frequentFetchIndex = 0
    /**
     * Delays between forced fetches, used in order: 1, 2, 2 and 5 minutes after init, giving
     * fetches at 1, 3, 5 and 10 minutes.
     */
    private val frequentFetchDelays = longArrayOf(
        1 * 60 * 1000L,
        2 * 60 * 1000L,
        2 * 60 * 1000L,
        5 * 60 * 1000L
    )
    /**
     * Values reported with each scheduled fetch; they equal the cumulative minutes of the delays
     * above (1, 1+2, 3+2, 5+5).
     */
    private val frequentFetchCounts = intArrayOf(1, 3, 5, 10)

    /**
     * All four must hold; forceRequestConfig only satisfies the expiry check, so the other three
     * can still block a forced fetch.
     */
    private fun canRequestConfig(): Boolean =
        initialized && !android.text.TextUtils.isEmpty(AppCore.getAppToken()) && !requesting && isConfigExpired()

    /**
     * mcc is the first three characters of the operator string and mnc the rest, so "12345" gives
     * "123" and "45"; a null value or one shorter than three characters sends empty strings for
     * both.
     */
    private fun buildRequestParams(): Map<String, Any?> {
        val carrierInfo = CarrierInfo.getNetworkOperator(AppCore.context())
        val mcc: String
        val mnc: String
        if (carrierInfo != null && carrierInfo.length >= 3) {
            mcc = carrierInfo.substring(0, 3)
            mnc = carrierInfo.substring(3)
        } else {
            mcc = ""
            mnc = ""
        }

        val params: MutableMap<String, Any?> = HashMap()
        params["os_name"] = "Android"
        params["os_ver"] = Build.VERSION.SDK_INT
        params["locale"] = CarrierInfo.getLanguageTag(AppCore.context())
        params["mcc"] = mcc
        params["mnc"] = mnc
        params["country_code"] = CarrierInfo.getCountry(AppCore.context())
        params["installed_skins"] = emptyArray<String>()
        params["is_vip"] = AppCore.userInfo().isVip
        params["is_login"] = false
        params["show_deals"] = false
        params["installed_turntable_theme"] = emptyArray<String>()

        // The version from the last parsed response is sent only when one was stored and is
        // non-empty.
        SettingsStore.getInstance().getString(LAST_REQUEST_VERSION_KEY, null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { params[VERSION_KEY] = it }

        // The time stamp is sent on every request, as 0 when none was stored yet.
        val timeStamp = SettingsStore.getInstance().getLong(LAST_REQUEST_TIME_STAMP_KEY, 0L)
        params[TIME_STAMP_KEY] = timeStamp

        SettingsStore.getInstance().resolveString(LAST_REQUEST_TRANS_BACK_KEY, null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { params[TRANS_BACK_KEY] = it }

        return params
    }

    private val localConfigJson: String?
        get() = SettingsStore.getInstance().getString(CONFIG_CACHE_KEY, null)

    /**
     * With no stored time the default 0 makes the gap huge, so the config counts as expired; the
     * value 1 written by forceRequestConfig has the same effect.
     */
    private fun isConfigExpired(): Boolean {
        val lastRequestTime = SettingsStore.getInstance().getLong(LAST_REQUEST_TIME_KEY, 0L)
        val deltaTime = System.currentTimeMillis() - lastRequestTime
        return deltaTime > requestIntervalMillis
    }

    /**
     * The list is copied under the lock and the callbacks run outside it; an empty list yields
     * null, so nothing is called.
     */
    private fun notifyListeners() {
        synchronized(listeners) {
            listeners.takeIf { it.size > 0 }?.toTypedArray()
        }?.forEach { it.onUpdate() }
    }

    fun onConfigLoaded(source: UpdateSource) {
    }

    /**
     * Loads only when a cached config exists; used after a 304 and after the retry threshold is
     * reached.
     */
    private fun loadLocalConfigIfPresent() {
        localConfigJson?.let {
            AppCore.log(TAG, "update config from local")
            loadLocalConfig()
        }
    }

    /**
     * A malformed cache is swallowed here, so the earlier switchConfig and switchMap stay as they
     * were.
     */
    private fun loadLocalConfig() {
        localConfigJson?.let {
            try {
                parseConfig(it, false, UpdateSource.Local)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The counter is incremented before the comparison. With the threshold at 1, the first failure
     * stores the current time as the last request time, delaying the next normal request by the
     * full interval. It also zeroes the counter and reloads the cache.
     */
    private fun handleRetry() {
        AppCore.log(TAG, "retry time: ${++retryCount}")
        if (retryCount >= retryThreshold) {
            SettingsStore.getInstance().setLong(LAST_REQUEST_TIME_KEY, System.currentTimeMillis())
            retryCount = 0
            loadLocalConfigIfPresent()
        }
    }

    /**
     * initialized is set only at the end, so requests made before init finishes are refused by
     * canRequestConfig.
     */
    override fun init() {
        if (initialized) {
            return
        }
        loadLocalConfig()
        handler = Handler(Looper.getMainLooper())

        if (!SettingsStore.getInstance().getBoolean(FREQUENT_FETCH_FLAG_KEY, false)) {
            ActivateHelper.addCallback(object : ActivateHelper.SuccessCallback {
                override fun onSuccess() {
                    AppCore.log(TAG, "onSuccess: force update config when token valid")
                    forceRequestConfig()
                }
            })
            AppCore.log(TAG, "frequently to fetch the config")
            SettingsStore.getInstance().setBoolean(FREQUENT_FETCH_FLAG_KEY, true)
            AppCore.log(
                TAG,
                "force update again after ${frequentFetchDelays[frequentFetchIndex]} millis."
            )
            frequentFetchIndex = 0
            // The runnable re-posts itself with the next delay until the last entry is used,
            // giving four forced fetches in total.
            handler?.postDelayed(object : Runnable {
                override fun run() {
                    val eventMap = HashMap<String, Any>()
                    eventMap[FREQUENT_FETCH_COUNT_KEY] = frequentFetchCounts[frequentFetchIndex].toString()
                    AppCore.analytics().track(FETCH_EVENT_NAME, eventMap)
                    forceRequestConfig()
                    if (frequentFetchIndex < frequentFetchDelays.size - 1) {
                        frequentFetchIndex++
                        AppCore.log(
                            TAG,
                            "force update again after ${frequentFetchDelays[frequentFetchIndex]} millis."
                        )
                        handler?.postDelayed(this, frequentFetchDelays[frequentFetchIndex])
                    }
                }
            }, frequentFetchDelays[frequentFetchIndex])
        }
        initialized = true
    }

    /**
     * Writing 1 as the last request time makes isConfigExpired true, so only the token, in-flight
     * and init checks remain.
     */
    fun forceRequestConfig() {
        SettingsStore.getInstance().setLong(LAST_REQUEST_TIME_KEY, 1L)
        requestConfig()
    }

    /**
     * The map is cleared only when the parsed config has a switches list; otherwise the previous
     * entries stay. Listeners are notified in either case.
     */
    private fun applyConfig(source: UpdateSource) {
        onConfigLoaded(source)
        switchConfig?.switches?.let { list ->
            switchMap.clear()
            list.forEach { item ->
                switchMap[item.key] = item.value
            }
        }
        notifyListeners()
        if (AppCore.isDebug()) {
            switchConfig?.switches?.forEach { item ->
                AppCore.log(TAG, "switches: ${item.key} ${item.value}")
            }
        }
    }

    override fun requestConfig() {
        if (!canRequestConfig()) {
            return
        }
        requesting = true
        val baseService = ApiServer.host
        // The URL is built from the scheme, host and port chosen by ApiServer plus a fixed path.
        val url = ApiServer.getScheme() + baseService + ":" + ApiServer.getPort(ApiServer.isHttps) + "/b/integrated/interface/v4"
        val params = buildRequestParams()
        AppCore.analytics().track(AnalyticsEvents.switchesConfigRequest)

        val token = AppCore.getAppToken()
        if (token != null) {
            HttpClient.postJson(url, params, token, object : HttpCallback<Any>() {
                override fun onFailure(exception: Exception?) {
                    requesting = false
                    AppCore.log(TAG, "config request failed")
                    handleRetry()
                    AppCore.analytics().track(AnalyticsEvents.switchesConfigRequestFail)
                }

                override fun onResponse(code: Int, response: String?) {
                    AppCore.log(TAG, "onResponse: $code $response")
                    requesting = false

                    // A 304 reloads the cached config and counts as success, which restarts the
                    // interval and zeroes the retry count.
                    if (code == 304) {
                        AppCore.log(TAG, "onResponse: 304. use local cache config")
                        loadLocalConfigIfPresent()
                        SettingsStore.getInstance()
                            .setLong(LAST_REQUEST_TIME_KEY, System.currentTimeMillis())
                        retryCount = 0
                        AppCore.analytics()
                            .track(AnalyticsEvents.switchesConfigRequestSuccess, code)
                        return
                    }

                    try {
                        val responseJson = org.json.JSONObject(response)
                        // optInt returns 0 when error_code is absent, so a response without it is
                        // handled as success.
                        val errorCode = responseJson.optInt("error_code")
                        if (errorCode == 0) {
                            AppCore.analytics().track(AnalyticsEvents.switchesConfigRequestSuccess)
                            AppCore.log(TAG, "update config from net")
                            // save=true writes the extracted switches to the cache; only network
                            // responses are cached.
                            parseConfig(response ?: "", true, UpdateSource.Net)
                            SettingsStore.getInstance()
                                .setLong(LAST_REQUEST_TIME_KEY, System.currentTimeMillis())
                            retryCount = 0
                        } else {
                            AppCore.analytics()
                                .track(AnalyticsEvents.switchesConfigRequestFail, errorCode)
                            handleRetry()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        handleRetry()
                    }
                }
            })
        }
    }

    /**
     * The version, time stamp and trans_back values are stored before the optional decoding step,
     * so they persist even if the rest of the parse throws.
     */
    private fun parseConfig(response: String, save: Boolean, source: UpdateSource) {
        var configJson = org.json.JSONObject(response)
        configJson.optString(VERSION_KEY)?.let {
            if (!android.text.TextUtils.isEmpty(it)) {
                SettingsStore.getInstance().setString(LAST_REQUEST_VERSION_KEY, it)
            }
        }
        configJson.optLong(TIME_STAMP_KEY).let {
            if (it != 0L) {
                SettingsStore.getInstance().setLong(LAST_REQUEST_TIME_STAMP_KEY, it)
            }
        }
        configJson.optString(TRANS_BACK_KEY)?.let {
            if (!android.text.TextUtils.isEmpty(it)) {
                SettingsStore.getInstance().setString(LAST_REQUEST_TRANS_BACK_KEY, it)
            }
        }
        // When enc is true, the data field is passed through StringCipher.protect and its result
        // replaces the parsed object before the switches are read.
        val needDecrypt = configJson.optBoolean("enc", false)
        if (needDecrypt) {
            val encString = configJson.optString("data")
            val decString = StringCipher.protect(encString)
            configJson = org.json.JSONObject(decString)
        }
        // Only the switches array is kept. When it is missing, put with a null value leaves the
        // object empty, Gson yields no list, and applyConfig keeps the old map.
        val switches = configJson.optJSONArray(SWITCHES_KEY)
        val newConfig = org.json.JSONObject().put(SWITCHES_KEY, switches)
        if (save) {
            SettingsStore.getInstance().setString(CONFIG_CACHE_KEY, newConfig.toString())
        }
        // Parses the trimmed JSON rather than the full response, so no other response fields reach
        // SwitchConfig.
        switchConfig = Gson().fromJson(newConfig.toString(), SwitchConfig::class.java)
        applyConfig(source)
    }

    fun interface OnConfigUpdateListener {
        fun onUpdate()
    }

    /**
     * Local marks loads from the SettingsStore cache; Net marks successful server responses.
     */
    enum class UpdateSource {
        Local,
        Net
    }
}
