/*
 * A selectable key/value row with an optional description, a checked flag and a request code, sent
 * through a Parcel field by field in a fixed order.
 */
package com.daltedex.literaturemodule.book.read.readerpage.bean

import android.os.Parcel
import android.os.Parcelable

class KeyValue() : Parcelable {
    var key: String? = null
    var value: String? = null
    var desc: String? = null
    var checked: Boolean = false
    var requestCode = "";

    constructor(parcel: Parcel) : this() {
        key = parcel.readString()
        value = parcel.readString()
        desc = parcel.readString()
        // checked is stored as one byte, 1 for true and 0 for false, so any non-zero byte reads
        // back as true.
        checked = parcel.readByte() != 0.toByte()
        // The non-null assertion holds for parcels written by writeToParcel, since requestCode is
        // never null and is written as the last field.
        requestCode = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
        parcel.writeString(desc)
        parcel.writeByte(if (checked) 1 else 0)
        parcel.writeString(requestCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<KeyValue> {
        override fun createFromParcel(parcel: Parcel): KeyValue {
            return KeyValue(parcel)
        }

        override fun newArray(size: Int): Array<KeyValue?> {
            return arrayOfNulls(size)
        }
    }
}
