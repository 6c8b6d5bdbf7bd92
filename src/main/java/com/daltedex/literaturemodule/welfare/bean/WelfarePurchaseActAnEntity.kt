/*
 * Describes the recharge activity nested inside the lucky-day result. Gson maps its reward, end
 * time, term recharge, status, price version and step tiers from the serialized names. It uses the
 * same one-int Parcel marker and nested creator as the other beans.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfarePurchaseActAnEntity() : Parcelable {

    // 当前可领取奖励
    @SerializedName("current_can_recv")
    var curRewardAmount: Int = 0

    // 充值活动结束时间
    @SerializedName("end_at")
    var endCountdown: Long = 0

    // 当前业务周期充值
    @SerializedName("term_recharge_amount")
    var rechargeAmount: Float = 0f

    // 状态
    @SerializedName("status")
    var status: Int = 0

    /**
     * This list is null rather than empty when the steps key is missing, so check for null before
     * iterating. The private setter leaves assignment to Gson's reflection.
     */
    @SerializedName("steps")
    var steps: List<WelfarePurchaseStepEntity>? = null
        private set

    /**
     * Gson builds the object through the no-arg constructor, so the empty-string initializer
     * remains when the price_version key is missing.
     */
    @SerializedName("price_version")
    var priceVersion: String = ""

    // the creator only checks this marker before building a new instance
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Android resolves this static field by name when recreating the object from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<WelfarePurchaseActAnEntity> = PurchaseActAnEntityCreator()
    }

    class PurchaseActAnEntityCreator : Parcelable.Creator<WelfarePurchaseActAnEntity> {
        override fun createFromParcel(parcel: Parcel): WelfarePurchaseActAnEntity? {
            // A 0 read from the parcel gives null. Any nonzero value gives a freshly constructed
            // entity.
            return if (parcel.readInt() != 0) WelfarePurchaseActAnEntity() else null
        }

        override fun newArray(size: Int): Array<WelfarePurchaseActAnEntity?> {
            return arrayOfNulls(size)
        }
    }
}
