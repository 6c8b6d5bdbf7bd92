/*
 * Carries a store page result (an id, a list of sections and a last-page flag) and lets it pass
 * through an Android Parcel, where only the object's presence survives and the rebuilt copy has
 * default field values.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable

class StoreResult : Parcelable {
    var nid: String? = null
    var sections: List<BookCityEntity>? = null
    var lastPage: Boolean = false
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only a presence marker is written; the fields are not parcelled
        dest.writeInt(1)
    }

    class StoreResultCreator : Parcelable.Creator<StoreResult> {
        override fun newArray(size: Int): Array<StoreResult?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): StoreResult? {
           // Zero yields null; the 1 written above yields an instance whose fields keep their
           // defaults.
           return if(source.readInt()==0){
               null
            }else{
               StoreResult()
            }
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StoreResult> = StoreResultCreator()
    }
}
