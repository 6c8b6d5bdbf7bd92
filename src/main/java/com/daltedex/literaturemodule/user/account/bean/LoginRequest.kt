/*
 * Login request body that pairs an account type with its token, serialized by Gson under
 * snake_case keys.
 */
package com.daltedex.literaturemodule.user.account.bean

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("account_type")
    val accountType: String,

    @SerializedName("account_token")
    val accountToken: String
)
