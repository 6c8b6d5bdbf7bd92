/*
 * Gson model for tag data that reads the banner_tags and flow_tags keys into two nullable lists;
 * each list stays null when its key is absent.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.google.gson.annotations.SerializedName

data class LikeTagModule(

        @SerializedName("banner_tags")
        var bannerTags: ArrayList<TagInfo>? = null,

        @SerializedName("flow_tags")
        var flowTags: ArrayList<FlowTagItem>? = null

)
