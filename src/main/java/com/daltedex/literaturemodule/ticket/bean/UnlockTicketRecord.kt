/*
 * Holds a Gson-mapped list of book ids under the key "a". Parceling carries only a presence
 * marker, so a record rebuilt from a parcel starts with an empty books list.
 */
package com.daltedex.literaturemodule.ticket.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * 解锁券记录
 */
class UnlockTicketRecord : Parcelable {
    /**
     * Starts empty and is filled only by Gson or by callers.
     */
    @SerializedName("a")
    var books: MutableList<Long> = mutableListOf()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The books list is not written here; only the value 1 is written, which createFromParcel
        // checks.
        dest.writeInt(1)
    }

    class UnlockTicketRecordCreator : Parcelable.Creator<UnlockTicketRecord> {
        override fun createFromParcel(source: Parcel): UnlockTicketRecord? {
            return if (source.readInt() != 0) {
                UnlockTicketRecord()
            } else {
                null
            }
        }

        override fun newArray(size: Int): Array<UnlockTicketRecord?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR = UnlockTicketRecordCreator()
    }
}
