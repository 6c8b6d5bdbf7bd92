/*
 * Holds a level and an optional tag that can be duplicated with cloneInfo or passed through a
 * Parcel between Android components.
 */
package com.gardavio.android.armada.sdk

import android.os.Parcel
import android.os.Parcelable

class ArmadaInfo : Parcelable {

    var level: Int = 0
        private set
    var tag: String? = null
        private set

    constructor()

    /**
     * Returns a separate instance with the same level and tag, so setters on the copy leave this
     * one unchanged.
     */
    fun cloneInfo(): ArmadaInfo {
        val info = ArmadaInfo()
        info.level = level
        info.tag = tag
        return info
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written as level, then tag, and the Parcel constructor must read them in the same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(level)
        dest.writeString(tag)
    }

    protected constructor(parcel: Parcel) {
        this.level = parcel.readInt()
        this.tag = parcel.readString()
    }

    fun setLevel(level: Int) {
        this.level = level
    }

    fun setTag(tag: String?) {
        this.tag = tag
    }

    companion object CREATOR : Parcelable.Creator<ArmadaInfo> {
        override fun createFromParcel(parcel: Parcel): ArmadaInfo {
            return ArmadaInfo(parcel)
        }

        override fun newArray(size: Int): Array<ArmadaInfo?> {
            return arrayOfNulls(size)
        }
    }
}
