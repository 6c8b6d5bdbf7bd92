/*
 * Holds retention-offer data that Gson maps from JSON, keyed by the serialized names, with
 * property defaults used when a key is absent. Parcelling carries no field values across.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.google.gson.annotations.SerializedName

class PurchaseActRetainInfo() : Parcelable {

    @SerializedName("day_times")
    var dayLimit: Int = 0

    @SerializedName("remain_times")
    var remainTime: Long = 0

    /**
     * Defaults to the text "0" rather than a number.
     */
    @SerializedName("exp")
    var exp: String = "0"

    /**
     * Stays null when the JSON has no "commodity" key, so callers must handle a missing SKU.
     */
    @SerializedName("commodity")
    var sku: JLPurchaseSkuBookCoins? = null

    @SerializedName("exp2_median_coin")
    var exp2MiddleCoin: Int = 0

    //折扣信息文案
    @SerializedName("exp2_median_discount_info")
    var exp2MiddleDiscount: String = ""

    override fun describeContents(): Int = 0

    // Only a presence marker is written; the fields are not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1);
    }

    companion object CREATOR : Parcelable.Creator<PurchaseActRetainInfo> {
        /**
         * Reads the marker written by writeToParcel. Nonzero gives a fresh instance with every
         * property at its default, and zero gives null.
         */
        override fun createFromParcel(parcel: Parcel): PurchaseActRetainInfo? =
            if (parcel.readInt() != 0) PurchaseActRetainInfo() else null

        override fun newArray(size: Int): Array<PurchaseActRetainInfo?> =
            arrayOfNulls(size)
    }

}
