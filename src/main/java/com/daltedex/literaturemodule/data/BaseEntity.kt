/*
 * Serves as a list item whose row type is the mutable type field, and implements Parcelable so
 * that only a presence marker crosses a parcel, not the field values.
 */
package com.daltedex.literaturemodule.data

import android.os.Parcel
import android.os.Parcelable

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.daltedex.literaturemodule.global.NtuModelBean

open class BaseEntity : NtuModelBean(), MultiItemEntity, Parcelable {

    var type: Int = 0

    override fun getItemType(): Int = type

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only a presence marker is written; CREATOR rebuilds an empty entity from it
        parcel.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BaseEntity?> = object : Parcelable.Creator<BaseEntity?> {

            override fun createFromParcel(parcel: Parcel): BaseEntity? {
                val marker: Int = parcel.readInt()
                // A zero marker yields null, and any other value gives a fresh entity, so type
                // comes back as 0.
                return if (marker == 0) null else BaseEntity()
            }

            override fun newArray(size: Int): Array<BaseEntity?> = arrayOfNulls(size)
        }
    }
}
