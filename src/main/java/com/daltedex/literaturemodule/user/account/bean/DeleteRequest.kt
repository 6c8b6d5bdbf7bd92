/*
 * Request body that carries a user id, serialized by Gson under the key user_id.
 */
package com.daltedex.literaturemodule.user.account.bean

import com.google.gson.annotations.SerializedName

data class DeleteRequest(
    @SerializedName("user_id")
    var userId: String = ""
)
