/*
 * Extends Book with a source string and an online flag, and makes the result parcelable and
 * cloneable. Equality builds on Book's own equality. The nested creator rebuilds an instance from
 * the two values that writeToParcel writes, so the write order and the read order must stay
 * matched.
 */
package com.daltedex.literaturemodule.data.net.module.record

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book

class ReadRecordBean(var recordNtusrc: String = "", var isOnlineRecord: Boolean = false) : Book(), Cloneable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReadRecordBean> = ReadRecordBeanCreator()
    }

    class ReadRecordBeanCreator : Parcelable.Creator<ReadRecordBean> {
        override fun newArray(size: Int): Array<ReadRecordBean?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): ReadRecordBean {
            // Reads the string and then the int, in the order writeToParcel wrote them; any
            // nonzero int becomes true.
            return ReadRecordBean(source.readString()!!, source.readInt() != 0)
        }
    }

    /**
     * Object.clone gives a shallow field copy; if cloning is refused, this same instance comes
     * back instead.
     */
    public override fun clone(): Any{
        try {
            return super.clone()
        }catch (e: CloneNotSupportedException){
            e.printStackTrace()
        }
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReadRecordBean) return false
        // isOnlineRecord is not compared, so two records that differ only in that flag count as
        // equal.
        if (!super.equals(other)) return false
        if (mLastReadTime != other.mLastReadTime) return false
        if (recordNtusrc != other.recordNtusrc) return false
        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, so equal records always get equal hashes.
        var result = super.hashCode()
        result = 31 * result + (mLastReadTime?.hashCode() ?: 0)
        result = 31 * result + recordNtusrc.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(recordNtusrc)
        parcel.writeInt(if (isOnlineRecord) 1 else 0)
    }
}
