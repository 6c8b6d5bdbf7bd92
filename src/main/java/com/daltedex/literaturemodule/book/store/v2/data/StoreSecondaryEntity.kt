/*
 * Describes one item in a secondary store section, with text fields, nested bars, ranking,
 * finished-book data, label ids, a book list and jump data, mapped from JSON by Gson names on
 * three fields. It also parcels itself by hand: each nullable part is guarded by an int flag,
 * lists add a count, and the creator must read values in exactly the order writeToParcel writes
 * them, or every later field shifts.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.daltedex.literaturemodule.book.store.rankv2.bean.JumpParameter
import com.daltedex.literaturemodule.data.BaseEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class StoreSecondaryEntity(
    var id: Int = 0,
    var ntu: String? = null,
    var style: String? = null,
    var subtitle: String? = null,
    var title: String? = null,
    var bars: List<Bar>?,
    var ranking:Ranking?,
    var book:FinishBookBean?,
    @SerializedName("label_id")
    var labelId: Int = 0,
    @SerializedName("label_type")
    var labelType: Int = 0,
    var books: List<Book>? = null,
    @SerializedName("jump_parameter")
    var jumpParameter: JumpParameter? = null
) : BaseEntity(), MultiItemEntity, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is id and four strings, then bars, ranking, book, the two label ints, books and
     * finally jumpParameter.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(ntu)
        dest.writeString(style)
        dest.writeString(subtitle)
        dest.writeString(title)
        // Null writes only 0; otherwise 1, the count and each bar, so two bars give 1, 2, bar,
        // bar.
        if(bars != null){
            dest.writeInt(1)
            dest.writeInt(bars!!.size)
            bars!!.forEach {
                it.writeToParcel(dest,0)
            }
        }else{
            dest.writeInt(0)
        }
        if(ranking != null){
            dest.writeInt(1)
            ranking!!.writeToParcel(dest,0)
        }else{
            dest.writeInt(0)
        }
        if(book != null ){
            dest.writeInt(1)
            book!!.writeToParcel(dest,0)
        }else{
            dest.writeInt(0)
        }

        // Written without a flag because both are non-null Ints defaulting to 0.
        dest.writeInt(labelId)
        dest.writeInt(labelType)
        if(books != null){
            dest.writeInt(1)
            dest.writeInt(books!!.size)
            books!!.forEach {
                // Books go through writeParcelable, which stores each book's class name with it,
                // unlike the other nested parts, which write themselves directly with flags 0.
                dest.writeParcelable(it,flags)
            }
        }else{
            dest.writeInt(0)
        }
        if(jumpParameter != null){
            dest.writeInt(1)
            jumpParameter!!.writeToParcel(dest,0)
        }else{
            dest.writeInt(0)
        }
    }

    class StoreSecondaryEntityCreator : Parcelable.Creator<StoreSecondaryEntity> {
        override fun newArray(size: Int): Array<StoreSecondaryEntity?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): StoreSecondaryEntity? {
            // Kotlin evaluates these arguments left to right, so the constructor's parameter order
            // doubles as the read order.
            return StoreSecondaryEntity(
                source.readInt(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                if(source.readInt() != 0){
                    val list = mutableListOf<Bar>()
                    val size = source.readInt()
                    // Loops size times, reading one Bar per pass in the order they were written.
                    for(i in size downTo 1){
                        list.add(Bar.CREATOR.createFromParcel(source))
                    }
                    list
                }else{
                    null
                },
                if (source.readInt() != 0) {
                    Ranking.CREATOR.createFromParcel(source)
                } else {
                    null
                },
                if (source.readInt() != 0){
                    FinishBookBean.CREATOR.createFromParcel(source)
                }else{
                    null
                },
                source.readInt(),
                source.readInt(),
                if (source.readInt() != 0) {
                    val list = mutableListOf<Book>()
                    val size = source.readInt()
                    for (i in size downTo 1) {
                        // readParcelable needs a class loader to find the stored Book class; this
                        // uses the loader of StoreSecondaryEntity.
                        list.add(source.readParcelable(StoreSecondaryEntity::class.java.classLoader))
                    }
                    list
                } else {
                    null
                },
                if (source.readInt() != 0) {
                    // A 0 flag leaves jumpParameter null, matching its default in the constructor.
                    JumpParameter.CREATOR.createFromParcel(source)
                } else {
                    null
                }

            )
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StoreSecondaryEntity> = StoreSecondaryEntityCreator()
    }
}
