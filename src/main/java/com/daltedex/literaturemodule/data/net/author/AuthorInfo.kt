/*
 * Author profile read from JSON through Gson: icon URL, name, share URL and about text, each
 * defaulting to an empty string.
 */
package com.daltedex.literaturemodule.data.net.author

import com.google.gson.annotations.SerializedName

data class AuthorInfo(
    @SerializedName("icon_url")
    var avator:String = "",
    @SerializedName("author_name")
    var authorName:String = "",
    @SerializedName("share_url")
    var shareUrl:String="",
    @SerializedName("about")
    var about:String = ""
)
