/*
 * Holds the user profile as the server sends it, with Gson field names taken from the
 * SerializedName annotations, and makes it Parcelable so it can travel through Android parcels.
 * writeToParcel and CREATOR must handle the fields in the same order and with the same types, or
 * reading back shifts every later value. syncUserInfo merges a fresh server result into an
 * existing instance.
 */
package com.daltedex.dialer.base.account.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserInfoResult(
        @SerializedName("u_id")
        var uId: Long = 0,
        @SerializedName("user_id")
        var userId: String? = "",
        @SerializedName("trd_user_id")
        var trdUserId: String? = "",
        @SerializedName("user_days")
        var userDays: Int = 0,
        var isOldUser: Boolean = false,
        @SerializedName("user_name")
        var userNickName: String? = null,
        @SerializedName("user_avator")
        var userHeadImg: String? = null,
        @SerializedName("user_birthday")
        var userBirthday: Long = 0,
        @SerializedName("user_gender")
        var userGender: Int = -1,
        @SerializedName("user_email")
        var userEmail: String? = null,
        @SerializedName("email_state")
        var emailStatus: Int = 0
) : Parcelable {
        /**
         * Returns 0 because no field is a file descriptor.
         */
        override fun describeContents(): Int {
                return 0
        }

        companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<UserInfoResult> = object : Parcelable.Creator<UserInfoResult> {
                        override fun createFromParcel(parcel: Parcel): UserInfoResult {
                                // Reads in exactly the order writeToParcel writes; the Boolean
                                // comes back true for any nonzero int, matching the 1 or 0
                                // written.
                                return UserInfoResult(
                                        parcel.readLong(),
                                        parcel.readString(),
                                        parcel.readString(),
                                        parcel.readInt(),
                                        parcel.readInt() != 0,
                                        parcel.readString(),
                                        parcel.readString(),
                                        parcel.readLong(),
                                        parcel.readInt(),
                                        parcel.readString(),
                                        parcel.readInt())
                        }

                        override fun newArray(size: Int): Array<UserInfoResult?> {
                                return arrayOfNulls(size)
                        }
                }
        }

        /**
         * True only when both nickname and avatar are non-null and non-blank, e.g. a name with an
         * empty avatar gives false.
         */
        fun isOldUserOfQuery(): Boolean {
                return userNickName.isNullOrBlank().not() && userHeadImg.isNullOrBlank().not()
        }

        /**
         * userId and trdUserId are never copied, so the local ids survive a merge.
         */
        fun syncUserInfo(info: UserInfoResult) {
                uId = info.uId
                userDays = info.userDays
                isOldUser = info.isOldUser
                // Nickname, avatar and email are taken only when non-blank, so a blank server
                // value never wipes a local one; the other fields are overwritten as given,
                // including a gender of -1.
                if (info.userNickName.isNullOrBlank().not()) {
                        userNickName = info.userNickName
                }
                if (info.userHeadImg.isNullOrBlank().not()) {
                        userHeadImg = info.userHeadImg
                }
                userBirthday = info.userBirthday
                userGender = info.userGender
                if (info.userEmail.isNullOrBlank().not()) {
                        userEmail = info.userEmail
                }
                emailStatus = info.emailStatus
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeLong(uId)
                parcel.writeString(userId)
                parcel.writeString(trdUserId)
                parcel.writeInt(userDays)
                parcel.writeInt(if (isOldUser) 1 else 0)
                parcel.writeString(userNickName)
                parcel.writeString(userHeadImg)
                parcel.writeLong(userBirthday)
                parcel.writeInt(userGender)
                parcel.writeString(userEmail)
                parcel.writeInt(emailStatus)
        }
}
