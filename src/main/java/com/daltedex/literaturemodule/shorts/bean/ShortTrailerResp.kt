/*
 * Gson-mapped response holding a list of Shorts, which stays null when "shorts" is absent.
 */
package com.daltedex.literaturemodule.shorts.bean

import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.google.gson.annotations.SerializedName

data class ShortTrailerResp(
    @SerializedName("shorts")
    val shorts: List<Shorts>? = null
)
