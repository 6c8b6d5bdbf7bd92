/*
 * Carries the result of a sign-in as Gson maps it: the day string and the reward granted. Both are
 * read-only to outside code, since day is a val and rewardNum has a private setter. The Parcelable
 * creator returns null when the leading int is 0, and a default instance otherwise.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareSignInResult() : Parcelable {
    @SerializedName("day")
    val day = ""

    @SerializedName("reward_num")
    var rewardNum = 0
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = WelfareSignInResultCreator()
    }

    class WelfareSignInResultCreator : Parcelable.Creator<WelfareSignInResult?> {
        override fun createFromParcel(source: Parcel): WelfareSignInResult? {
            val isRead = source.readInt()
            return if (isRead == 0) null else {
                WelfareSignInResult()
            }
        }

        override fun newArray(size: Int): Array<WelfareSignInResult?> {
            return arrayOfNulls(size)
        }
    }

}
