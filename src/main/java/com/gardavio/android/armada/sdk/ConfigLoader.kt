/*
 * Fetches the ad configuration for one ad space from the server and feeds the result back into the
 * owning AdGroupLoader. A fetch starts with ConfigTask. Its background step builds the query
 * parameters, adding device details when its tag equals configTag. Its main-thread step then sends
 * them to one of two endpoints. Each response ends by handing either the response or an error code
 * to the loader and sending a CONFIG_REQUEST_HDS report; on success it also updates stored
 * timestamps and applies any switch list. mcc and countryCode are written while parameters are
 * built and read later when a response is sampled.
 */
package com.gardavio.android.armada.sdk

import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.AdStatsRecorder
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.http.ApiHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.DataCallback
import com.gardavio.android.armada.sdk.adunit.AdUnitRepository
import com.gardavio.android.armada.sdk.policy.PolicyConfigLoader
import com.gardavio.android.armada.sdk.switches.SwitchUpdater
import com.gardavio.android.armada.utility.AdConfigStore
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.PresetConfig
import com.gardavio.android.resource.ui.core.StringCipher
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import com.mbridge.msdk.mbbid.out.BidManager
import org.json.JSONException
import org.json.JSONObject
import java.util.Random
import java.util.TimeZone

/**
 * source supplies the ad space index, supported platform names and config version. It also
 * receives every response, error code or 304 notice from the requests made here.
 */
internal class ConfigLoader constructor(private val source: AdGroupLoader, adUnitRepository: AdUnitRepository?) {

    companion object {
        /**
         * ConfigTask compares its own tag with this value. A match selects the device-info
         * parameters and the STS_CONF endpoint; any other tag selects GG_CONF.
         */
        private var configTag = "s2s_config"
    }

    /**
     * Both fields are set by buildBaseParams on the ConfigTask background thread. Response
     * callbacks read them later, only to fill the sampled CONFIG_SAMPLE event.
     */
    private var mcc: String? = null
    private var countryCode: String? = null

    /**
     * Looked up from ArmadaManager on every access and may be null. In that case getAdConfigId
     * returns 0 and no stored config is used.
     */
    val configRepo: AdStatsRecorder?
        get() = ArmadaManager.remoteConfig

    val configStrategy: AdGroupLoader
        get() = source

    val isEnabled: Boolean
        get() = AdConfigStore.isInitialized

    /** The space's groups come from PresetConfig instead of the server. */
    fun isLocalConfig(): Boolean =
        PresetConfig.isEnabled() && PresetConfig.spaceConfigs().containsKey(source.sourceInfo.index)

    /** Where the server's config for each ad space is kept between runs. */
    fun configStore(): SpaceConfigStore? = ArmadaManager.sHostContext?.let { SpaceConfigStore.get(it) }

    /**
     * The overload without a listener takes the plain path: an empty tag, no device info, and
     * GG_CONF.
     */
    fun requestConfig() = startBackgroundFetch()

    /**
     * The overload with a listener takes the s2s path, so the listener goes on to
     * requestStsConfig.
     */
    fun requestConfig(callback: AdLifecycleListener) = fetchConfig(callback)

    fun startBackgroundFetch() {
        // An empty tag never equals configTag. doInBackground therefore skips device info, and
        // onPostExecute calls requestConfig(params).
        ConfigTask("", null).execute()
    }

    fun fetchConfig(loadingResult: AdLifecycleListener) {
        ConfigTask(configTag, loadingResult).execute()
    }

    /**
     * Runs on the ConfigTask background thread. Builds the shared query: the space id as a string,
     * country code and MCC when known, trans_back and ad_config_id taken from cached configs,
     * supported platforms, common device params, network type, timezone and app versions.
     */
    private fun buildBaseParams(): HashMap<String, Any> {
        val adSpaceId = source.sourceInfo.index
        val params = HashMap<String, Any>()
        params["ad_space_id"] = adSpaceId.toString()
        val cc = DeviceUtils.getInstance().getCountryCode(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(cc)) {
            params["country_code"] = cc
        }
        // Stored even when empty, while the query parameter above is added only for a non-empty
        // code.
        countryCode = cc
        // The MCC is the first three characters of the SIM operator id. Ids shorter than five
        // characters count as absent: "310260" gives "310", and "1234" gives null.
        val mcc = DeviceUtils.getInstance().getSimOperatorId(ArmadaManager.sHostContext).let {
            if (TextUtils.isEmpty(it) || it.length < 5) {
                return@let null
            } else {
                return@let it.substring(0, 3)
            }
        }
        if (null != mcc) {
            params["mcc"] = mcc
            this.mcc = mcc
        }
        val cache: String? = ArmadaManager.remoteConfig?.getCachedAdConfig(adSpaceId)
        // An empty or unparseable cached ad config gives cfg = null. trans_back is then left out
        // instead of failing the request.
        val cfg = if (TextUtils.isEmpty(cache)) null else try {
            Gson().fromJson(cache, AdConfig::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        val adCfgId = getAdConfigId(source.sourceInfo.index)
        val passThrough = cfg?.transBack
        if (passThrough != null) {
            // trans_back is echoed only when no ad_config_id is stored (0) or the loader's config
            // version matches it. For example, stored id 12 with loader version 12 sends it, and
            // version 11 does not.
            if (adCfgId == 0 || source.getConfigVersion() == adCfgId) {
                params["trans_back"] = passThrough
            }
        }
        // Zero means there is no stored or readable space config, so the id is left out.
        if (adCfgId > 0) {
            params["ad_config_id"] = adCfgId
        }
        params["support_ad_platform"] = source.getTypeNamesArray()

        DeviceUtils.getInstance().putCommonParams(ArmadaManager.sHostContext, params)
        ArmadaManager.sHostContext?.let {
            params["nt"] = DeviceUtils.getInstance().getNetworkTypeName(it)
        }

        // rawOffset is in milliseconds and does not include daylight saving time. Integer division
        // truncates toward zero, so UTC+5:30 (19,800,000 ms) gives 5 and UTC-3:30 gives -3.
        params["tz"] = TimeZone.getDefault().rawOffset / (1000 * 60 * 60)

        ArmadaManager.settings?.apply {
            params["app_version"] = appVersion
            params["hds_version"] = hdsVersion
        }
        params["ad_config_tag"] = ""
        return params
    }

    /**
     * Adds device fields to the map it receives and returns that same map, so the caller's params
     * change in place. It is called only from doInBackground. That matters because
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and cannot be called on the main thread.
     */
    private fun collectDeviceInfo(builtin: HashMap<String, Any>): HashMap<String, Any> {
        val map = builtin
        map["user_agent"] = DeviceUtils.getInstance().getUserAgent(ArmadaManager.sHostContext)

        map["make"] = Build.MANUFACTURER
        map["model"] = Build.MODEL
        map["os"] = "android"
        map["osv"] = Build.VERSION.SDK_INT

        map["language"] = DeviceUtils.getInstance().getLanguageCode(ArmadaManager.sHostContext)
        map["screen_height"] = DeviceUtils.getInstance().getScreenHeight(ArmadaManager.sHostContext)
        map["screen_width"] = DeviceUtils.getInstance().getScreenWidth(ArmadaManager.sHostContext)

        map["ifa"] = ""
        map["mccmnc"] = DeviceUtils.getInstance().getSimOperatorId(ArmadaManager.sHostContext)

        // Each optional lookup has its own try, so a failure in one keeps every field gathered
        // before and after it.
        try {
            ArmadaManager.sHostContext?.apply {
                val buyerId = BidManager.getBuyerUid(this)
                map["mintegral_buyer_id"] = buyerId
                map["mintegral_sdk_ver"] = "MAL_15.7.71"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // With no host context, the !! throws a NullPointerException, which the Exception
            // handler below catches, so gaid is simply left out. A null id is skipped as well.
            AdvertisingIdClient.getAdvertisingIdInfo(ArmadaManager.sHostContext!!).id?.let {
                map["gaid"] = it
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }

    /**
     * Reads ad_config_id from the stored space config JSON. It returns 0 when there is no repo or
     * cached string, the JSON is malformed, or the key is missing (getInt throws JSONException).
     * Callers treat 0 as "none".
     */
    fun getAdConfigId(adSpaceId: Int): Int {
        val cache: String? = configRepo?.getSpaceConfig(adSpaceId)
        if (!TextUtils.isEmpty(cache)) {
            try {
                val json = JSONObject(cache)
                return json.getInt("ad_config_id")
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        return 0
    }

    /**
     * The plain path against GG_CONF, with no listener. The loader is called once per request:
     * handleConfigResponse when error_code is 0, scheduleUpdate on a 304, or fetchLoadedAds with
     * the server error_code, the HTTP status, 8002 for unparseable JSON, or 8004 for a
     * NullPointerException or a transport failure.
     */
    fun requestConfig(requestParams: HashMap<String, Any>) {
        // The policy config fetch starts alongside every ad config request, whatever the request's
        // outcome.
        PolicyConfigLoader.fetchConfig(ArmadaManager.sHostContext, ArmadaManager.remoteConfig)
        // begin feeds the duration field of whichever report this call sends.
        val begin = System.currentTimeMillis()

        requestParams["enc"] = true
        val url = CMD.GG_CONF.getUrl()
        // Without a URL no request is made. The report carries HTTP code 0, and the loader
        // receives error code 0.
        if (null == url) {
            sendConfigReport(false, 0, 0, begin)
            source.fetchLoadedAds(0)
        } else {
            ApiHttpClient.getInstance().getAsync(url, requestParams, object : DataCallback<String?>() {
                override fun onSuccess(statusCode: Int, responseString: String?) {
                    // A 200 with a null body falls through to the else branch and is passed on as
                    // error code 200.
                    if (statusCode == 200 && responseString != null) {
                        try {
                            val json = JSONObject(responseString)
                            json.optInt("error_code", 0).also { error_code ->
                                if (error_code == 0) {
                                    source.handleConfigResponse(responseString, null)
                                    val adSpaceId = source.sourceInfo.index
                                    // A missing timestamp reads as 0, and the positive checks
                                    // below treat it as absent.
                                    val updateTs = json.optLong("timestamp", 0)
                                    val versionTs = json.optLong("version_timestamp", 0)
                                    val configTs = json.optLong("config_timestamp", 0)
                                    val activateTs = json.optLong("activate_timestamp", 0)
                                    val configRepo: AdStatsRecorder? = ArmadaManager.remoteConfig
                                    if (configRepo != null) {
                                        // Timestamps only move forward: a stored value is replaced
                                        // only by a strictly larger positive one, and updateTs is
                                        // stored with either change. For example, stored version
                                        // 100 and response 100 leave both untouched, while
                                        // response 120 stores 120 together with the response
                                        // timestamp.
                                        if (versionTs > 0) {
                                            val oldVersionTs = configRepo.getVersionTimestamp(adSpaceId)
                                            if (versionTs > oldVersionTs) {//version有更新
                                                //更新version时间戳
                                                configRepo.setVersionTimestamp(adSpaceId, versionTs)
                                                configRepo.setUpdateTimestamp(adSpaceId, updateTs)
                                            }
                                        }

                                        if (configTs > 0) {
                                            val oldConfigTs = configRepo.getConfigTimestamp(adSpaceId)
                                            if (configTs > oldConfigTs) {//config有更新
                                                //更新config时间戳
                                                configRepo.setConfigTimestamp(adSpaceId, configTs)
                                                configRepo.setUpdateTimestamp(adSpaceId, updateTs)
                                            }
                                        }
                                    }

                                    // The success report also carries the first-update timestamp
                                    // from remoteConfig, or 0 when there is none.
                                    sendConfigReport(true, 0, statusCode, begin, updateTs,
                                        ArmadaManager.remoteConfig?.getFirstUpdateTimestamp(adSpaceId) ?: 0L, versionTs, configTs, activateTs)

                                    // Switch states are applied after the report. Errors inside
                                    // processConfigJson are caught there and do not change this
                                    // request's outcome.
                                    processConfigJson(responseString)
                                    // Samples about one successful response in a hundred:
                                    // nextInt(100) returns 0 to 99 uniformly, and only 0 passes.
                                    // The mcc and countryCode fields come from the most recent
                                    // buildBaseParams.
                                    if (Random().nextInt(100) == 0) {
                                        val configMap = HashMap<String, Any>()
                                        configMap["ad_space"] = source.sourceInfo.index
                                        configMap["config_type"] = "ad_config"
                                        if (!TextUtils.isEmpty(mcc))
                                            configMap["mcc"] = mcc!!
                                        if (!TextUtils.isEmpty(countryCode))
                                            configMap["country_code"] = countryCode!!
                                        configMap["config"] = responseString
                                        // reportsAsError decides which listener method carries the
                                        // event, the same split sendConfigReport uses.
                                        if (source.sourceInfo.reportsAsError()) {
                                            ArmadaManager.eventListener?.trackError("CONFIG_SAMPLE", configMap)
                                        } else {
                                            ArmadaManager.eventListener?.trackEvent("CONFIG_SAMPLE", configMap)
                                        }
                                    }
                                } else {
                                    // A non-zero error_code inside a 200 response is passed
                                    // unchanged to both the loader and the report.
                                    source.fetchLoadedAds(error_code)
                                    sendConfigReport(false, error_code, statusCode, begin)
                                }
                            }
                        } catch (e: JSONException) {
                            // 8002 marks a body that is not valid JSON. 8004 is shared with the
                            // NullPointerException branch and with transport failures.
                            source.fetchLoadedAds(8002)
                            sendConfigReport(false, 0, statusCode, begin)
                        } catch (e: NullPointerException) {
                            source.fetchLoadedAds(8004)
                            sendConfigReport(false, 0, statusCode, begin)
                        }

                    } else {
                        // A 304 counts as a success: the loader's scheduleUpdate is called instead
                        // of fetchLoadedAds, and the report has result true.
                        if (statusCode != 304) {
                            source.fetchLoadedAds(statusCode)
                            sendConfigReport(false, 0, statusCode, begin)
                        } else {
                            source.scheduleUpdate()
                            sendConfigReport(true, 0, statusCode, begin)
                        }
                    }
                }

                override fun onFailure(exception: Exception) {
                    // Transport failures send 8004 to the loader and HTTP code 0 to the report,
                    // because no status code was received.
                    source.fetchLoadedAds(8004)
                    exception.printStackTrace()
                    sendConfigReport(false, 0, 0, begin)
                }
            })
        }
    }

    /**
     * Same flow as requestConfig but against STS_CONF. On a successful 200, callback is passed to
     * handleConfigResponse. Every other outcome, 304 included, calls callback.onAdClosed() once.
     */
    fun requestStsConfig(requestParams: HashMap<String, Any>, callback: AdLifecycleListener?) {
        PolicyConfigLoader.fetchConfig(ArmadaManager.sHostContext, ArmadaManager.remoteConfig)
        val begin = System.currentTimeMillis()

        requestParams["enc"] = true
        val url = CMD.STS_CONF.getUrl()
        if (null == url) {
            sendConfigReport(false, 0, 0, begin)
            source.fetchLoadedAds(0)
            // Every failure branch calls onAdClosed after the loader and the report, so the
            // callback fires once per request. On success the callback is handed on and not closed
            // here.
            callback?.onAdClosed()
        } else {
            ApiHttpClient.getInstance().getAsync(url, requestParams, object : DataCallback<String?>() {
                override fun onSuccess(statusCode: Int, responseString: String?) {
                    if (statusCode == 200 && responseString != null) {
                        try {
                            val json = JSONObject(responseString)
                            json.optInt("error_code", 0).also { error_code ->
                                if (error_code == 0) {
                                    // Unlike requestConfig, the listener travels with the
                                    // response. This branch never calls onAdClosed itself.
                                    source.handleConfigResponse(responseString, callback)
                                    val adSpaceId = source.sourceInfo.index
                                    val updateTs = json.optLong("timestamp", 0)
                                    val versionTs = json.optLong("version_timestamp", 0)
                                    val configTs = json.optLong("config_timestamp", 0)
                                    val activateTs = json.optLong("activate_timestamp", 0)
                                    val configRepo: AdStatsRecorder? = ArmadaManager.remoteConfig
                                    if (configRepo != null) {
                                        if (versionTs > 0) {
                                            val oldVersionTs = configRepo.getVersionTimestamp(adSpaceId)
                                            if (versionTs > oldVersionTs) {//version有更新
                                                //更新version时间戳
                                                configRepo.setVersionTimestamp(adSpaceId, versionTs)
                                                configRepo.setUpdateTimestamp(adSpaceId, updateTs)
                                            }
                                        }

                                        if (configTs > 0) {
                                            val oldConfigTs = configRepo.getConfigTimestamp(adSpaceId)
                                            if (configTs > oldConfigTs) {//config有更新
                                                //更新config时间戳
                                                configRepo.setConfigTimestamp(adSpaceId, configTs)
                                                configRepo.setUpdateTimestamp(adSpaceId, updateTs)
                                            }
                                        }
                                    }

                                    sendConfigReport(true, 0, statusCode, begin, updateTs,
                                        ArmadaManager.remoteConfig?.getFirstUpdateTimestamp(adSpaceId) ?: 0L, versionTs, configTs, activateTs)

                                    processConfigJson(responseString)
                                    if (Random().nextInt(100) == 0) {
                                        val configMap = HashMap<String, Any>()
                                        configMap["ad_space"] = source.sourceInfo.index
                                        configMap["config_type"] = "ad_config"
                                        if (!TextUtils.isEmpty(mcc))
                                            configMap["mcc"] = mcc!!
                                        if (!TextUtils.isEmpty(countryCode))
                                            configMap["country_code"] = countryCode!!
                                        configMap["config"] = responseString
                                        if (source.sourceInfo.reportsAsError()) {
                                            ArmadaManager.eventListener?.trackError("CONFIG_SAMPLE", configMap)
                                        } else {
                                            ArmadaManager.eventListener?.trackEvent("CONFIG_SAMPLE", configMap)
                                        }
                                    }
                                } else {
                                    source.fetchLoadedAds(error_code)
                                    sendConfigReport(false, error_code, statusCode, begin)
                                    callback?.onAdClosed()
                                }
                            }
                        } catch (e: JSONException) {
                            source.fetchLoadedAds(8002)
                            sendConfigReport(false, 0, statusCode, begin)
                            callback?.onAdClosed()
                        } catch (e: NullPointerException) {
                            source.fetchLoadedAds(8004)
                            sendConfigReport(false, 0, statusCode, begin)
                            callback?.onAdClosed()
                        }

                    } else {
                        if (statusCode != 304) {
                            source.fetchLoadedAds(statusCode)
                            sendConfigReport(false, 0, statusCode, begin)
                            callback?.onAdClosed()
                        } else {
                            source.scheduleUpdate()
                            sendConfigReport(true, 0, statusCode, begin)
                            // A 304 hands no response on, so the callback is closed here too.
                            callback?.onAdClosed()
                        }
                    }
                }

                override fun onFailure(exception: Exception) {
                    source.fetchLoadedAds(8004)
                    exception.printStackTrace()
                    sendConfigReport(false, 0, 0, begin)
                    callback?.onAdClosed()
                }
            })
        }
    }

    /**
     * Builds one CONFIG_REQUEST_HDS event. Timestamp fields default to 0, so failure reports carry
     * zeros, and app versions are added only when remoteConfig has them. duration is wall-clock
     * milliseconds since requestBeginTime: a begin of 1000 and a current time of 1350 give 350.
     */
    private fun sendConfigReport(result: Boolean, errorCode: Int, httpCode: Int, requestBeginTime: Long,
                                 updateTimestamp: Long = 0, firstUpdateTimestamp: Long = 0, versionTimestamp: Long = 0,
                                 configTimestamp: Long = 0, activateTimestamp: Long = 0) {
        val map = HashMap<String, Any>()
        map["update_timestamp"] = updateTimestamp
        map["first_update_timestamp"] = firstUpdateTimestamp
        map["version_timestamp"] = versionTimestamp
        map["config_timestamp"] = configTimestamp
        map["activate_timestamp"] = activateTimestamp
        ArmadaManager.remoteConfig?.getLastAppVersion()?.let {
            map["last_app_version"] = it
        }
        ArmadaManager.remoteConfig?.stringStat?.let {
            map["current_app_version"] = it
        }
        map["ad_space"] = source.sourceInfo.index
        map["config_type"] = "ad_config"
        map["result"] = result
        map["http_code"] = httpCode
        map["error_code"] = errorCode
        map["duration"] = System.currentTimeMillis() - requestBeginTime
        if (source.sourceInfo.reportsAsError()) {
            ArmadaManager.eventListener?.trackError("CONFIG_REQUEST_HDS", map)
        } else {
            ArmadaManager.eventListener?.trackEvent("CONFIG_REQUEST_HDS", map)
        }
    }

    /**
     * Reads switch_list from the response, either directly or, when enc is true, from the data
     * field after StringCipher.protect. SwitchUpdater then sorts ad space ids into the activate
     * and deactivate lists. Any exception, including invalid JSON, is only printed.
     */
    private fun processConfigJson(data: String?) {
        if (TextUtils.isEmpty(data)) {
            return
        }
        try {
            val json = JSONObject(data)
            // When enc is true but data is empty, switchList is null and is still passed to
            // SwitchUpdater.
            val switchList = if (json.optBoolean("enc", false)) {
                json.optString("data").let {
                    if (!TextUtils.isEmpty(it)) {
                        val jsonData = StringCipher.protect(it)
                        JSONObject(jsonData).optJSONArray("switch_list")
                    } else {
                        null
                    }
                }
            } else {
                json.optJSONArray("switch_list")
            }
            val activateAdSpaceIds = ArrayList<Int>()
            val deactivateAdSpaceIds = ArrayList<Int>()
            // The two ArrayLists are filled in place by this call, with null passed as the second
            // argument.
            SwitchUpdater.applySwitchStates(
                switchList,
                null,
                activateAdSpaceIds,
                deactivateAdSpaceIds
            )
            // Nothing is posted when both lists are empty or there is no host context. Otherwise
            // the ArmadaManager calls run on the main looper, all activations before all
            // deactivations.
            if ((activateAdSpaceIds.size > 0 || deactivateAdSpaceIds.size > 0) && null != ArmadaManager.sHostContext) {
                Handler(Looper.getMainLooper()).post {
                    activateAdSpaceIds.forEach {
                        ArmadaManager.getInstance().activateSpace(it)
                    }
                    deactivateAdSpaceIds.forEach {
                        ArmadaManager.getInstance().deactivateSpace(it)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Splits a fetch across threads. doInBackground builds parameters, including blocking lookups,
     * and onPostExecute starts the request on the main thread. A tag equal to configTag means
     * device info and STS_CONF with the callback; any other tag means GG_CONF, and the callback is
     * not used.
     */
    private inner class ConfigTask internal constructor(private val tag: String, private val callback: AdLifecycleListener?) : AsyncTask<Any, Any, HashMap<String, Any>>() {

        override fun doInBackground(vararg objects: Any): HashMap<String, Any> {
            val params = buildBaseParams()
            // collectDeviceInfo writes into params in place, so dropping its return value loses
            // nothing.
            if (configTag == tag) {
                //s2s模式时，需要设备信息
                collectDeviceInfo(params)
            }
            return params
        }

        override fun onPostExecute(requestParams: HashMap<String, Any>) {
            if (configTag == tag) {
                requestStsConfig(requestParams, callback)
            } else {
                requestConfig(requestParams)
            }
        }
    }
}
