/*
 * Holds purchase activity data that Gson fills from JSON: coupons, a no-ad product, and the
 * lowest-priced product's id and price. The parcel carries only a marker int, so a parcelled copy
 * comes back with default field values instead of the parsed data.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.google.gson.annotations.SerializedName

class PurchaseActV3AccumulationInfo : Parcelable{
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PurchaseActV3AccumulationInfo> {
            override fun createFromParcel(parcel: Parcel): PurchaseActV3AccumulationInfo? {
                // A 0 marker yields null; writeToParcel always writes 1, so this path only builds
                // a fresh empty instance.
                return if(parcel.readInt() == 0) null else PurchaseActV3AccumulationInfo()
            }

            override fun newArray(size: Int): Array<PurchaseActV3AccumulationInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    @SerializedName("coupons")
    var coupons: List<PurchaseActCoupon>? = null

    @SerializedName("no_ad_product")
    var noAdProduct: JLPurchaseSkuBookCoins? = null


    @SerializedName("min_price_product_id")
    var minPriceProductId: String = ""

    @SerializedName("min_price")
    var minPrice: String = ""
}
