/*
 * Carries a category group's title and label list through an Android Parcel; writeToParcel writes
 * the title and then the labels, and CREATOR rebuilds the group by reading them back in that same
 * order.
 */
package com.daltedex.literaturemodule.book.category

import android.os.Parcel
import android.os.Parcelable

data class CategoryGroup(var title:String, var labels:List<CategoryLabel>):Parcelable{
    /**
     * A null title or label list in the parcel throws here because of the !! checks.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createTypedArrayList(CategoryLabel.CREATOR)!!) 

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeTypedList(labels)
    }

    override fun describeContents(): Int {
        return 0
    }

    /** Restores CategoryGroup instances from a Parcel. */
    class CategoryGroupCreator : Parcelable.Creator<CategoryGroup> {
        override fun createFromParcel(parcel: Parcel): CategoryGroup {
            return CategoryGroup(parcel)
        }

        override fun newArray(size: Int): Array<CategoryGroup?> {
            return arrayOfNulls(size)
        }
    }
    companion object {
        @JvmField
        val CREATOR = CategoryGroupCreator()
    }
    
}
