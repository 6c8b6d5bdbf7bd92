/*
 * Gson model for the store flow reply: a nullable list of FlowModule sections, the you-may-like
 * tag module, and experiment group names from exp_groups.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.google.gson.annotations.SerializedName

data class StoreFlowResponse(

        @SerializedName("flows")
        var flows: ArrayList<FlowModule>? = null,

        @SerializedName("you_may_like_tags")
        var likeTags: LikeTagModule? = null,

        @SerializedName("exp_groups")
        var expGroups: List<String>? = null
)
