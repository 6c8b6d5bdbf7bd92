/*
 * Request body that sends a list of purchase records under iap_records to restore coins.
 */
package com.daltedex.jlpurchase.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class JLRestoreCoinsRequest(
        @SerializedName("iap_records")
        var orders: ArrayList<JLOrderBean>? = null
)
