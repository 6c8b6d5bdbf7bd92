/*
 * Holds the lucky-day reward response that Gson fills from JSON: a reward count and the nested
 * recharge activity. It can also be passed through an Android Parcel. writeToParcel writes one
 * int, and CREATOR reads that int back to decide whether to return an instance.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareLuckyDayResult() : Parcelable {
    // 惊喜红包
    @SerializedName("reward_num")
    var rewardNum: Int = 0

    /**
     * The private setter means code outside the class can only read this field. Gson assigns it by
     * reflection. It stays null when the purchase_act_an key is absent, so callers must null-check
     * it.
     */
    @SerializedName("purchase_act_an")
    var purchaseActEntity: WelfarePurchaseActAnEntity? = null
        private set

    // the creator only checks this marker before building a new instance
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareLuckyDayResult> = LuckyDayResultCreator()
    }

    class LuckyDayResultCreator : Parcelable.Creator<WelfareLuckyDayResult> {
        override fun createFromParcel(parcel: Parcel): WelfareLuckyDayResult? {
            // A leading 0 yields null. Any other value, such as the 1 written above, yields a new
            // instance built by the no-arg constructor.
            return if (parcel.readInt() != 0) WelfareLuckyDayResult() else null
        }

        override fun newArray(size: Int): Array<WelfareLuckyDayResult?> {
            return arrayOfNulls(size)
        }
    }
}
