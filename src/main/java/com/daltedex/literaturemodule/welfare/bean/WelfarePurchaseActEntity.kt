/*
 * Carries a purchase activity's settings from JSON: display texts, switches for the welfare page,
 * splash screen, home popup and tab, a maximum percent, the coin SKUs on offer, v3 accumulation
 * info and a retention offer. Every field is a public var with a default, so a missing key leaves
 * an empty string, false, 0 or null.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.google.gson.annotations.SerializedName

class WelfarePurchaseActEntity : Parcelable {
    @SerializedName("title")
    var title: String =""
    @SerializedName("sub_title")
    var subTitle: String =""
    @SerializedName("week_day")
    var weekDay: String = ""
    @SerializedName("user_type")
    var userType: String = ""

    @SerializedName("enable_welfare")
    var enableWelfare: Boolean = false

    @SerializedName("enable_splash_screen")
    var enableSplashScreen: Boolean = false

    @SerializedName("enable_homepage_popup")
    var enableHomePop: Boolean = false

    @SerializedName("enable_tab")
    var enableTab: Boolean = false
    @SerializedName("max_percent")
    var maxPercent: Int = 0

    @SerializedName("commodities")
    var skuList: List<JLPurchaseSkuBookCoins>? = null

    @SerializedName("v3_accumulation_info")
    var v3AccumulationInfo: PurchaseActV3AccumulationInfo? = null

    var minPrice: String = ""

    /** The retention offer shown when the user leaves the activity without buying. */
    @SerializedName("retain_info")
    var retainInfo: PurchaseActRetainInfo? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    class PurchaseActEntityCreator : Parcelable.Creator<WelfarePurchaseActEntity> {
        override fun createFromParcel(`in`: Parcel): WelfarePurchaseActEntity? {
            return if (`in`.readInt() != 0) WelfarePurchaseActEntity() else null
        }

        override fun newArray(size: Int): Array<WelfarePurchaseActEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = PurchaseActEntityCreator()
    }
}
