/*
 * Carries a chapter-unlock challenge's state as parsed by Gson: progress against a target, reward
 * amounts, an optional product and a remaining duration. isWaitClaim combines the server status,
 * the progress and the local isClaimed flag, which has no serialized name.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareUnlockChallengeEntity : Parcelable {
    @SerializedName("status")
    var status: Int = 0
        private set
    @SerializedName("chapter_num_limit")
    var unlockedTarget: Int = 0
    @SerializedName("been_unlocked_chapter_num")
    var unlockedCount = 0
    @SerializedName("base_reward_num")
    var baseReward = 0
    @SerializedName("product")
    var product: JLPurchaseSkuBookCoins? = null
    @SerializedName("product_reward_num")
    var purchasedReward = 0
    @SerializedName("is_purchase_product")
    var isPurchased: Int = 0
    @SerializedName("remain_dur")
    var duration: Long = 0L
    var isClaimed: Boolean = false

    /**
     * True only when status is 200, progress has reached the target and the reward has not been
     * marked claimed locally; for example, 5 of 5 unlocked with status 200 qualifies.
     */
    val isWaitClaim: Boolean
        get() = status == 200 && unlockedCount >= unlockedTarget && !isClaimed

    override fun describeContents(): Int {
        return 0
    }

    // Only a presence marker is parcelled; the properties are not written.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareUnlockChallengeEntity> =
            object : Parcelable.Creator<WelfareUnlockChallengeEntity> {
                override fun createFromParcel(parcel: Parcel): WelfareUnlockChallengeEntity? {
                    // A zero marker yields null; any other value yields a fresh instance with
                    // default property values, since nothing else is read.
                    return if (parcel.readInt() != 0) {
                        WelfareUnlockChallengeEntity()
                    } else {
                        null
                    }
                }

                override fun newArray(size: Int): Array<WelfareUnlockChallengeEntity?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
