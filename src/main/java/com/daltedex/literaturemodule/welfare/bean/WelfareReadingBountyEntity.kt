/*
 * Holds reading-bounty state that Gson fills from the JSON keys in each SerializedName annotation:
 * a list of bounty modes plus a selected mode id, which getCurrentMode joins. Durations, counters
 * and the reward are plain numbers taken straight from the response. A no-argument constructor
 * exists, so any key missing from the JSON leaves its field at the initializer value. The
 * Parcelable creator reads one int and returns null when it is 0, and a new default instance
 * otherwise.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.library.bean.WelfareReadingBountyMode
import com.google.gson.annotations.SerializedName

class WelfareReadingBountyEntity() : Parcelable {
    @SerializedName("select_id")
    var modeId = 0

    @SerializedName("bounty_list")
    var modeList: List<WelfareReadingBountyMode>? = null
        private set

    @SerializedName("bounty_item")
    var modeItem: WelfareReadingBountyMode? = null
        private set

    @SerializedName("is_new")
    var isUpgrade = false

    @SerializedName("status")
    var status = 0

    @SerializedName("act_remain_dur")
    var ongoingDuration: Long = 0

    @SerializedName("select_wait_dur")
    var prepareDuration: Long = 0
        private set

    @SerializedName("term_index")
    val actIndex = 1

    @SerializedName("having_unlocked_num")
    var unlockedCount = 0

    @SerializedName("current_reward")
    var modeReward = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Scans modeList for the first entry whose mode equals modeId. With modes 1, 2 and 3 and a
     * modeId of 2, it returns the second entry. A null list, or a list with no matching mode,
     * gives null.
     */
    fun getCurrentMode(): WelfareReadingBountyMode? {
        return modeList?.firstOrNull {
            it.mode == modeId
        }
    }

    companion object {
        @JvmField
        val CREATOR = WelfareReadingBountyEntityCreator()
    }

    class WelfareReadingBountyEntityCreator : Parcelable.Creator<WelfareReadingBountyEntity?> {
        override fun createFromParcel(source: Parcel): WelfareReadingBountyEntity? {
            val isRead = source.readInt()
            return if (isRead == 0) null else WelfareReadingBountyEntity()
        }

        override fun newArray(size: Int): Array<WelfareReadingBountyEntity?> {
            return arrayOfNulls(size)
        }
    }

}
