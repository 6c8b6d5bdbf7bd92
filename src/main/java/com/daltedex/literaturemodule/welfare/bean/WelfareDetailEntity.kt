/*
 * Task details parsed from JSON, plus helpers that turn a remaining interval into display text
 * through ResUtils.formatString and string resources. isAcquired compares the finished and limit
 * counts. getLeftUnlock and getLeftTime both subtract a caller-supplied progress value from
 * extraBookInterval and clamp the result at zero. Parcelling writes only a marker int, and the
 * creator returns null or a default instance.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.google.gson.annotations.SerializedName

class WelfareDetailEntity() : Parcelable {

    @SerializedName("reward_num")
    var rewardNum: Int = 0
        private set

    @SerializedName("reward_type")
    var rewardType: String ?= null
        private set

    @SerializedName("limit_num")
    var limitNum: Int = 0

    @SerializedName("finished_num")
    var finishedNum: Int = 0


    @SerializedName("start_time")
    var startTimestamp: Long = 0
        private set
    @SerializedName("end_time")
    var endTimestamp: Long = 0
        private set
    @SerializedName("task_id")
    var taskId: String ?= null
        private set
    @SerializedName("title")
    var taskTitle: String ?= null
        private set
    @SerializedName("sub_title")
    var taskSubTitle: String ?= null
        private set
    @SerializedName("extra_book_limit")
    var extraBookLimit: Int = 0
        private set

    @SerializedName("extra_interval")
    var extraBookInterval: Int = 0

    @SerializedName("last_finished_at")
    var lastFinishedTime: Int = 0

    @SerializedName("extra_notification_when_purchase")
    var extraNotiBonus: Int ?= 0

    /**
     * True once finishedNum reaches limitNum, so it is already true when both hold their default
     * 0; with a limit of 3, finished 2 gives false and finished 3 gives true.
     */
    val isAcquired: Boolean
        get() {
            return finishedNum >= limitNum
        }

    /**
     * The remainder is extraBookInterval minus readedCount, never below 0: an interval of 10 with
     * 4 read gives 6, and 12 read gives 0.
     */
    fun getLeftUnlock(readedCount : Int): String {
        var minuteInt = (extraBookInterval - readedCount).coerceAtLeast(0)
        return ResUtils.formatString(R.string.joy_welfare_079, minuteInt)
    }

    /**
     * A remainder of 30 or more is divided by 60 and rounded half up for joy_welfare_017; a
     * smaller remainder is passed unchanged to joy_welfare_018.
     */
    fun getLeftTime(alreadyPlayTime: Long): String {
        var aliveTime = (extraBookInterval - alreadyPlayTime).coerceAtLeast(0)
        return if (aliveTime >= 30) {
            // Adding 0.5 before truncating rounds to the nearest whole number: 90 gives
            // 1.5+0.5=2.0, so 2; 30 gives 1.0, so 1; 89 gives about 1.98, so 1.
            var min = ((aliveTime) / 60.0f + 0.5f).toInt()
            ResUtils.formatString(R.string.joy_welfare_017, min)
        } else {
            // A remainder of 0 becomes 1, so this branch never formats 0; 29 stays 29.
            aliveTime = aliveTime.coerceAtLeast(1)
            ResUtils.formatString(R.string.joy_welfare_018, aliveTime)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the marker is written, and the creator rebuilds a default instance from it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareDetailEntity?> = WelfareDetailEntityCreator()
    }

    class WelfareDetailEntityCreator : Parcelable.Creator<WelfareDetailEntity?> {
        override fun createFromParcel(`in`: Parcel): WelfareDetailEntity? {
            return if (`in`.readInt() == 0) null else
                WelfareDetailEntity()
        }

        override fun newArray(size: Int): Array<WelfareDetailEntity?> = arrayOfNulls(size)
    }
}
