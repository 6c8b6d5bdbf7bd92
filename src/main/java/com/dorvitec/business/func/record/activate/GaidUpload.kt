/*
 * Fetches the device's advertising ID on a dedicated background thread and, once ActivateHelper
 * reports activation success, uploads it to the API server if it differs from the stored value.
 * fetchGaid uses the fetching flag so only one fetch is in flight. fetchAndUploadGaid clears that
 * flag on its early exits; otherwise the flag is cleared only at the end of the activation
 * callback. Upload results and skipped cases are sent as analytics events. A non-zero result sets
 * retry, so retryLastRequest can start a new fetch once more than an hour has passed.
 */
package com.dorvitec.business.func.record.activate

import android.app.AlarmManager
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.http.HttpClient
import com.dorvitec.business.utils.ApiServer
import com.dorvitec.business.utils.JsonUtils
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.wwkk
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.HashMap
import java.util.Locale

object GaidUpload {
    @Volatile
    private var fetching = false
    /**
     * Reflects only the latest upload attempt: true when its result was not 0.
     */
    private var retry = false
    /**
     * Stays null until the first lookup succeeds; getGaid reads it.
     */
    private var advertisingInfo: AdvertisingIdClient.Info? = null
    /**
     * 0 means no upload has been attempted yet, and retryLastRequest does nothing while it is 0.
     */
    private var lastUploadTime: Long = 0

    /**
     * The scheme string is placed directly before the host, with no separator added here.
     */
    private const val uploadUrlFormat = "%s%s:%d/i/auth/info/v3"

    private const val storageKey = "UPLOADED_GAID_INFO"

    /**
     * Created on first use. Its thread is started once and never quit, so every fetch and upload
     * runs in order on that one thread.
     */
    private val workHandler: Handler by lazy {
        HandlerThread("gaid").let {
            it.start()
            Handler(it.looper)
        }
    }

    /**
     * Runs on workHandler's thread because getAdvertisingIdInfo is a blocking call.
     */
    private fun fetchAndUploadGaid() {
        try {
            advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(wwkk.app())
            advertisingInfo?.let {
                // With limit-ad-tracking on, nothing is uploaded: an event with precondition -3 is
                // sent and the guard is released.
                if (it.isLimitAdTrackingEnabled) {
                    fetching = false
                    trackEmptyGaid("", -3)
                    return
                }

                wwkk.logInfo("GaidUpload", "fetchAndUploadGaid: $advertisingInfo")
                val gaid = advertisingInfo?.id ?: ""

                // An empty ID is only reported here. The callback is still registered, and
                // checkGaidChange returns -1 inside it, so no upload happens.
                if (TextUtils.isEmpty(gaid)) {
                    trackEmptyGaid("", -1)
                }

                // fetching stays true until this callback runs, so fetchGaid calls made in the
                // meantime are ignored.
                ActivateHelper.addCallback(object : ActivateHelper.SuccessCallback {
                    override fun onSuccess() {
                        // Reposted so that the blocking upload runs on the work thread, whatever
                        // thread delivers the callback.
                        handlerOf(this@GaidUpload).post {
                            val precondition = checkGaid(this@GaidUpload, gaid)
                            // Only 2 (nothing stored) and 1 (changed) lead to an upload; -1 and -2
                            // skip straight to clearing the guard.
                            if (precondition == 1 || precondition == 2) {
                                val result = uploadGaid(this@GaidUpload, gaid)
                                reportUploadResult(this@GaidUpload, result, gaid, precondition)
                                setLastUploadTime(System.currentTimeMillis())
                                wwkk.logInfo(
                                    "GaidUpload", String.format(
                                        Locale.US,
                                        "UploadSuccess: %s, time: %d", result, lastUploadTime
                                    )
                                )
                                // Set after reportUploadResult, so each event carries the retry
                                // value left by the previous attempt.
                                setRetry(result != 0)
                            }

                            setFetching(false)
                        }
                    }
                })
            } ?: run {
                fetching = false
            }
        } catch (e: Exception) {
            fetching = false
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty string before the first fetch, when the info has no id, or when
     * limit-ad-tracking is on.
     */
    fun getGaid(): String {
        var gaid = ""
        advertisingInfo?.let {
            gaid = if (it.isLimitAdTrackingEnabled) "" else it.id ?: ""
        }

        return gaid
    }

    /**
     * Sends {"gaid": ...} as JSON in a synchronous PUT, with the auth token in a cookie. It
     * returns the server's error_code, or a local code: -5 no client, -3 I/O failure, -4 body not
     * JSON, -1 no body, -2 body without error_code.
     */
    private fun uploadGaidInfo(gaid: String): Int {
        val url = String.format(
            Locale.US,
            uploadUrlFormat, ApiServer.getScheme(), ApiServer.host, ApiServer.getPort(ApiServer.isHttps)
        )

        val param: MutableMap<String, String> = HashMap()
        param["gaid"] = gaid
        val body = JsonUtils.gson.toJson(param)
        val requestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"), body
        )

        val request = Request.Builder()
            .url(url)
            .addHeader("Cookie", "auth_token=${wwkk.getAuthToken()}")
            .put(requestBody)
            .build()

        val client = HttpClient.getClient()

        if (client == null) {
            wwkk.logError("GaidUpload", "uploadGaidInfo: ")

            return -5
        }

        val call = client.newCall(request)

        try {
            val response = call.execute()
            response.body()?.let {
                val result = JSONObject(it.string()).optInt("error_code", -2)
                if (result == 0) {
                    wwkk.logInfo("GaidUpload", "GAID info upload successfully")
                    // Only a 0 result records the GAID, so a later check with the same value
                    // returns -2.
                    SettingsStore.getInstance().setString(storageKey, gaid)
                }

                return result
            }
        } catch (e: IOException) {
            e.printStackTrace()

            return -3
        } catch (e: JSONException) {
            e.printStackTrace()

            return -4
        }

        return -1
    }

    @Synchronized
    fun fetchGaid() {
        if (fetching) {
            wwkk.logInfo("GaidUpload", "fetching gaid")

            return
        }

        fetching = true
        workHandler.post { fetchAndUploadGaid() }
    }

    /**
     * This wrapper and the ones below are used from the callback and forward to the members of the
     * object they are given.
     */
    private fun handlerOf(gaidUpload: GaidUpload): Handler {
        return gaidUpload.workHandler
    }

    private fun checkGaid(gaidUpload: GaidUpload, gaid: String): Int {
        return gaidUpload.checkGaidChange(gaid)
    }

    private fun uploadGaid(gaidUpload: GaidUpload, gaid: String): Int {
        return gaidUpload.uploadGaidInfo(gaid)
    }

    private fun setFetching(fetching: Boolean) {
        this.fetching = fetching
    }

    private fun reportUploadResult(
        gaidUpload: GaidUpload,
        result: Int,
        gaid: String?,
        precondition: Int
    ) {
        gaidUpload.trackUploadResult(result, gaid, precondition)
    }

    private fun setLastUploadTime(timeMillis: Long) {
        lastUploadTime = timeMillis
    }

    fun retryLastRequest() {
        // Example: an upload fails at time t; a call at t+30 min does nothing, while a call at
        // t+61 min starts a new fetch.
        if (retry && lastUploadTime != 0L && System.currentTimeMillis() - lastUploadTime > AlarmManager.INTERVAL_HOUR) {
            wwkk.logInfo("GaidUpload", "RetryForLastRequest")
            fetchGaid()
        }
    }

    private fun setRetry(retry: Boolean) {
        this.retry = retry
    }

    /**
     * @param gaid the GAID obtained from the device
     * @return -2, the same GAID as last uploaded, no need to upload
     * -1, empty GAID
     * 2, first upload
     * 1, GAID has updated
     */
    private fun checkGaidChange(gaid: String): Int {
        if (TextUtils.isEmpty(gaid)) {
            wwkk.logInfo("GaidUpload", "Empty GAID!")

            return -1
        }

        // This is the value last accepted by the server or written by saveGaid.
        val last =
            SettingsStore.getInstance().getString(storageKey, null)
        if (TextUtils.isEmpty(last)) {
            return 2
        }

        if (gaid == last) {
            wwkk.logInfo("GaidUpload", "GAID has not changed since the last upload")

            return -2
        }

        return 1
    }

    /**
     * Writes the value without uploading it, so checkGaidChange will afterwards treat this GAID as
     * already uploaded.
     */
    fun saveGaid(gaid: String) {
        SettingsStore.getInstance().setString(storageKey, gaid)
    }

    /**
     * Sent once per attempted upload, so precondition here is always 1 or 2.
     */
    private fun trackUploadResult(result: Int, gaid: String?, precondition: Int) {
        val map = HashMap<String, Any>()
        map["gaid"] = gaid ?: ""
        map["result"] = result
        map["retry"] = retry
        map["precondition"] = precondition

        sendEvent(AnalyticsEvents.gaidUploadRequest, map)
    }

    /**
     * Used for cases skipped before the upload check: -3 for limit-ad-tracking and -1 for an empty
     * ID, each time with an empty gaid.
     */
    private fun trackEmptyGaid(gaid: String, precondition: Int) {
        val map = HashMap<String, Any>()
        map["gaid"] = gaid
        map["precondition"] = precondition

        sendEvent(AnalyticsEvents.gaidUploadPrecondition, map)
    }

    private fun sendEvent(event: String, params: Map<String, Any>) {
        // init is called before every track, not only once.
        wwkk.analytics().init()
        wwkk.analytics().track(event, params)
    }
}
