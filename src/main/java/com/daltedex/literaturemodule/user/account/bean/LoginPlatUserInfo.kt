/*
 * Holds a user's identity from a third-party sign-in platform and passes it between Android
 * components as a Parcelable. A secondary constructor fills it from a Google sign-in account.
 */
package com.daltedex.literaturemodule.user.account.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

data class LoginPlatUserInfo(
    var platform: String?,
    var userId: String?,
    var trdToken: String?,
    var userNickName: String? = null,
    var userHeadImg: String? = null,
    var userEmail: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginPlatUserInfo> = PlatUserInfoCreator()
    }

    /**
     * The token is set to null and no email is copied, so isValid returns false for this instance
     * until trdToken is assigned.
     */
    constructor(account: GoogleSignInAccount) : this(
        platform = LoginPlatform.GOOGLE.platformName,
        userId = account.id,
        trdToken = null,
        userNickName = account.displayName,
        userHeadImg = account.photoUrl?.toString()
    )

    /**
     * Needs both a non-blank user id and a non-blank token; the platform and profile fields are
     * not checked.
     */
    fun isValid(): Boolean {
        return !userId.isNullOrBlank() && !trdToken.isNullOrBlank()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes all six fields in declaration order, and createFromParcel reads them back by position
     * in that same order, so the two must change together or values land in the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(platform)
        parcel.writeString(userId)
        parcel.writeString(trdToken)
        parcel.writeString(userNickName)
        parcel.writeString(userHeadImg)
        parcel.writeString(userEmail)
    }

    class PlatUserInfoCreator : Parcelable.Creator<LoginPlatUserInfo> {
        override fun createFromParcel(parcel: Parcel): LoginPlatUserInfo {
            return LoginPlatUserInfo(
                platform = parcel.readString(),
                userId = parcel.readString(),
                trdToken = parcel.readString(),
                userNickName = parcel.readString(),
                userHeadImg = parcel.readString(),
                userEmail = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<LoginPlatUserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
