/*
 * Sends JSON POST requests through OkHttp, with an optional auth_token cookie. Results reach an
 * HttpCallback on the main thread through ResponseCallback. There are two clients: a plain default
 * one, and customClient, which is built only when SslConfigurator.applySsl accepts the builder.
 * getClient chooses between them.
 */
package com.dorvitec.business.http

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorvitec.business.utils.SslConfigurator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

object HttpClient {
    /**
     * This stays null when applySsl returns false. getClient(true) then returns null, and postJson
     * reports that as a failure.
     */
    private var customClient: OkHttpClient? = null

    private val defaultClient: OkHttpClient = OkHttpClient.Builder().build()

    init {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        // Kotlin runs property initialisers and init blocks in order, so defaultClient already
        // exists when this runs.
        if (SslConfigurator.applySsl(builder)) {
            customClient = builder.build()
        }
    }

    private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")

    fun getClient(useDefault: Boolean = true): OkHttpClient? {
        // useDefault true returns customClient, which may be null, and false returns the plain
        // defaultClient.
        return if (useDefault) customClient else defaultClient
    }

    fun postJson(
        url: String, requestData: Any, token: String? /*cookie*/,
        callback: HttpCallback<*>?, useDefault: Boolean = true
    ) {
        // An empty URL returns early only when there is a callback to tell.
        if (TextUtils.isEmpty(url) && callback != null) {
            callback.postFailure(IllegalArgumentException("Url is empty."))
            return
        }
        val body = Gson().toJson(requestData)
        val requestBody: RequestBody = RequestBody.create(JSON_MEDIA_TYPE, body)
        val request: Request = buildRequest(url, null, requestBody, token)
        // If the client is null, no call is enqueued, and the callback gets an
        // IllegalStateException instead.
        val call: Call? = getClient(useDefault)?.newCall(request)?.also {
            it.enqueue(wrapCallback(callback))
        }
        if (call == null && callback != null) {
            callback.postFailure(IllegalStateException("OkHttpClient build exception."))
        }
    }

    private fun buildRequest(
        url: String,
        params: Map<String, Any?>?,
        body: RequestBody?,
        cookie: String?
    ): Request {
        val builder: Request.Builder = Request.Builder()
        if (params != null) {
            builder.url(url + buildQuery(params))
        } else {
            builder.url(url)
        }
        if (!TextUtils.isEmpty(cookie)) {
            // The token goes in as a cookie, for example "Cookie: auth_token=abc".
            builder.addHeader("Cookie", "auth_token=" + cookie)
        }
        if (body != null) {
            // Without a body, OkHttp's builder keeps its default GET method.
            builder.post(body)
        }
        return builder.build()
    }

    private fun wrapCallback(callback: HttpCallback<*>?): Callback {
        return ResponseCallback(callback)
    }

    class ResponseCallback : Callback {
        constructor(callback: HttpCallback<*>?) {
            mCallback = callback
        }

        override fun onFailure(call: Call, e: IOException) {
            if (mCallback != null) {
                mCallback.postFailure(e)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            if (mCallback != null) {
                val code: Int = response.code()
                // Only a 200 with a body passes text on. Any other code gives a null result, so
                // callbacks must check the code.
                if (code == 200 && response.body() != null) {
                    val result = if (response.body() != null) response.body()!!.string() else null
                    try {
                        mCallback.postResponse(code, result)
                    } catch (e: JsonSyntaxException) {
                        mCallback.postFailure(e)
                    }
                } else {
                    mCallback.postResponse(code, null)
                }
            }
            // This runs even when there is no callback, so the response is always released.
            response.close()
        }

        private val mCallback: HttpCallback<*>?
    }

    private fun buildQuery(params: Map<String, Any?>): String {
        val urlBuilder = StringBuilder()
        for ((key, value) in params) {
            appendParam(urlBuilder, key, value)
        }
        if (params.size > 0) {
            // Each pair adds "&key=value" and null values are skipped. The first character is then
            // turned into "?", so {a=1, b=null} gives "?a=1".
            urlBuilder.replace(0, 1, "?")
        }
        return urlBuilder.toString()
    }

    private fun appendParam(queryBuilder: StringBuilder?, key: String, value: Any?) {
        if (queryBuilder == null || value == null) {
            return
        }
        queryBuilder.append("&")
        queryBuilder.append(key)
        queryBuilder.append("=")
        queryBuilder.append(value)
    }
}
