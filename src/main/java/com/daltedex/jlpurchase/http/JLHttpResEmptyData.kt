/*
 * Gson model of a response envelope without a data field, checked by JLHttpEmptyTransformer.
 */
package com.daltedex.jlpurchase.http

import com.google.gson.annotations.SerializedName

data class JLHttpResEmptyData(
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("error_code")
    val errorCode: Int = 0,
    @SerializedName("resp_ms")
    val respTime: Long = 0
)
