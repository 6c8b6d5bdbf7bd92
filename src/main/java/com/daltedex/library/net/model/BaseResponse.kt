package com.daltedex.library.net.model

import com.google.gson.annotations.SerializedName

/** A server answer: the result code (0 = success), its message and the payload. */
open class BaseResponse<T> {
    @SerializedName("code")
    var code: Int = 0

    @SerializedName("msg")
    var msg: String? = null

    @SerializedName("result")
    var result: T? = null

    fun isSuccess(): Boolean = code == 0
}
