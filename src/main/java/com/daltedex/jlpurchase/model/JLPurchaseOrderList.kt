/*
 * Wraps a possibly null list of orders taken from the JSON orders key. OrderListCreator reads back
 * the flag, count and items that writeToParcel produces, so a null list comes back as null and an
 * empty list as empty.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JLPurchaseOrderList(
    @SerializedName("orders")
    var mUnConsumedOrderList: ArrayList<JLPurchaseOrder>? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // 1 marks a present list followed by its size and items, 0 a null list
        mUnConsumedOrderList?.run {
            parcel.writeInt(1)
            parcel.writeInt(this.size)
            this.forEach {
                // Each order is written inline with no header of its own, so reading relies on
                // JLPurchaseOrder.CREATOR consuming exactly what this call wrote.
                it.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JLPurchaseOrderList> = OrderListCreator()
    }

    class OrderListCreator : Parcelable.Creator<JLPurchaseOrderList> {

        override fun createFromParcel(source: Parcel): JLPurchaseOrderList {
            val orders = if (source.readInt() != 0) {
                val length = source.readInt()
                ArrayList<JLPurchaseOrder>(length).apply {
                    // Runs exactly length times, for example with i at 3, 2 and 1 for three
                    // orders; a count of 0 adds nothing and leaves an empty list.
                    for (i in length downTo 1) {
                        add(JLPurchaseOrder.CREATOR.createFromParcel(source))
                    }
                }
            } else {
                null
            }
            return JLPurchaseOrderList(orders)
        }

        override fun newArray(size: Int): Array<out JLPurchaseOrderList?> = arrayOfNulls(size)
    }
}
