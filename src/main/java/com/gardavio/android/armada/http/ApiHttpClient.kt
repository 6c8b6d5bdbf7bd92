/*
 * Wraps one OkHttp client that all requests to the backend go through. The client is built once,
 * lazily, with 10 s timeouts. Unless settings mark SSL setup as disabled, it trusts only
 * certificates loaded from a configured keystore or certificate file. Requests get an optional
 * query string, the settings' auth token as a cookie, optional headers and an optional JSON body.
 * They are sent asynchronously through a DataCallback, or synchronously with the Response
 * returned. If the client could not be built, every call fails with IllegalStateException.
 */
package com.gardavio.android.armada.http

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.gardavio.android.armada.api.ArmadaSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.resource.ui.core.StringCipher
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class ApiHttpClient private constructor() {
    /**
     * This stays null when the SSL setup fails or the host context or settings are missing at
     * construction. Nothing rebuilds it afterwards.
     */
    private var client: OkHttpClient? = null

    init {
        val builder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)

        // Host context and settings are read only here, on first getInstance. If either is still
        // null then, the client is never built.
        val context: Context? = ArmadaManager.hostContext
        val settings: ArmadaSettings? = ArmadaManager.settings
        // When isDisabled is true, the || skips configureSsl, so the builder keeps OkHttp's
        // default trust. When it is false, the client is built only if configureSsl returns true.
        val result: Boolean = if (context != null && settings != null) {
            settings.isDisabled || configureSsl(
                    context, builder, settings.certSource, settings.certPath, settings.certPassword
            )
        } else {
            false
        }

        if (result) {
            try {
                client = builder.build()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")

        /**
         * SYNCHRONIZED makes concurrent first calls share a single instance, so init runs once.
         */
        private val INSTANCE = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ApiHttpClient() }

        fun getInstance(): ApiHttpClient = INSTANCE.value
    }

    /**
     * Returns true once the builder has been given the socket factory, and false with the builder
     * unchanged on any failure. It first tries to read the stream as a keystore, and falls back to
     * X.509 certificates read from the same stream.
     */
    private fun configureSsl(
            context: Context,
            builder: OkHttpClient.Builder,
            sourceType: String,
            path: String,
            password: String?
    ): Boolean {
        val input: BufferedInputStream
        val keyStore: KeyStore

        try {
            // "assets" reads from the APK assets, "file" from internal files, "download" from the
            // app's external Downloads folder and "absolute" from the path as given. Any other
            // source returns false.
            when (sourceType) {
                "assets" -> {
                    input = BufferedInputStream(context.resources.assets.open(path))
                }
                "file" -> {
                    val certFile = File(context.filesDir, path)
                    input = BufferedInputStream(FileInputStream(certFile))
                }
                "download" -> {
                    val downloadDir = Environment.DIRECTORY_DOWNLOADS
                    val certFile = File(context.getExternalFilesDir(downloadDir), path)
                    input = BufferedInputStream(FileInputStream(certFile))
                }
                "absolute" -> {
                    val certFile = File(path)
                    input = BufferedInputStream(FileInputStream(certFile))
                }
                else -> return false
            }
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        } catch (e: KeyStoreException) {
            return false
        } catch (e: RuntimeException) {
            return false
        } catch (e: IOException) {
            return false
        }

        // error keeps the first exception seen, while errReason joins the messages of every failed
        // step with "; ".
        var errReason = ""
        var error: Exception? = null
        var success = true

        try {
            var passCharArray: CharArray? = null
            if (password != null) {
                passCharArray = password.toCharArray()
            }
            // Marked so the certificate parse below can start again from the first byte.
            input.mark(Int.MAX_VALUE)
            // A null password is passed as a null char array, which the keystore load accepts.
            keyStore.load(input, passCharArray)
        } catch (e: IOException) {
            error = e
            success = false
            errReason = "Key store load failed: $e"
        } catch (e: NoSuchAlgorithmException) {
            error = e
            success = false
            errReason = "Key store load failed: $e"
        } catch (e: RuntimeException) {
            error = e
            success = false
            errReason = "Key store load failed: $e"
        } catch (e: CertificateException) {
            error = e
            success = false
            errReason = "Key store load failed: $e"
        }

        // If the store did not load, it is reset to empty and the same stream is read again from
        // its start as X.509 certificates, stored under aliases "0", "1", and so on.
        try {
            if (!success) {
                keyStore.load(null, null)
                input.reset()
            }

            val certificates = CertificateFactory.getInstance("X509")
                    .generateCertificates(input)
            var certificateIndex = 0

            for (certificate in certificates) {
                keyStore.setCertificateEntry(
                        certificateIndex.toString(),
                        certificate
                )
                certificateIndex++
            }

            // Set here so that a failed keystore load that was rescued by the certificate parse
            // counts as success. For example, a certificate file makes load throw, the stream is
            // reset and its two certificates are stored as "0" and "1".
            success = true
        } catch (e: KeyStoreException) {
            if (!TextUtils.isEmpty(errReason)) {
                errReason += "; "
            }
            if (error == null) {
                error = e
            }
            errReason += "Certificate load failed: $e"
        } catch (e: RuntimeException) {
            if (!TextUtils.isEmpty(errReason)) {
                errReason += "; "
            }
            if (error == null) {
                error = e
            }
            errReason += "Certificate load failed: $e"
        } catch (e: IOException) {
            if (!TextUtils.isEmpty(errReason)) {
                errReason += "; "
            }
            if (error == null) {
                error = e
            }
            errReason += "Certificate load failed: $e"
        } catch (e: NoSuchAlgorithmException) {
            if (!TextUtils.isEmpty(errReason)) {
                errReason += "; "
            }
            if (error == null) {
                error = e
            }
            errReason += "Certificate load failed: $e"
        } catch (e: CertificateException) {
            if (!TextUtils.isEmpty(errReason)) {
                errReason += "; "
            }
            if (error == null) {
                error = e
            }
            errReason += "Certificate load failed: $e"
        }

        // Reached only when the certificate step also threw. Its message is appended after the
        // load failure, if there was one.
        if (!success) {
            if (ArmadaManager.isDebugEnabled) {
                ArmadaLog.error("create SSL socket factory failed $errReason, $error")
            }
            return false
        }

        val trustManagerFactory: TrustManagerFactory
        val sslContext: SSLContext
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // The factory takes the keystore's entries as its trust anchors, so the TLS context
            // below trusts only them.
            trustManagerFactory.init(keyStore)

            sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())
        } catch (e: KeyStoreException) {
            val lastFailure = "Failed at last: $e; "
            if (ArmadaManager.isDebugEnabled) {
                ArmadaLog.error("create SSL socket factory $lastFailure, $errReason")
            }
            return false
        } catch (e: KeyManagementException) {
            val lastFailure = "Failed at last: $e; "
            if (ArmadaManager.isDebugEnabled) {
                ArmadaLog.error("create SSL socket factory $lastFailure, $errReason")
            }
            return false
        } catch (e: RuntimeException) {
            val lastFailure = "Failed at last: $e; "
            if (ArmadaManager.isDebugEnabled) {
                ArmadaLog.error("create SSL socket factory $lastFailure, $errReason")
            }
            return false
        } catch (e: NoSuchAlgorithmException) {
            val lastFailure = "Failed at last: $e; "
            if (ArmadaManager.isDebugEnabled) {
                ArmadaLog.error("create SSL socket factory $lastFailure, $errReason")
            }
            return false
        }

        val socketFactory = sslContext.socketFactory
        if (socketFactory != null) {
            val trustManagers = trustManagerFactory.trustManagers
            if (trustManagers.isNotEmpty()) {
                // When the factory returned a trust manager, the first one is passed with the
                // socket factory. Otherwise the single-argument overload is used.
                val trustManager = trustManagers[0] as X509TrustManager
                builder.sslSocketFactory(socketFactory, trustManager)
            } else {
                builder.sslSocketFactory(socketFactory)
            }
        }

        return true
    }

    /**
     * Asynchronous GET with no extra headers. It goes through enqueue, so a callback failure
     * covers the same cases.
     */
    fun getAsync(url: String, params: MutableMap<String, Any>, callBack: DataCallback<*>) {
        this.enqueue(url, null, params, callBack)
    }


    /**
     * The query string from params is appended to url as given. A non-empty auth token goes in as
     * a Cookie header, and every header is added rather than replaced. A body makes the request a
     * POST; without one it stays a GET.
     */
    private fun buildRequest(url: String, headers: Map<String, String>?, params: MutableMap<String, Any>?, body: RequestBody?,
                             authToken: String?): Request {
        val builder = Request.Builder()

        if (params != null) {
            builder.url(url + buildQueryString(params))
        } else {
            builder.url(url)
        }

        if (!TextUtils.isEmpty(authToken)) {
            builder.addHeader("Cookie", "auth_token=$authToken")
        }

        if (headers != null) {
            for (entry in headers.entries) {
                builder.addHeader(entry.key, entry.value)
            }
        }

        if (body != null) {
            builder.post(body)
        }

        return builder.build()
    }

    /**
     * The cast lets dispatchSuccess take any parsed result. Types are matched at run time through
     * resultType.
     */
    private fun createCallback(callBack: DataCallback<*>?): Callback {
        val cb = callBack as DataCallback<Any>?

        return object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cb?.dispatchFailure(e)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body()
                if (cb != null) {
                    val statusCode = response.code()

                    // A non-200 status or a missing body is reported as a success with a null
                    // result and the real status code, not as a failure.
                    if (statusCode != 200 || body == null) {
                        cb.dispatchSuccess(statusCode, null)
                    } else {
                        try {
                            val bodyString = body.string()
                            if (cb.resultType == String::class.java) {
                                cb.dispatchSuccess(statusCode, bodyString)
                            } else {
                                // A body that does not match resultType makes Gson throw, and that
                                // is reported through dispatchFailure.
                                val result = Gson().fromJson<Any>(bodyString, cb.resultType)
                                cb.dispatchSuccess(statusCode, result)
                            }
                        } catch (e: Exception) {
                            cb.dispatchFailure(e)
                        }
                    }
                }

                // Runs even when there is no callback or the status was not 200, so the response
                // body is always released.
                closeBody(body)
            }
        }
    }

    private fun closeBody(body: ResponseBody?) {
        body?.let {
            try {
                it.close()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * With a callback present, an empty url is reported as a failure before anything is sent. An
     * unbuilt client is reported the same way.
     */
    fun enqueue(url: String, headers: Map<String, String>?, params: MutableMap<String, Any>, callBack: DataCallback<*>?) {
        if (TextUtils.isEmpty(url) && callBack != null) {
            callBack.dispatchFailure(IllegalArgumentException("Url is empty."))
            return
        }

        val httpClient = client
        if (httpClient == null) {
            if (callBack != null) {
                callBack.dispatchFailure(IllegalStateException("OkHttpClient build exception."))
            }
            return
        }

        val request: Request
        // Errors from building the request are sent to the callback instead of being thrown. These
        // include an invalid URL and an "enc" value that is not Boolean.
        try {
            val settings = ArmadaManager.settings
            request = buildRequest(url, headers, params, null, settings?.getAuthToken())
        } catch (e: Exception) {
            callBack?.dispatchFailure(e)
            return
        }

        request?.let {
            httpClient.newCall(it).enqueue(createCallback(callBack))
        }
    }

    /**
     * Synchronous, so on Android it must run off the main thread. The caller owns the returned
     * Response and must close it.
     */
    @Throws(Exception::class)
    fun executeGet(url: String, params: MutableMap<String, Any>): Response {
        val settings = ArmadaManager.settings
        val request = buildRequest(url, null, params, null, settings?.getAuthToken())

        val httpClient = client
        if (httpClient != null) {
            val call = httpClient.newCall(request)
            return call.execute()
        }
        throw IllegalStateException("OkHttpClient build exception.")
    }

    /**
     * requestData is serialized by Gson as the UTF-8 JSON body. No query string is added.
     */
    @Throws(Exception::class)
    fun executePost(url: String, headers: Map<String, String>?, requestData: Any): Response {
        val settings = ArmadaManager.settings
        val authToken = settings?.getAuthToken()
        val gson = Gson()
        val bodyJson = gson.toJson(requestData)
        val mediaType = JSON_MEDIA_TYPE
        val body = RequestBody.create(mediaType, bodyJson)

        val request = buildRequest(url, headers, null, body, authToken)

        val httpClient = client
        if (httpClient != null) {
            val call = httpClient.newCall(request)
            return call.execute()
        }
        throw IllegalStateException("OkHttpClient build exception.")
    }

    /**
     * An empty map gives "". An "enc" entry is removed from the caller's map whatever its value,
     * and it chooses the encoded mode.
     */
    private fun buildQueryString(params: MutableMap<String, Any>): String {
        val builder = StringBuilder()
        val hasEncrypted = params.containsKey("enc")
        // If "enc" is present, its value must be a Boolean or the cast throws.
        val encrypted = hasEncrypted && params.remove("enc") as Boolean

        if (encrypted) {
            var jsonObject: JSONObject? = null

            for (param in params.entries) {
                val key = param.key
                val value = param.value

                try {
                    if (jsonObject == null) {
                        jsonObject = JSONObject()
                    }

                    if (value is List<*>) {
                        val jsonArray = JSONArray()
                        for (item in value) {
                            jsonArray.put(item)
                        }
                        jsonObject!!.put(key, jsonArray)
                    } else {
                        jsonObject!!.put(key, value)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // In encoded mode, every remaining entry goes into one JSON object, with lists as
            // arrays. That object passes through StringCipher.restore and is sent URI-encoded as
            // the single data parameter.
            if (jsonObject != null && jsonObject.length() > 0) {
                val jsonString = jsonObject.toString()
                val restoredString = StringCipher.restore(jsonString)
                val encodedString = Uri.encode(restoredString)
                builder.append("?data=")
                builder.append(encodedString)
            }
        } else {
            var paramCount = 0

            for (param in params.entries) {
                val key = param.key
                val value = param.value

                // Each list item becomes its own repeated key, for example b=[x, y] gives
                // "&b=x&b=y".
                if (value is List<*>) {
                    for (item in value) {
                        appendParam(builder, key, item)
                        paramCount++
                    }
                } else {
                    appendParam(builder, key, value)
                    paramCount++
                }
            }

            // The leading "&" becomes the start of the query string.
            if (paramCount > 0) {
                // For example, "&a=1&b=x&b=y" becomes "?a=1&b=x&b=y".
                builder.replace(0, 1, "?")
            }
        }

        return builder.toString()
    }

    /**
     * Keys and values are appended as their toString(), without URL encoding. Null values are left
     * out.
     */
    private fun appendParam(builder: StringBuilder, key: String, value: Any?) {
        if (value != null) {
            builder.append("&")
                    .append(key)
                    .append("=")
                    .append(value)
        }
    }
}
