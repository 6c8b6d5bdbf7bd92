/*
 * Fetches remote on/off states for the registered ad spaces and applies them. requestUpdate asks
 * SwitchRequestPolicy whether a request may go out, then runs a SwitchUpdateTask on a
 * single-thread executor. onPreExecute stamps the request time, and doInBackground sleeps a random
 * delay, sends the GET, writes switch states, trans_back, the error code and timestamps into
 * ArmadaManager.remoteConfig, updates the failure count and reports a CONFIG_REQUEST_HDS event.
 * onPostExecute then activates or deactivates the spaces whose state changed, and the failure
 * count and request time written here feed the policy's next check.
 */
package com.gardavio.android.armada.sdk.switches

import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.http.ApiHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.android.resource.ui.core.StringCipher
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.Executors

internal object SwitchUpdater {
    /**
     * There is one thread, so update tasks queued through requestUpdate run one after another and
     * never at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Adds one to the stored failure count, and does nothing when remoteConfig is null.
     */
    private fun incrementFailureCount() {
        ArmadaManager.remoteConfig?.apply {
            setIntStat((getIntStat() + 1).toLong())
        }
    }

    private val policy by lazy { SwitchRequestPolicy() }

    /**
     * Stores the current time through setLongStatAlt and resets the failure count to 0, so the
     * policy's next check takes the failCount == 0 path.
     */
    private fun recordUpdateSuccess() {
        ArmadaManager.remoteConfig?.setLongStatAlt(TimeUtils.getTimeMillis())
        ArmadaManager.remoteConfig?.setIntStat(0L)
    }

    /**
     * One update run: the Boolean parameter is firstUpdate, and the String result is always null.
     */
    class SwitchUpdateTask : AsyncTask<Boolean, Any, String?>() {
        /**
         * Filled on the background thread by applySwitchStates with only the ids whose state
         * changed, then read on the main thread in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private val enabledSwitchIds = ArrayList<Int>()
        private val disabledSwitchIds = ArrayList<Int>()

        /**
         * Parses the given text as JSON and reads its referrer field. If parsing or the lookup
         * fails, newReferrer stays null and the stored referrer is set to null. Observers receive
         * the old and new values, with null turned into an empty string.
         */
        private fun saveReferrer(responseText: String) {
            // save referrer
            var newReferrer: String? = null
            var totalJo: JSONObject?
            try {
                totalJo = JSONObject(responseText)
                newReferrer = totalJo.getString("referrer")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val oldReferrer = ArmadaManager.remoteConfig?.referrer
            ArmadaManager.remoteConfig?.referrer = newReferrer
            ArmadaManager.instance.notifyObservers(oldReferrer ?: "", newReferrer ?: "")
        }


        override fun doInBackground(vararg params: Boolean?): String? {
            // A null first parameter ends the task without sending a request.
            val param = params[0] ?: return null
            val firstUpdate = param

            // Only non-first updates wait. Random().nextInt(300) gives 0..299, so the sleep lasts
            // 0 to 299 seconds, while in debug nextInt(1) is always 0 and there is no wait. An
            // interrupt only cuts the sleep short, and the update still runs.
            if (!firstUpdate) {
                // 5min内随机间隔
                val delayMillis =
                        Random().nextInt(if (ArmadaManager.debugEnabled) 1 else maxDelaySeconds) * 1000L
                try {
                    Thread.sleep(delayMillis)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }

            performUpdate(firstUpdate)
            return null
        }

        override fun onPreExecute() {
            // Runs on the main thread before the delay, so the policy's 5-minute guard sees this
            // request even while the task is still sleeping.
            ArmadaManager.remoteConfig?.lastRequestTime = TimeUtils.getTimeMillis()
        }

        private fun performUpdate(firstUpdate: Boolean) {
            // 所有注册的广告位ID
            val registeredSpacesIds: ArrayList<Int> = ArmadaManager.instance.getActiveSpaces()
            // With no active spaces nothing is sent, and the failure count, error code and event
            // are left untouched.
            if (registeredSpacesIds.isEmpty()) {
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.error("no switch id registered, update aborted")
                }
                return
            }

            val settings = ArmadaManager.remoteConfig
            val params = HashMap<String, Any>()
            // The trans_back value saved from an earlier response is echoed only on non-first
            // updates.
            if (!firstUpdate) {
                var cbParams: String? = settings?.transBack
                if (!TextUtils.isEmpty(cbParams)) {
                    params["trans_back"] = cbParams!!
                }
            }
            params["ad_space_list"] = registeredSpacesIds

            var countryCode: String? = DeviceUtils.getCountryCode(ArmadaManager.hostContext)
            if (!TextUtils.isEmpty(countryCode)) {
                params["country_code"] = countryCode!!
            }


            params["debug"] = ArmadaManager.debugEnabled

            var localeStr: String? = DeviceUtils.getLocaleTag(ArmadaManager.hostContext)
            if (!TextUtils.isEmpty(localeStr)) {
                params["locale"] = localeStr!!
            }

            var mcc: String? = DeviceUtils.getSimOperatorId(ArmadaManager.hostContext)
            // Only operator ids of at least 5 characters are used, and their first three
            // characters are sent as MCC. For example, "310260" becomes "310"; a shorter id is
            // not sent.
            if (!TextUtils.isEmpty(mcc) && mcc!!.length >= 5) {
                mcc = mcc.substring(0, 3)
                params["mcc"] = mcc
            }

            // app_version and hds_version are sent only when ArmadaManager.settings is set.
            ArmadaManager.settings?.also {
                params["app_version"] = it.appVersion
                params["hds_version"] = it.hdsVersion
            }
            params["enc"] = true
            DeviceUtils.putCommonParams(ArmadaManager.hostContext, params)

            // duration covers only the HTTP call, in milliseconds.
            val time = System.currentTimeMillis()
            val response = requestSwitchConfig(params)
            val duration = System.currentTimeMillis() - time

            var versionTimestamp: Long = 0
            var configTimestamp: Long = 0
            var activateTimestamp: Long = 0
            var timestamp: Long = 0
            var errorCode: Int = 0
            var code = 0
            var exception: Exception? = null
            // A null response means requestSwitchConfig caught an exception or found no URL.
            if (response != null) {
                var totalJo: JSONObject = JSONObject()
                var responseString = ""
                try {
                    responseString = response.body()?.string() ?: ""
                    code = response.code()

                    // Missing fields default to 0, and an empty body leaves every one of them 0
                    // and totalJo empty.
                    if (!TextUtils.isEmpty(responseString)) {
                        totalJo = JSONObject(responseString)

                        errorCode = totalJo.optInt("error_code", 0)
                        timestamp = totalJo.optLong("timestamp", 0)
                        versionTimestamp = totalJo.optLong("version_timestamp", 0)
                        configTimestamp = totalJo.optLong("config_timestamp", 0)
                        activateTimestamp = totalJo.optLong("activate_timestamp", 0)
                    }
                } catch (e: Exception) {
                    exception = e
                }

                if (exception == null) {
                    try {
                        if (code == 200 && errorCode == 0) {
                            if (ArmadaManager.debugEnabled) {
                                ArmadaLog.warn("switch updated: $responseString")
                            }

                            val data: JSONArray?

                            data = if (totalJo.optBoolean("enc", false)) {
                                val encryptData = totalJo.optString("data")
                                if (!TextUtils.isEmpty(encryptData)) {
                                    val decrypt = StringCipher.protect(encryptData)
                                    val js = JSONObject(decrypt)
                                    js.optJSONArray("switch_list")
                                } else {
                                    null
                                }
                            } else {
                                totalJo.optJSONArray("switch_list")
                            }

                            val responsedIds = ArrayList<Int>()
                            applySwitchStates(data, responsedIds, enabledSwitchIds, disabledSwitchIds)
                            // 未被回包返回的广告位标记为未设置状态
                            val unansweredIds = ArrayList<Int>(registeredSpacesIds)
                            // Ids the response did not mention get state 1. For example,
                            // requesting [5, 8] when switch_list holds only 5 sets 8 to 1. These
                            // ids are added to neither the enabled nor the disabled list.
                            unansweredIds.removeAll(responsedIds)
                            for (unhandledId in unansweredIds) {
                                ArmadaManager.remoteConfig?.setSwitchState(unhandledId, 1)
                            }
                            //保存cb参数
                            var cb: String? = totalJo.optString("trans_back")
                            // optString returns an empty string when trans_back is missing, so in
                            // that case the stored trans_back and referrer stay as they were.
                            if (!TextUtils.isEmpty(cb)) {
                                saveReferrer(cb!!)
                                settings?.transBack = cb
                            }
                            recordUpdateSuccess()
                            // After this step, settings.errorCode equals whatever
                            // DeviceUtils.getErrorCode reads from the body.
                            val errorCodeFromServer = DeviceUtils.getErrorCode(responseString)
                            if (errorCodeFromServer != 0) {
                                settings?.errorCode = errorCodeFromServer
                            } else {
                                settings?.errorCode = 0
                            }
                        } else if (code == 304) {
                            // A 304 counts as success: it resets the failure count and the success
                            // time but leaves the switch states unchanged.
                            recordUpdateSuccess()
                            if (ArmadaManager.debugEnabled) {
                                ArmadaLog.error("switch config unchanged")
                            }
                        } else {
                            if (ArmadaManager.debugEnabled) {
                                ArmadaLog.error("update switch config failed $code")
                            }

                            // The server's error_code takes priority over the HTTP code. For
                            // example, HTTP 500 with no error_code stores 500, while HTTP 200 with
                            // error_code 7 stores 7.
                            settings?.errorCode = if (errorCode == 0) code else errorCode
                        }
                    } catch (e: Exception) {
                        exception = e
                    }

                }

                // This covers exceptions from reading the body and from applying it. In the second
                // case, parts of the success path may already have run before 8002 is stored.
                if (exception != null) {
                    if (ArmadaManager.debugEnabled) {
                        ArmadaLog.error("switch response parse exception: ${exception.message}")
                    }
                    settings?.errorCode = 8002
                }

            } else {
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.error("update switch config returns null response")
                }
                settings?.errorCode = 8004
            }

            val map = HashMap<String, Any>()
            if (code == 200 && errorCode == 0 && exception == null) {
                // Stored timestamps only move forward: a positive value is saved only if it is
                // larger than the stored one, and updateTimestamp is set along with it.
                if (settings != null && versionTimestamp > 0 && versionTimestamp > settings.versionTimestamp) {
                    settings.versionTimestamp = versionTimestamp
                    settings.updateTimestamp = timestamp
                }

                if (settings != null && configTimestamp > 0 && configTimestamp > settings.configTimestamp) {
                    settings.configTimestamp = configTimestamp
                    settings.updateTimestamp = timestamp
                }
                map["result"] = true
            } else if (code == 304) {
                map["result"] = true
            } else {
                // Every outcome other than a cleanly handled 200 with error_code 0, or a 304,
                // increments the failure count used by the policy's backoff.
                map["result"] = false
                incrementFailureCount()
            }
            // Both lists hold only the ids whose state changed in this run, in the #-separated
            // form that formatSwitchIds builds.
            map["enabled_ad_spaces"] = formatSwitchIds(enabledSwitchIds)
            map["disabled_ad_spaces"] = formatSwitchIds(disabledSwitchIds)
            map["update_timestamp"] = timestamp
            if (settings != null) {
                val firstTime = settings.firstUpdateTimestamp
                map["first_update_timestamp"] = firstTime
            }

            // 配置版本时间
            map["version_timestamp"] = versionTimestamp
            // 配置更新时间
            map["config_timestamp"] = configTimestamp
            // 激活时间
            map["activate_timestamp"] = activateTimestamp

            var lastVersion: String? = settings?.lastAppVersion
            if (lastVersion != null) {
                map["last_app_version"] = lastVersion
            }
            var currentVersion: String? = settings?.stringStat
            if (currentVersion != null) {
                map["current_app_version"] = currentVersion
            }
            map["req_ad_spaces"] = formatSwitchIds(registeredSpacesIds)
            map["config_type"] = "switch_config"
            map["http_code"] = code
            map["error_code"] = errorCode
            map["duration"] = duration

            // The event is reported on every run that reaches the request, whether it succeeds or
            // fails.
            if (ArmadaManager.eventListener != null) {
                ArmadaManager.eventListener!!.trackError("CONFIG_REQUEST_HDS", map)
            }
        }

        override fun onPostExecute(result: String?) {
            // Runs on the main thread after doInBackground, so both lists are complete by the time
            // they are read here.
            for (id in enabledSwitchIds) {
                ArmadaManager.instance.activateSpace(id)
            }

            for (id in disabledSwitchIds) {
                ArmadaManager.instance.deactivateSpace(id)
            }

        }

        /**
         * Returns null instead of throwing when the call fails or CMD.SW_CONF has no URL. The
         * params are copied into a new HashMap before sending.
         */
        fun requestSwitchConfig(requestParams: Map<String, Any>): Response? {
            var response: Response? = null
            try {
                val url = CMD.SW_CONF.url
                if (url != null) {
                    response = ApiHttpClient.getInstance().executeGet(url, HashMap(requestParams))
                }
            } catch (e: Exception) {
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.error("switch update failed with " + e.javaClass.name)
                }
            }

            return response
        }

        companion object {
            private val maxDelaySeconds = 300
        }
    }

    /**
     * Starts a task only when the policy allows it, and always as a non-first update, so the
     * random delay and trans_back apply.
     */
    fun requestUpdate() {
        if (policy.canRequestSwitch()) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.warn("starting switch updating...")
            }
            val task = SwitchUpdateTask()
            task.executeOnExecutor(executor, false)
        }
    }

    /**
     * Writes state 3 or 2 for each entry of switch_list, adding the id to the enabled or disabled
     * list only when the stored state differs, and adding every fully parsed id to responsedIds.
     * An entry missing switch_id or status is skipped without stopping the loop. Nothing happens
     * when remoteConfig or data is null.
     */
    fun applySwitchStates(data: JSONArray?, responsedIds: MutableList<Int>?, enabledSwitchIds: MutableList<Int>?, disabledSwitchIds: MutableList<Int>?) {
        val config = ArmadaManager.remoteConfig ?: return
        if (data != null) {
            var i = 0
            val size = data.length()
            // The do-while needs this check, because otherwise it would call getJSONObject(0) on
            // an empty array.
            if (size > 0) {
                do {
                    try {
                        val switchConf = data.getJSONObject(i)
                        val switchId = switchConf.getInt("switch_id")
                        val status = switchConf.getBoolean("status")
                        // 状态值：3 开启，2 关闭
                        if (status && config.getSwitchState(switchId) != 3) {
                            config.setSwitchState(switchId, 3)
                            enabledSwitchIds?.add(switchId)
                        } else if (!status && config.getSwitchState(switchId) != 2) {
                            config.setSwitchState(switchId, 2)
                            disabledSwitchIds?.add(switchId)
                        }
                        responsedIds?.add(switchId)
                    } catch (e: JSONException) {
                        if (ArmadaManager.debugEnabled) {
                            e.printStackTrace()
                        }
                    }

                    ++i
                } while (i < size)

            }
        }
    }

    /**
     * Joins ids between # marks: [3, 7] gives "#3#7#", an empty list gives "#", and null gives an
     * empty string.
     */
    private fun formatSwitchIds(switchIds: List<Int>?): String {
        if (switchIds == null) {
            return ""
        }

        val builder = StringBuilder()
        builder.append("#")
        for (switchId in switchIds) {
            builder.append(switchId)
            builder.append("#")
        }
        return builder.toString()
    }
}
