/*
 * Wraps an optional list of coupon records and makes it parcelable. The list is written as a
 * presence flag and a count, followed by each record written inline with its own writeToParcel.
 * createFromParcel rebuilds the list by calling CouponRecord.CREATOR once per record.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CouponQueryResult(
        @SerializedName("coupons") val recordList: List<CouponRecord>? = null
) : Parcelable {

    /**
     * A null list writes only 0. An empty list writes 1 and then 0, and it reads back as an empty
     * list, not null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        recordList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            // Records are written without a class name, so the reader must call
            // CouponRecord.CREATOR directly and not a generic Parcelable read.
            it.forEach { record -> record.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CouponQueryResult> {
        override fun createFromParcel(parcel: Parcel): CouponQueryResult {
            // a presence flag, then the count, then each record
            val list: ArrayList<CouponRecord>?
            if (parcel.readInt() != 0) {
                var count = parcel.readInt()
                list = ArrayList(count)
                // A count of 3 gives three createFromParcel calls, each consuming one record's
                // fields in turn.
                while (count != 0) {
                    list.add(CouponRecord.CREATOR.createFromParcel(parcel) as CouponRecord)
                    count--
                }
            } else {
                list = null
            }
            return CouponQueryResult(list)
        }

        override fun newArray(size: Int): Array<CouponQueryResult?> {
            return arrayOfNulls(size)
        }
    }
}
