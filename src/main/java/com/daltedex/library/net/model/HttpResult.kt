package com.daltedex.library.net.model

import com.google.gson.annotations.SerializedName

/** The app server's answer: result_code 2000 is success, result the payload, err_msg the reason otherwise. */
open class HttpResult<T> {
    @SerializedName("result_code")
    var resultCode: Int = 0

    @SerializedName("code")
    var code: Int = 0

    @SerializedName(value = "err_msg", alternate = ["msg", "message"])
    var message: String? = null

    @SerializedName(value = "result", alternate = ["data"])
    var result: T? = null

    val data: T?
        get() = result

    fun isSuccess(): Boolean = resultCode == SUCCESS

    companion object {
        const val SUCCESS = 2000
    }
}
