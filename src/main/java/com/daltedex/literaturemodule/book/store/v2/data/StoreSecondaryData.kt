/*
 * Wraps a nullable list of secondary store entities with an id and moves both through a Parcel:
 * writeToParcel emits a presence flag, a count and each entity, then the id, and the creator reads
 * them back in that same order.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable

data class StoreSecondaryData(
    var sections: List<StoreSecondaryEntity>?,
    var nid: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Flag 1 plus a count lets the reader tell a null list from an empty one.
        if (sections != null) {
            dest.writeInt(1)
            dest.writeInt(sections!!.size)
            sections!!.forEach {
                it.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeString(nid)
    }

    class StoreSecondaryDataCreator : Parcelable.Creator<StoreSecondaryData> {
        override fun newArray(size: Int): Array<StoreSecondaryData?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): StoreSecondaryData {
            var list: MutableList<StoreSecondaryEntity>? = null
            if (source.readInt() != 0) {
                list = mutableListOf<StoreSecondaryEntity>()
                val size = source.readInt()
                // Runs size times, so a count of 0 gives an empty list rather than null.
                for (i in size downTo 1) {
                    list.add(StoreSecondaryEntity.CREATOR.createFromParcel(source))
                }
            }
            return StoreSecondaryData(
                list,
                source.readString()
            )
        }

    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StoreSecondaryData> = StoreSecondaryDataCreator()
    }
}
