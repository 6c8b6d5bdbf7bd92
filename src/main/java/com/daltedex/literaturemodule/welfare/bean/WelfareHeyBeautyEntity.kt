/*
 * Holds one game's reward-task state as Gson parses it from JSON: an install task, a multi-day
 * play task and an optional daily task. todayCanGotCoins and todayTaskDone make the same checks in
 * the same order. An installStatus other than 300 settles the result by itself. Otherwise the play
 * task counts only when playStatus is not 300 and playTodayPass is 0, and the daily task counts
 * only while it can still pay today.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareHeyBeautyEntity : Parcelable {
    @SerializedName("game_name")
    val gameName: String = ""

    @SerializedName("install_status")
    val installStatus: Int = 100
    @SerializedName("install_reward_num")
    var installCoins: Int = 0
        private set

    @SerializedName("play_reward_status")
    val playStatus: Int = 100

    /**
     * Reward for each play day, read at index playRewardDays: with [10, 20, 30] and playRewardDays
     * 1 the play reward is 20, and a null list or an index past the end gives 0.
     */
    @SerializedName("days_reward")
    var playRewardList: List<Int>? = null
        private set
    @SerializedName("days_reward_tips")
    var playRewardTipList: List<Int>? = null
        private set
    @SerializedName("play_has_reward_days")
    var playRewardDays: Int = 0
        private set
    @SerializedName("play_3day1_no_ad_dur")
    var playRewardCard: Long = 0
        private set

    @SerializedName("play_has_pass_days")
    var playPassDays: Int = 0
        private set
    @SerializedName("today_has_pass")
    var playTodayPass: Int = 0
        private set

    @SerializedName("task4")
    var dailyTask: WelfareHeyBeautyDailyEntity? = null
        private set

    @SerializedName("total_reward_num")
    var totalCoins: Int = 0
        private set
    @SerializedName("un_recv_reward")
    var unReceivedReward: Int = 0
        private set

    /**
     * Returns null when dailyTask is null or todayCanReward is false. Once today's reward is taken
     * it steps back from the highlighted item: a highlight at 2 yields item 1, and a highlight at
     * 0 or none yields the last item. Before that it returns the highlighted item, or null when
     * none is highlighted.
     */
    fun getTodayDailyEntity(): WelfareHeyBeautyDailyBean? {
        return dailyTask?.let {
            if (!it.todayCanReward) {
                null
            }
            else {
                val index: Int = it.dailyBean?.indexOfFirst {
                    it.isHighlight
                } ?: -1
                if (it.todayHasReward) {
                    if (index > 0) {
                        it.dailyBean?.getOrNull(index - 1)
                    }
                    else {
                        it.dailyBean?.lastOrNull()
                    }
                }
                else {
                    it.dailyBean?.getOrNull(index)
                }
            }
        }
    }

    fun hasDailyTask(): Boolean {
        return dailyTask != null && !dailyTask!!.dailyBean.isNullOrEmpty()
    }

    /**
     * The Boolean says whether the coins come from the install task. Otherwise the play reward and
     * the highlighted daily item's coins are added together, so 20 plus 5 gives (false, 25).
     */
    fun todayCanGotCoins(): Pair<Boolean, Int> {
        //true:安装任务
        if (installStatus != 300){
            return Pair(true, installCoins)
        }
        //false:试玩、每日任务
        var coins: Int = 0
        
        if (playStatus != 300 && playTodayPass == 0){
            coins += playRewardList?.getOrNull(playRewardDays) ?: 0
        }

        dailyTask?.run {
            if (todayCanReward && !todayHasReward){
                coins += dailyBean?.find {
                    it.isHighlight
                }?.coins ?: 0
            }
        }
        return Pair(false, coins)
    }

    /**
     * 试玩、安装今日是否完成
     */
    fun todayTaskDone(): Boolean{
        if (installStatus != 300){
            return false
        }

        if (playStatus != 300 && playTodayPass == 0){
            return false
        }

        // The return inside run leaves the whole function, so the final true is reached only when
        // dailyTask is null.
        dailyTask?.run {
            return !(todayCanReward && !todayHasReward)
        }
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    class HeyBeautyEntityCreator : Parcelable.Creator<WelfareHeyBeautyEntity> {
        override fun createFromParcel(`in`: Parcel): WelfareHeyBeautyEntity? {
            return if (`in`.readInt() != 0) WelfareHeyBeautyEntity() else null
        }

        override fun newArray(size: Int): Array<WelfareHeyBeautyEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = HeyBeautyEntityCreator()
    }
}
