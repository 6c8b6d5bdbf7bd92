/*
 * Gson model of the standard response envelope; JLHttpTransformer checks error_code, data carries
 * the typed payload, resp_ms the response time.
 */
package com.daltedex.jlpurchase.http

import com.google.gson.annotations.SerializedName

data class JLHttpBaseResBean<T>(
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("error_code")
    val errorCode: Int = 0,
    @SerializedName("data")
    val data: T? = null,
    private val encrypt: Boolean = false,
    @SerializedName("resp_ms")
    val respTime: Long = 0,
    @SerializedName("request_interval")
    private val requestInterval: Long = 0
)
