package com.daltedex.literaturemodule.book.category

import com.google.gson.annotations.SerializedName

/** A tag a category result can be narrowed by. */
data class Tag(
        @SerializedName(value = "tag_id", alternate = ["id"])
        var tag_id: Int = 0,
        @SerializedName(value = "tag_name", alternate = ["name"])
        var tag_name: String? = null,
        var is_select: Boolean = false
)
