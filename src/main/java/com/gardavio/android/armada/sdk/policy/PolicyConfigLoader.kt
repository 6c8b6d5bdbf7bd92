/*
 * Fetches the remote policy config and parses it into one PlatformPolicy per platform key. The
 * policies are handed to ArmadaManager.policy, and the stats recorder stores the raw response and
 * the request time. fetchConfig returns without a request unless DeviceUtils.isWifiOrNonCellular
 * passes, the ad id is set and three hours have passed since the last request. Each HTTP outcome
 * is then reported to the event listener. parsePolicies reads either a data string passed through
 * StringCipher.protect or a plain risk_info object, and readPlatformPolicy fills each platform's
 * limits.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.text.TextUtils

import com.gardavio.android.armada.api.AdStatsRecorder
import com.gardavio.android.armada.http.ApiHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.DataCallback
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.resource.ui.core.StringCipher

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

object PolicyConfigLoader {
    fun fetchConfig(context: Context?, statsRecorder: AdStatsRecorder?) {
        // A missing context or recorder ends the fetch silently, with nothing tracked.
        if (context == null || statsRecorder == null) return

        if (!DeviceUtils.isWifiOrNonCellular(context)) return

        val adId = ArmadaManager.settings?.getAdId() ?: ""
        // A null settings object or an unset ad id also ends here without a request.
        if (adId.isEmpty()) return

        //检查上次请求是否大于N小时。
        val lastRequestTime: Long = statsRecorder.getLongStatAlt()
        // A stored value of 0 or less means no earlier request. Otherwise, a request 2 hours ago
        // (7,200,000 ms) is inside the 10,800,000 ms window, so the fetch returns.
        if (lastRequestTime > 0) {
            if (System.currentTimeMillis() - lastRequestTime < TimeUnit.HOURS.toMillis(3)) {
                return
            }
        }

        val cmdUrl = CMD.PLC_CONF.getUrl() ?: return
        ApiHttpClient.getInstance().getAsync(cmdUrl, mutableMapOf(), object : DataCallback<String?>() {
            override fun onSuccess(code: Int, response: String?) {
                // Policies are parsed only for a 200 code with an error-free body. Any other
                // response leaves the stored config and time as they were.
                if (code == 200 && response != null && isResponseOk(response)) {
                    val policies = parsePolicies(response)
                    // Policies are applied when a policy object exists; the config and request
                    // time are saved either way.
                    ArmadaManager.policy?.setPolicies(policies)
                    statsRecorder.savePolicyConfig(response)
                    // The time is saved only on success, so a failed or rejected response keeps
                    // the three-hour gate open and the next call retries.
                    statsRecorder.savePolicyRequestTime(System.currentTimeMillis())
                }
                // A delivered response is reported through trackError even when it was rejected,
                // with the HTTP code and the body (empty when null).
                mapOf<String, Any>("result" to "SUCCESS", "res_code" to code, "response" to (response?: ""))
                        .let {
                            ArmadaManager.eventListener?.trackError("RISK_CONFIG_REQUEST", it)
                        }
            }

            override fun onFailure(e: Exception) {
                // Transport failures carry only the exception message, or an empty string when it
                // has none.
                mapOf("result" to "ERROR", "error_msg" to (e.message ?:""))
                        .let {
                            ArmadaManager.eventListener?.trackError("RISK_CONFIG_REQUEST", it)
                        }
            }
        })
    }

    fun isResponseOk(policyString: String): Boolean {
        return try {
            // A body without error_code counts as code 0 and passes. Only a nonzero code or
            // invalid JSON returns false.
            JSONObject(policyString).optInt("error_code", 0) == 0
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    fun parsePolicies(policyString: String): Map<String, PlatformPolicy> {
        val platformPolicies = mutableMapOf<String, PlatformPolicy>()
        try {
            val rootJsonObject = JSONObject(policyString)
            val policiesJsonObject: JSONObject?
            val dataString = rootJsonObject.optString("data")
            policiesJsonObject =
                if (!TextUtils.isEmpty(dataString)) StringCipher.protect(dataString)?.let { JSONObject(it) } else rootJsonObject.optJSONObject("risk_info")
            policiesJsonObject?.let {
                it.keys().forEach { platform ->
                    if (platform != "trans_back") {
                        readPlatformPolicy(it.getJSONObject(platform)).let { platformPolicy ->
                            platformPolicies[platform] = platformPolicy
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return platformPolicies
    }

    private fun readPlatformPolicy(jsonObject: JSONObject): PlatformPolicy {
        val platformPolicy = PlatformPolicy()
        platformPolicy.placementRequestLimitTime = jsonObject.optLong("request_interval", 0)
        platformPolicy.clickTimesLimit = jsonObject.optInt("click_rate_limit", 0)
        platformPolicy.fastClickTimeLimit = jsonObject.optLong("fast_click", 0)
        platformPolicy.fastClickTimes = jsonObject.optInt("fast_click_limit", 0)
        // impression_rate_limit relies on the default of optInt without a fallback argument, which
        // is also 0.
        platformPolicy.impressionTimesLimit = jsonObject.optInt("impression_rate_limit")

        // Entries have the form times/duration, so "3/60000" becomes 3 times per 60000. An entry
        // without exactly one slash is dropped. A non-numeric part throws, and the catch for that
        // entry lets later entries still load.
        jsonObject.optJSONArray("request_limit")?.let { jsonArray ->
            for (i in 0 until jsonArray.length()) {
                try {
                    jsonArray.getString(i).split("/").let {
                        if (it.size == 2) {
                            it[0].toInt() to it[1].toLong()
                        } else {
                            null
                        }
                    }?.let { (times, duration) ->
                        PlatformPolicy.RequestLimit().apply {
                            this.times = times
                            this.duration = duration
                        }
                    }?.let { requestLimit ->
                        platformPolicy.requestLimits.add(requestLimit)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return platformPolicy
    }
}
