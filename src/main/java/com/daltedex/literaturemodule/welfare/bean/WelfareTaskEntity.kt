/*
 * Describes the welfare task payload that Gson fills from JSON, with one nullable field per
 * activity or list, each keyed by its SerializedName. Parcelling writes only a marker int of 1.
 * The nested creator reads that marker back and returns a fresh instance with every field at its
 * default, or null when the marker is 0.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.WelfareUnlockChallengeEntity
import com.google.gson.annotations.SerializedName

class WelfareTaskEntity : Parcelable {

    @SerializedName("rebuy_coupon")
    var reBuyCoupon: WelfareCouponEntity? = null

    @SerializedName("tasks")
    var tasks: List<WelfareDetailEntity>? = null

    @SerializedName("finished_book_ids")
    var finishedBooks: List<WelfareBookEntity>? = null

    @SerializedName("activity_info")
    var readingAct: WelfareReadingActEntity? = null

    @SerializedName("purchase_act")
    var purchaseAct: WelfarePurchaseActEntity? = null

    @SerializedName("reading_challenge_act")
    var readingChallenge: WelfareReadingChallengeEntity? = null

    @SerializedName("reading_bounty_act")
    var readingBounty: WelfareReadingBountyEntity? = null

    @SerializedName("thanks_giving_act")
    var actThanksGiving: WelfareActThanksGiving? = (null)

    @SerializedName("series_book_act")
    var seriesBookAct: WelfareSeriesBookAct? = null


    /**
     * Outside this class the value can only be read, but Gson still fills it because it writes the
     * backing field by reflection.
     */
    @SerializedName("task_type")
    var taskType: String? = null
        private set

    @SerializedName("unlock_challenge_act")
    var unlockChallenge: WelfareUnlockChallengeEntity? = null

    @SerializedName("unlock_coupon_an_act")
    var unlockTicketAct: WelfareUnlockTicketEntity? = null


    @SerializedName("games")
    var heyBeautyGame: List<WelfareHeyBeautyEntity>? = null

    @SerializedName("game_play_act")
    var readAppTask: WelfareReadAppTask? = null

    @SerializedName("games_list")
    var gameVideos: List<WelfareGameEntity>? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt((1))
    }

    override fun describeContents() = 0


    /**
     * Paired with writeToParcel: a nonzero int yields a new default instance, so no field values
     * come across.
     */
    class TaskEntityCreator : Parcelable.Creator<WelfareTaskEntity?> {

        override fun createFromParcel(source: Parcel): WelfareTaskEntity? {
            return if (source.readInt() != 0) {
                WelfareTaskEntity()
            } else null
        }

        /**
         * Array slots start as null for the framework to fill.
         */
        override fun newArray(size: Int): Array<WelfareTaskEntity?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR = TaskEntityCreator()
    }
}
