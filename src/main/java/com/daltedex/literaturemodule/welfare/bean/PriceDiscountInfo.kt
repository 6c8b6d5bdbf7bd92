/*
 * Holds integer flags that Gson reads from JSON and turns them into discount state through three
 * predicates. A flag counts as set only when it equals 1.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PriceDiscountInfo() : Parcelable {

    @SerializedName("today_has_sign")
    var todayHasSign: Int = 0

    @SerializedName("today_has_reactive")
    var todayHasReactive: Int = 0

    @SerializedName("is_series")
    var isSeries: Int = 0

    @SerializedName("discount")
    var discount: Int = 0

    @SerializedName("block_coin_num")
    var reactivateCoins: Int = 0

    /**
     * Today's sign flag must be 1, plus either the series flag or the reactivation flag. For
     * example, isSeries=1 and todayHasSign=1 gives true, but todayHasSign=0 gives false whatever
     * the others hold.
     */
    fun isDiscountValid(): Boolean = (isSeries == 1 || todayHasReactive == 1) && todayHasSign == 1

    fun needCheckIn(): Boolean = isSeries == 1 && todayHasSign == 0

    /**
     * True only when both flags are exactly 0; any other value, such as 2, makes it false.
     */
    fun needReActivate(): Boolean = isSeries == 0 && todayHasReactive == 0

    override fun describeContents(): Int {
        return 0
    }

    // Only a presence marker is written; the fields are not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1);
    }

    companion object CREATOR : Parcelable.Creator<PriceDiscountInfo> {
        /**
         * A nonzero marker yields a new instance with all flags at 0, and a 0 marker yields null.
         */
        override fun createFromParcel(parcel: Parcel): PriceDiscountInfo? =
            if (parcel.readInt() != 0) PriceDiscountInfo() else null

        override fun newArray(size: Int): Array<PriceDiscountInfo?> =
            arrayOfNulls(size)
    }
}
