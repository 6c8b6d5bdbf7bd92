/*
 * Mutable Parcelable pair whose no-arg constructor leaves page 0 and positionId -1; parceling
 * writes both ints, and the Parcel constructor reads them back.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable

class MainTabBean() : Parcelable {
    var page: Int = 0
    var positionId: Int = -1

    override fun toString(): String {
        return "MainTabBean(page=$page, positionId=$positionId)"
    }

    /**
     * Must read page before positionId to match writeToParcel; reading them in another order would
     * swap the two values.
     */
    constructor(parcel: Parcel) : this() {
        page = parcel.readInt()
        positionId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(page)
        parcel.writeInt(positionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MainTabBean> {
        override fun createFromParcel(parcel: Parcel): MainTabBean {
            return MainTabBean(parcel)
        }

        override fun newArray(size: Int): Array<MainTabBean?> {
            return arrayOfNulls(size)
        }
    }
}
