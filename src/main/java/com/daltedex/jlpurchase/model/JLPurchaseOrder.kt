/*
 * Describes one order as a product id, an order id, a token and a consume status, deserialized by
 * Gson and parcelled field by field. JLPurchaseOrderList writes and reads each element through
 * writeToParcel and CREATOR directly, so both parcels depend on this layout.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JLPurchaseOrder(

    @SerializedName("product_id")
    var mSkuId: String? = null,

    @SerializedName("order_id")
    var mOrderId: String? = null,

    @SerializedName("order_token")
    var mOrderToken: String? = null,

    @SerializedName("consume_status")
    var mConsumeStatus: Int = 0
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null, so any of the three strings may be absent, and readString in
        // OrderCreator returns that null.
        parcel.writeString(mSkuId)
        parcel.writeString(mOrderId)
        parcel.writeString(mOrderToken)
        parcel.writeInt(mConsumeStatus)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JLPurchaseOrder> = OrderCreator()
    }

    class OrderCreator : Parcelable.Creator<JLPurchaseOrder> {
        override fun createFromParcel(source: Parcel): JLPurchaseOrder = JLPurchaseOrder(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readInt()
        )

        override fun newArray(size: Int): Array<out JLPurchaseOrder?> = arrayOfNulls(size)
    }
}
