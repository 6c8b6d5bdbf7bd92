/*
 * Gson model holding an integer mod, which defaults to 0, and a nullable list of OngoingPlan
 * entries read from plans.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.google.gson.annotations.SerializedName

data class OngoingNotifyInfo(
        @SerializedName("mod")
        var mod: Int? = 0,

        @SerializedName("plans")
        var plans: ArrayList<OngoingPlan>? = null
)
