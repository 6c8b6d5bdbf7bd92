/*
 * Gson model for one plan entry: day and title strings, an integer status that defaults to 0, and
 * the JSON key next_timestamp mapped to timestamp.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.google.gson.annotations.SerializedName

data class OngoingPlan(
        @SerializedName("day")
        var day: String? = null,
        @SerializedName("title")
        var title: String? = null,
        @SerializedName("status")
        var status: Int = 0,
        @SerializedName("next_timestamp")
        val timestamp: Long = 0L

)
