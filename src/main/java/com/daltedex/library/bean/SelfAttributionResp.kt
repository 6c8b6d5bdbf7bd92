/*
 * Gson model for an attribution response; @SerializedName maps each property to its JSON key, such
 * as adgroup to adGroup and idf to identifier, and keys missing from the JSON keep the defaults
 * here.
 */
package com.daltedex.library.bean

import com.google.gson.annotations.SerializedName

data class SelfAttributionResp(
    @SerializedName("err_no")
    var errNo: Int = 0,
    @SerializedName("err_msg")
    var errMsg: String = "",
    @SerializedName("media_source")
    var mediaSource: String = "",
    @SerializedName("campaign")
    var campaign: String = "",
    @SerializedName("adgroup")
    var adGroup: String = "",
    @SerializedName("creative")
    var creative: String = "",
    @SerializedName("book_id")
    var bookId: String = "",
    @SerializedName("advertise_book_id")
    var adBookId: String = "",
    @SerializedName("idf")
    var identifier: String = ""
)
