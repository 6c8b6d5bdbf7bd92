/*
 * Turns a Book into a multi-type list item whose view type comes from the inherited type field,
 * and gives it a Parcelable form that carries only a presence marker.
 */
package com.daltedex.literaturemodule.book.category

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.daltedex.literaturemodule.data.db.entity.Book

class CategoryBook : Book(), MultiItemEntity {

    var sortTitle: Int = 0


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CategoryBook> = CategoryCreator()
    }

    class CategoryCreator : Parcelable.Creator<CategoryBook> {
        override fun createFromParcel(parcel: Parcel): CategoryBook? {
            // A marker of 0 gives null, and any other value gives a new CategoryBook with default
            // fields, so sortTitle and all book data are lost in transit.
            return if (parcel.readInt() == 0) {
                null
            } else {
                CategoryBook()
            }
        }

        override fun newArray(size: Int) = arrayOfNulls<CategoryBook>(size)

    }

    override fun getItemType(): Int {
        return type
    }

    // Only a presence marker is written; the book fields are not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)

    }

}
