/*
 * Holds the tracking fields for a book item and lets it pass between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, because a Parcel is read back by position. Adding a field means changing both. Booleans
 * travel as ints, and tracing is the only string that can stay null after a round trip.
 */
package com.cloud.noveltracer

import android.os.Parcel
import android.os.Parcelable

class NtuModel(
    var ntu: String = "",
    var nid: String = "",
    var sid: String = "",
    var isCrs: Int = 0,
    var sType: String = "",
    var mType: String = "",
    var src: String = "",
    var isUploading: Boolean = false,
    var route: String = "",
    var cpkg: String = "",
    var addToShelfType: Int = 0,
    var isBookFirstRead: Int = 0,
    var tracing: String? = null
) : Parcelable {

    /** The same flag as isCrs, under the name the book-list code sets it by. */
    // isCrs already owns the JVM setter setCrs(int), so this setter goes by another JVM name.
    var crs: Int
        get() = isCrs
        @JvmName("assignCrs") set(value) { isCrs = value }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.ntu)
        dest.writeString(this.nid)
        dest.writeString(this.sid)
        dest.writeInt(this.isCrs)
        dest.writeString(this.sType)
        dest.writeString(this.mType)
        dest.writeString(this.src)
        // Written as 1 or 0, and on reading only 1 counts as true.
        dest.writeInt(if (this.isUploading) 1 else 0)
        dest.writeString(this.route)
        dest.writeString(this.cpkg)
        dest.writeInt(this.addToShelfType)
        dest.writeInt(this.isBookFirstRead)
        dest.writeString(this.tracing)
    }

    /**
     * Reads the fields in exactly the order they were written. A null read for any string field
     * except tracing becomes an empty string.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readInt(),
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        1 == source.readInt(),
        source.readString() ?: "",
        source.readString() ?: "",
        source.readInt(),
        source.readInt(),
        source.readString()
    )

    companion object {
        // @JvmField exposes CREATOR as a static field, which is where Android's Parcelable
        // machinery looks for it.
        @JvmField
        val CREATOR: Parcelable.Creator<NtuModel> = object : Parcelable.Creator<NtuModel> {
            override fun createFromParcel(source: Parcel): NtuModel {
                return NtuModel(source)
            }

            // Every slot starts as null for the caller to fill.
            override fun newArray(size: Int): Array<NtuModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
