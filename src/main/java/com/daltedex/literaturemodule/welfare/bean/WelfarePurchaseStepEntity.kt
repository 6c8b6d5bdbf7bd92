/*
 * Represents one tier of the recharge activity: a recharge threshold, its reward and a status,
 * each mapped by Gson. Lists of these come from the steps array of WelfarePurchaseActAnEntity.
 * Parcelling follows the shared one-int marker scheme.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfarePurchaseStepEntity() : Parcelable {
    /**
     * This is a Float, so a JSON value such as 9.9 keeps its fraction.
     */
    @SerializedName("limit_recharge_num")
    var rechargeNum: Float = 0f

    /**
     * This is read-only outside the class. It keeps 0 unless Gson assigns it by reflection from
     * reward_num.
     */
    @SerializedName("reward_num")
    var rewardNum: Int = 0
        private set

    @SerializedName("status")
    var status: Int = 0

    // the creator only checks this marker before building a new instance
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfarePurchaseStepEntity> = PurchaseStepEntityCreator()
    }

    class PurchaseStepEntityCreator : Parcelable.Creator<WelfarePurchaseStepEntity> {
        override fun createFromParcel(parcel: Parcel): WelfarePurchaseStepEntity? {
            // Returns null when the marker read is 0, and a new default instance otherwise.
            return if (parcel.readInt() != 0) WelfarePurchaseStepEntity() else null
        }

        override fun newArray(size: Int): Array<WelfarePurchaseStepEntity?> {
            // Returns an array of the requested size with every slot null.
            return arrayOfNulls(size)
        }
    }
}
