/*
 * Parcels four optional filter lists. Each list is written as a presence flag, then a count, then
 * each element through writeParcelable. createFromParcel starts from an all-null filter and reads
 * the four blocks in the same order writeToParcel writes them: bookWordsNum, bookFinished,
 * classifications, sortTitle. It fills only the lists whose flag is non-zero. Changing the order
 * on one side alone would make every later block read the wrong bytes.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.book.category.BookFinished
import com.daltedex.literaturemodule.book.category.BookWordsNum
import com.daltedex.literaturemodule.book.category.Category
import com.daltedex.literaturemodule.book.category.SortTitle
import java.util.ArrayList

data class StoreCategoryFilter(
        var bookWordsNum: List<BookWordsNum>?,
        var bookFinished: List<BookFinished>?,
        var classifications: List<Category>?,
        var sortTitle: List<SortTitle>?): Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // For example, a two-item list writes 1, 2, item, item. An empty list writes 1, 0, and a
        // null list writes only 0, so empty and null stay distinct after a round trip.
        if (bookWordsNum != null) {
            dest.writeInt(1)
            dest.writeInt(bookWordsNum?.size!!)
            bookWordsNum?.forEach {
                // writeParcelable records each element's class name, so readParcelable on the
                // other side can rebuild the right type.
                dest.writeParcelable(it, flags)
            }
        } else {
            dest.writeInt(0)
        }
        if (bookFinished != null) {
            dest.writeInt(1)
            dest.writeInt(bookFinished?.size!!)
            bookFinished?.forEach {
                dest.writeParcelable(it, flags)
            }
        } else {
            dest.writeInt(0)
        }
        if (classifications != null) {
            dest.writeInt(1)
            dest.writeInt(classifications?.size!!)
            classifications?.forEach {
                dest.writeParcelable(it, flags)
            }
        } else {
            dest.writeInt(0)
        }
        if (sortTitle != null) {
            dest.writeInt(1)
            dest.writeInt(sortTitle?.size!!)
            sortTitle?.forEach {
                dest.writeParcelable(it, flags)
            }
        } else {
            dest.writeInt(0)
        }
    }

    companion object {

        @JvmField
        val CREATOR = StoreCategoryFilterCreator()

    }

    class StoreCategoryFilterCreator : Parcelable.Creator<StoreCategoryFilter> {

        override fun newArray(size: Int) = arrayOfNulls<StoreCategoryFilter?>(size)

        override fun createFromParcel(source: Parcel): StoreCategoryFilter {
            // Each field stays null unless its block's flag is set, so a filter written with all
            // four lists null reads back the same way.
            var categoryFilter: StoreCategoryFilter = StoreCategoryFilter(null, null, null, null)
            if (source.readInt() != 0) {
                var bookWordsNum: ArrayList<BookWordsNum>? = null
                // The count read here both sizes the ArrayList and drives the countdown loop
                // below. A count of 0 gives an empty list, which is different from the null case.
                var length = source.readInt()
                bookWordsNum = ArrayList(length)
                // Counts down to zero with one readParcelable per element, using this class's
                // class loader to resolve the element classes.
                while (length != 0) {
                    bookWordsNum.add(source.readParcelable<BookWordsNum>(StoreCategoryFilter::class.java.classLoader))
                    length --
                }
                categoryFilter.bookWordsNum = bookWordsNum
            }
            // Each following block reads its own flag and count straight after the previous
            // block's last element, so the reads depend on the write order.
            if (source.readInt() != 0) {
                var bookFinished: ArrayList<BookFinished>? = null
                var length = source.readInt()
                bookFinished = ArrayList(length)
                while (length != 0) {
                    bookFinished.add(source.readParcelable<BookFinished>(StoreCategoryFilter::class.java.classLoader))
                    length --
                }
                categoryFilter.bookFinished = bookFinished
            }
            if (source.readInt() != 0) {
                var classifications: ArrayList<Category>? = null
                var length = source.readInt()
                classifications = ArrayList(length)
                while (length != 0) {
                    classifications.add(source.readParcelable<Category>(StoreCategoryFilter::class.java.classLoader))
                    length --
                }
                categoryFilter.classifications = classifications
            }
            if (source.readInt() != 0) {
                var sortTitle: ArrayList<SortTitle>? = null
                var length = source.readInt()
                sortTitle = ArrayList(length)
                while (length != 0) {
                    sortTitle.add(source.readParcelable<SortTitle>(StoreCategoryFilter::class.java.classLoader))
                    length --
                }
                categoryFilter.sortTitle = sortTitle
            }
            return categoryFilter
        }
    }
}
