/*
 * Stores an x/y float pair that can be sent through a Parcel. The floats are written x then y and
 * must be read back in that same order.
 */
package com.dalmeria.readerlib.model

import android.os.Parcel
import android.os.Parcelable

class DataPosition(var x: Float, var y: Float) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeFloat(x)
        writeFloat(y)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataPosition> = object : Parcelable.Creator<DataPosition> {
            override fun createFromParcel(source: Parcel) = DataPosition(source)
            override fun newArray(size: Int) = arrayOfNulls<DataPosition>(size)
        }
    }

    /**
     * Kotlin evaluates arguments left to right, so the first float read becomes x, which matches
     * writeToParcel.
     */
    constructor(source: Parcel) : this(source.readFloat(), source.readFloat())
}
