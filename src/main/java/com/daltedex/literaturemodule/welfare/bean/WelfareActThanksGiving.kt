/*
 * Holds a festival activity's state from JSON: its day range, the user's step and counts, products
 * with a count list, the draw table and rewards. isValid checks whether today falls inside the
 * range. The parcel carries only a marker int, so lists and counts are not carried across
 * parcelling.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.google.gson.annotations.SerializedName

class WelfareActThanksGiving : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WelfareActThanksGiving> {
            override fun createFromParcel(parcel: Parcel): WelfareActThanksGiving? {
                return if (parcel.readInt() == 0) null else WelfareActThanksGiving()
            }

            override fun newArray(size: Int): Array<WelfareActThanksGiving?> {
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

    /**
     * Compares numeric forms of today, startDate and endDate, inclusive at both ends: with start
     * 5, end 9 and today 9 it returns true, with today 10 false. Any parse failure, such as the
     * default empty strings, returns false instead of throwing.
     */
    fun isValid(): Boolean {
        return try {
            val todayCompact = DateTimeUtils.getTodayCompact().toLong()
            val startDay = startDate.toLong()
            val endDay = endDate.toLong()
            startDay <= todayCompact && endDay >= todayCompact
        } catch (e: Exception) {
            false
        }
    }

    @SerializedName("start_day")
    var startDate: String = ""

    @SerializedName("end_day")
    var endDate: String = ""

    @SerializedName("step")
    var userStep: Int = 0

    @SerializedName("max_percent")
    var maxPercent: Int = 0

    @SerializedName("turkey_num")
    var turkeyNum: Int = 0

    @SerializedName("total_turkey_num")
    var totalTurkeyNum: Int = 0

    @SerializedName("products")
    var skuList: ArrayList<JLPurchaseSkuBookCoins>? = null

    @SerializedName("product_turkey_num_list")
    var skuTurkeyNumList: ArrayList<Int>? = null

    @SerializedName("draw_table")
    var drawTable: ArrayList<WelfareActFestivalDrawItem>? = null

    @SerializedName("reward_list")
    var rewardList: ArrayList<WelfareActFestivalRewardItem>? = null
}
