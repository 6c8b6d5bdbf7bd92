/*
 * Request body that names an author by both name and id for an author page.
 */
package com.daltedex.literaturemodule.data.net.author

import com.google.gson.annotations.SerializedName

data class AuthorPageRequest(
    @SerializedName("author_name")
    var authorName: String = "",
    @SerializedName("author_id")
    var authorId:String=""
)
