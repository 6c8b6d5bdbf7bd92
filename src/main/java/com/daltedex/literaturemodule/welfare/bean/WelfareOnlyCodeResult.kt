package com.daltedex.literaturemodule.welfare.bean

import com.google.gson.annotations.SerializedName

/** A welfare response that carries nothing but its code. */
class WelfareOnlyCodeResult(
    @SerializedName("code")
    val code: Int = 0
)
