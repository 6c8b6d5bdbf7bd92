/*
 * Gson model of a tag group, with classification, is_hot and tags mapped to nullable fields. Its
 * toString prints classification under the label flowTitle.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.google.gson.annotations.SerializedName

data class FlowTagItem(
        @SerializedName("classification")
        var classification: String? = null,
        @SerializedName("is_hot")
        var isHot: Boolean? = null,
        @SerializedName("tags")
        var tags: ArrayList<TagInfo>? = null) {
    override fun toString(): String {
        return "FlowTagItem(flowTitle=$classification, isHot=$isHot, tags=$tags)"
    }
}
