/*
 * Describes an order record, mapped from JSON by Gson and moved through Parcels: product id, order
 * id, purchase token and two nullable counts. Strings go through writeString, which accepts null.
 * Each Int? is written as a presence flag, followed by its value only when it is present. The
 * creator rebuilds the object by reading in that same order. As a plain class rather than a data
 * class, it gets no generated equals or copy.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class JLOrderBean(
    @SerializedName("product_id") var mSkuId: String? = null,
    @SerializedName("order_id") var mOrderId: String? = null,
    @SerializedName("purchase_token") var mOrderToken: String? = null,
    @SerializedName("add_count") var count: Int? = 0,
    @SerializedName("add_star") var starCount: Int? = 0
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mSkuId)
        parcel.writeString(mOrderId)
        parcel.writeString(mOrderToken)
        // For example, count = 5 writes 1 then 5, while count = null writes only 0, so the reader
        // must not consume a value after a 0 flag.
        if (count != null) {
            parcel.writeInt(1)
            parcel.writeInt(count!!)
        } else {
            parcel.writeInt(0)
        }
        if (starCount != null) {
            parcel.writeInt(1)
            parcel.writeInt(starCount!!)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<JLOrderBean> = OrderBeanCreator()
    }

    class OrderBeanCreator : Parcelable.Creator<JLOrderBean> {
        override fun createFromParcel(source: Parcel): JLOrderBean {
            // Each flag is read first, and the value read runs only when the flag is non-zero;
            // this keeps starCount's flag aligned whether or not count was present.
            return JLOrderBean(
                source.readString(),
                source.readString(),
                source.readString(),
                if (source.readInt() != 0) source.readInt() else null,
                if (source.readInt() != 0) source.readInt() else null)
        }

        override fun newArray(size: Int): Array<JLOrderBean?> {
            return arrayOfNulls(size)
        }
    }
}
