/*
 * Holds the fields of one SSP report (request, fill, show or click) and turns them into the query
 * parameters for a stats GET. addInBuffer passes the current params to the host's event listener
 * and hands the object to SSPInfoBuffer without sending anything. sendSSP instead runs a
 * background task that adds the advertising ID, builds the params once, sends them with retries to
 * the GG_STAT URL and passes them to the listener only after a 200. getParams reads settings and
 * host context from ArmadaManager at each call.
 */
package com.gardavio.android.armada.utility

import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import com.cloud.sdk.abtest.ABTestClient
import com.gardavio.android.armada.http.ApiHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.AdConfig
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.Serializable
import java.util.TimeZone

class SSPInfo : Serializable {
    var clickType: Int = 0
    var sspStatisticType: Int = 0 //标识该参数属于哪个上报类型

    var bidEcpm: Double? = null
    var platformEcpm: Double? = null
    var presetEcpm: Double? = null

    var sourceId: Int = 0

    var adn: Int = 0
    var sspId: Int = 0
    var searchId: String

    var responseTime: Long = 0

    var title: String? = null
    var description: String? = null

    /**
     * 广告类型
     */
    var edType = ET_ZDY

    var placementId: String? = null

    var expTag: String? = null
    var useV2Url = false
    var headBiddingTag: String? = null
    //上报时附加的扩展字段
    var sspExtraData: Map<String, Any>? = null

    //用于上报的gaid
    var gaid: String? = null
    //是否是模拟点击
    var simulatedClick = false

    constructor(ssp_stat_type: Int, source_id: Int, ssp_id: Int, search_id: String, expTag: String, headBiddingTag: String?) {
        sspStatisticType = ssp_stat_type
        sourceId = source_id
        sspId = ssp_id
        searchId = search_id
        this.expTag = expTag
        this.headBiddingTag = headBiddingTag
    }

    constructor(type: Int, source_id: Int, ssp_id: Int, search_id: String, id: String?, expTag: String?, headBiddingTag: String?) {
        sspStatisticType = type
        sourceId = source_id
        sspId = ssp_id
        searchId = search_id
        placementId = id
        this.expTag = expTag
        this.headBiddingTag = headBiddingTag
    }

    /**
     * A null value is skipped, so a key appears only when it has a value; empty strings still get
     * in, which is why callers check TextUtils.isEmpty first.
     */
    private fun appendParam(param: HashMap<String, Any>, name: String, value: Any?) {
        if (value != null) {
            param[name] = value
        }
    }

    /**
     * 获取abtest的实验数据
     */
    private fun getAbTestExperimentMark(): String {
        // An exception from the A/B client and a null or blank mark both give an empty string,
        // which getParams treats as no te parameter.
        try {
            val experimentMark = ABTestClient.getInstance().experimentMark
            if (experimentMark.isNullOrBlank()) {
                return ""
            }
            // The # is added before encoding, so a mark X is sent as X%23.
            return Uri.encode("$experimentMark#")
        } catch (e: Exception) {
        }

        return ""
    }

    /**
     * Nothing goes over the network here; the listener gets the params as built at this moment.
     */
    fun addInBuffer() {
        dispatch(this, getParams())
        SSPInfoBuffer.addSspInfo(this)
    }

    /**
     * Builds a fresh map on each call: common fields for every type, device and settings fields
     * for request, fill and show, then per-type fields and eCPM values. prt takes the current
     * time, so maps from two calls can differ.
     */
    fun getParams(): Map<String, Any> {
        val params = HashMap<String, Any>()
        val settings = ArmadaManager.settings
        val context = ArmadaManager.hostContext

        appendParam(params, "type", sspStatisticType)
        appendParam(params, "s", searchId)
        appendParam(params, "tu", sourceId)
        appendParam(params, "sspid", sspId)
        appendParam(params, "prt", TimeUtils.getTimeMillis())
        appendParam(params, "iv", if (useV2Url) "v2" else "v1")


        //abtest的实验名称
        val experimentMark = getAbTestExperimentMark()
        if (!TextUtils.isEmpty(experimentMark)) {
            appendParam(params, "te", experimentMark)
        }

        //platform的place id
        if (!TextUtils.isEmpty(placementId)) {
            appendParam(params, "placementid", placementId)
        }
        // expTag is only null-checked, so an empty tag is still sent as an empty exp_tag.
        expTag?.let { appendParam(params, "exp_tag", Uri.encode(it)) }
        if (!TextUtils.isEmpty(headBiddingTag)) {
            appendParam(params, "hb_tag", Uri.encode(headBiddingTag))
        }

        //gaid
        if (!TextUtils.isEmpty(gaid)) {
            appendParam(params, "gaid", gaid)
        }
        //sspExtra
        sspExtraData?.let { params.putAll(it) }

        // A missing settings object or host context drops only the fields that need it.
        if (sspStatisticType == SSP_STAT_TYPE_ED || sspStatisticType == SSP_STAT_TYPE_REQUEST || sspStatisticType == SSP_STAT_TYPE_FILLED) {
            if (settings != null) {
                appendParam(params, "ch", settings.channel)
                appendParam(params, "v", settings.version)
            }
            if (context != null) {
                appendParam(params, "nt", DeviceUtils.getNetworkTypeName(context))
                appendParam(params, "mnc", DeviceUtils.getSimOperatorId(context))
            }
            // rawOffset is in milliseconds, leaves out daylight saving and is cut by integer
            // division, so UTC+5:30 (19800000 ms) is sent as 5 and UTC-3:30 as -3.
            appendParam(params, "tz", TimeZone.getDefault().rawOffset / (60 * 60 * 1000))
            appendParam(params, "le", DeviceUtils.getLocaleTag(context))
            appendParam(params, "osv", Build.VERSION.RELEASE)
            val di = Build.MODEL
            if (!TextUtils.isEmpty(di)) {
                appendParam(params, "di", Base64Encoder.encode(di))
            }
            val mf = Build.MANUFACTURER
            if (!TextUtils.isEmpty(mf)) {
                appendParam(params, "mf", Base64Encoder.encode(mf))
            }
            val countryCode = settings?.countryCode
            val regionCountryCode = settings?.regionCountryCode
            if (!TextUtils.isEmpty(countryCode)) {
                appendParam(params, "cc", Uri.encode(countryCode))
            }
            if (!TextUtils.isEmpty(regionCountryCode)) {
                appendParam(params, "rcc", Uri.encode(regionCountryCode))
            }
            if (context != null) {
                appendParam(params, "pkg", context.packageName)
            }
        }

        if (sspStatisticType == SSP_STAT_TYPE_REQUEST && adn > 0) {
            appendParam(params, "adn", adn)
        }

        // adn and restime go out only when positive, so the default 0 leaves them out.
        if (sspStatisticType == SSP_STAT_TYPE_FILLED) {
            if (adn > 0) {
                appendParam(params, "adn", adn)
            }
            if (responseTime > 0) {
                appendParam(params, "restime", responseTime)
            }
        }

        if (sspStatisticType == SSP_STAT_TYPE_ED) {
            if (!TextUtils.isEmpty(title)) {
                appendParam(params, "title", Base64Encoder.encode(title!!))
            }
            if (!TextUtils.isEmpty(description)) {
                appendParam(params, "desc", Base64Encoder.encode(description!!))
            }
            appendParam(params, "edtype", edType)
            //0 表明这是一个真实点击
            appendParam(params, "pc", if (simulatedClick) 1 else 0)
        }

        if (sspStatisticType == SSP_STAT_TYPE_CLICK) {
            //用来统计点击
            appendParam(params, "clktype", clickType)
        }

        // eCPM values are left out of request reports and whenever sspId is 0, and each one must
        // also be non-null.
        if (sspId != 0 && sspStatisticType != SSP_STAT_TYPE_REQUEST) {
            bidEcpm?.let { appendParam(params, "bidEcpm", it) }
            presetEcpm?.let { appendParam(params, "presetEcpm", it) }
            platformEcpm?.let { appendParam(params, "platformEcpm", it) }
        }

        return params
    }


    /**
     * Runs on DeviceUtils.fixedThreadPool instead of AsyncTask's serial default, so several
     * reports can be in flight at once.
     */
    fun sendSSP() {
        //SSP上报并行发送
        SendTask().executeOnExecutor(DeviceUtils.fixedThreadPool, this)
    }


    override fun toString(): String {
        return getParams().toString()
    }

    private inner class SendTask : AsyncTask<SSPInfo, Void, Void>() {

        override fun doInBackground(vararg params: SSPInfo): Void? {
            val context = ArmadaManager.hostContext
            // Without an initialized manager and a host context, nothing is fetched or sent.
            if (!ArmadaManager.initialized || context == null) return null
            var shouldRetry: Boolean
            var code: Int
            var retryCount = 0
            val thisParams = params[0]
            // The ID is written onto this same object, so later getParams calls include it; a
            // failure is only printed, gaid keeps its old value and the report still goes out.
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                thisParams.gaid = info.id
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Params are built once, after gaid is set, so every retry sends the same map with the
            // same prt.
            val requestMap = thisParams.getParams()
            if (ArmadaManager.debugEnabled) ArmadaLog.verboseFromSource(AdConfig(thisParams.sourceId), "send ssp $requestMap")
            val url = CMD.GG_STAT.url
            if (url == null) {
                return null
            }
            // retryCount is compared after being raised, so the loop tries at most three times
            // (counts 1, 2, 3) and pauses 3 seconds after each failure, the last one included.
            do {
                retryCount++
                code = 0
                try {
                    val response = ApiHttpClient.getInstance().executeGet(url, requestMap.toMutableMap())
                    code = response.code()
                    response.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                //返回200时不再重试
                shouldRetry = code != 200

                if (shouldRetry) {
                    try {
                        Thread.sleep((3 * 1000).toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                } else {
                    break
                }
            } while (retryCount <= 2)
            // Only a 200 reaches the listener; after three failures nothing is dispatched.
            if (code == 200) {
                dispatch(thisParams, requestMap)
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {

        }
    }

    companion object {
        //上报类型
        const val SSP_STAT_TYPE_REQUEST = 1
        const val SSP_STAT_TYPE_FILLED = 2
        const val SSP_STAT_TYPE_ED = 3
        const val SSP_STAT_TYPE_CLICK = 4

        const val CT_ZD = 0
        const val CT_MN = 1
        const val CT_TZ = 2
        const val CT_COUNT = 3

        const val ET_DSF = 0
        const val ET_ZDY = 1

        /**
         * Maps the report type to an event name and passes the params on; any other type value, or
         * a missing listener, means nothing is tracked.
         */
        private fun dispatch(sspInfo: SSPInfo, params: Map<String, Any>) {
            val eventName = when (sspInfo.sspStatisticType) {
                SSP_STAT_TYPE_REQUEST -> "/HDS/SSP_REQUEST"
                SSP_STAT_TYPE_FILLED -> "/HDS/SSP_FILLED"
                SSP_STAT_TYPE_ED -> "/HDS/SSP_SHOW"
                SSP_STAT_TYPE_CLICK -> "/HDS/SSP_CLICK"
                else -> null
            }
            if (eventName != null) {
                ArmadaManager.eventListener?.trackEvent(eventName, params)
            }
        }
    }
}
