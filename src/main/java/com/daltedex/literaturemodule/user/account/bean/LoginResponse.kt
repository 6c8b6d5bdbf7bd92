/*
 * Server reply deserialized by Gson from snake_case keys. Every field has a default, so a key
 * missing from the JSON leaves its field at zero or null.
 */
package com.daltedex.literaturemodule.user.account.bean

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("err_msg")
    var msg: String? = null,

    @SerializedName("error_code")
    var errorCode: Int = 0,

    @SerializedName("user_id")
    var userId: String? = null,

    @SerializedName("auth_token")
    var authToken: String? = null,

    @SerializedName("login_type")
    var loginType: Int = 0,

    @SerializedName("register_time")
    var registerLoginTime: Long = 0
)
