/*
 * Recommendation response holding books, optional MaybeLikeCard cards and two strings, made
 * Parcelable by hand. writeToParcel and createFromParcel must keep one field order: book count and
 * books, card marker and cards, then nid and ntu. Changing one side alone misreads every field
 * after the change.
 */
package com.daltedex.literaturemodule.data.net.module.book

import android.os.Parcel
import android.os.Parcelable

import com.daltedex.literaturemodule.book.store.v2.data.MaybeLikeCard
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

class RecommendBooksResult(
    @SerializedName("books")
    var books: List<Book> = ArrayList(),
    @SerializedName("cards")
    var cards: List<MaybeLikeCard>?=null,
    var nid: String = "",
    var ntu:String?= ""

): Parcelable {

    /**
     * For two books and null cards the parcel holds 2, book, book, 0, nid, ntu in that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count goes first so the reader knows how many nested books follow.
        parcel.writeInt(books.size)
        for(book in books){
            parcel.writeParcelable(book,flags)
        }

        // a leading 1 marks a present card list, 0 marks null
        cards?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for(card in it){
                // Cards are written inline with flags 0 and read back through
                // MaybeLikeCard.CREATOR, with no per-card null marker.
                card.writeToParcel(parcel,0)
            }
        }?:let {
            parcel.writeInt(0)
        }
        parcel.writeString(nid)
        // ntu may be null; writeString stores that and the reader restores it as null.
        parcel.writeString(ntu)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = RecommendBooksResultCreator()
    }
    class RecommendBooksResultCreator : Parcelable.Creator<RecommendBooksResult> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): RecommendBooksResult {
            val bookCount = parcel.readInt()
            val books = ArrayList<Book?>(bookCount).apply {
                for(i in 0 until bookCount){
                    // Each slot is read with this class's loader, matching the per-book
                    // writeParcelable.
                    add(parcel.readParcelable<Book>(RecommendBooksResult::class.java.classLoader))
                }
            }
            val cards = if(parcel.readInt()!= 0){
                val size = parcel.readInt()
                ArrayList<MaybeLikeCard>(size).apply {
                    for(i in 0 until size){
                        add(MaybeLikeCard.CREATOR.createFromParcel(parcel) as MaybeLikeCard)
                    }
                }
            } else null
            // The strings are read in written order, nid before ntu.
            return RecommendBooksResult(
                books as List<Book>,
                cards,
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<RecommendBooksResult?> {
            return arrayOfNulls(size)
        }
    }
}
