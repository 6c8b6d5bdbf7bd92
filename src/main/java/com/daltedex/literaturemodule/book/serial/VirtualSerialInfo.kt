/*
 * Holds the lock state of one book chapter: how long it stays locked, when the lock page was
 * shown, speed-up progress and release flags. Gson reads and writes it under one-letter keys, and
 * Android passes it between components as a Parcel. Computed getters derive the seconds left and
 * build the key/value maps sent to event reporting. The parcel holds values only, with no names,
 * so writeToParcel and createFromParcel must keep the same field order and types.
 */
package com.daltedex.literaturemodule.book.serial

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class VirtualSerialInfo(
    @SerializedName("a") var todayDate: String = "",  //日期
    @SerializedName("b") var bookId: Long = 0,        //章节对应的书籍ID
    @SerializedName("c") var chapterId: Int = 0,      //章节ID
    @SerializedName("d") var lockTime: Int = 0,       //锁定时长(秒)
    @SerializedName("e") var speedTime: Int = 0,      //加速时间
    @SerializedName("f") var isSerialShow: Boolean = false, //是否在虚拟界面
    @SerializedName("g") var serialShowTs: Long = 0,
    @SerializedName("h") var isSpeedUp: Boolean = false,
    @SerializedName("i") var speedDuration: Int = 0,
    @SerializedName("j") var isReleased: Boolean = false,   //是否已经解锁
    @SerializedName("k") var isSpeedReleased: Boolean = false,
    @SerializedName("l") var isContinueRead: Boolean = false,
    @SerializedName("m") var isRemindShow: Boolean = false,
    @SerializedName("n") var releasedType: Int = 0
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VirtualSerialInfo> = object : Parcelable.Creator<VirtualSerialInfo> {
            // Reads fields in exactly the order writeToParcel writes them, and turns each int flag
            // back into a boolean where any non-zero value is true. The !! holds because
            // writeToParcel always writes the non-null todayDate.
            override fun createFromParcel(parcel: Parcel): VirtualSerialInfo {
                return VirtualSerialInfo(
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readLong(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<VirtualSerialInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A record is a serial chapter only when both ids are positive, so a default record with both
     * ids 0 is not one.
     */
    val isSerial: Boolean
        get() = bookId > 0 && chapterId > 0

    /**
     * True for a default record or a released one, so callers can treat both the same way.
     */
    val isInvalid: Boolean
        get() = !isSerial || isReleased

    val remainTime: Int
        get() {
            // Whole seconds since serialShowTs, floored at zero so a timestamp in the future does
            // not lengthen the lock. Example: lockTime 300 shown 125.9 s ago gives elapsed 125 and
            // a result of 175. With serialShowTs left at 0 the elapsed time is huge, so the result
            // is 0.
            val elapsed = (System.currentTimeMillis() - serialShowTs).coerceAtLeast(0) / 1000
            return (lockTime - elapsed.toInt()).coerceAtLeast(0)
        }

    val speedRemainTime: Int
        get() {
            // Once the speed-up is released nothing remains, whatever speedDuration says.
            if (isSpeedReleased) return 0
            // speedTime 600 with speedDuration 450 gives 150, and overrun gives 0, never a
            // negative value.
            return (speedTime - speedDuration).coerceAtLeast(0)
        }

    /**
     * Each read builds a new map from the current values, so it is a snapshot. Status is 2 while
     * speeding up and 1 otherwise.
     */
    val pageUsageMap: MutableMap<String, Any>
        get() = mutableMapOf<String, Any>().also {
            it["bookid"] = bookId
            it["chapterid"] = chapterId
            it["status"] = if (isSpeedUp) 2 else 1
            it["time1"] = remainTime
            it["time2"] = speedRemainTime
        }

    val floatUsageMap: MutableMap<String, Any>
        get() = mutableMapOf<String, Any>().also {
            it["bookid"] = bookId
            it["chapterid"] = chapterId
            // Here status follows isSpeedReleased, not isSpeedUp as in pageUsageMap.
            it["status"] = if (isSpeedReleased) 2 else 1
            it["type"] = releasedType
            it["time2"] = speedRemainTime
        }

    val dialogUsageMap: MutableMap<String, Any>
        get() = mutableMapOf<String, Any>().also {
            it["bookid"] = bookId
            it["chapterid"] = chapterId
            it["type"] = releasedType
            it["time2"] = speedRemainTime
        }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keep this order in step with createFromParcel. Booleans are written as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(todayDate)
        parcel.writeLong(bookId)
        parcel.writeInt(chapterId)
        parcel.writeInt(lockTime)
        parcel.writeInt(speedTime)
        parcel.writeInt(if (isSerialShow) 1 else 0)
        parcel.writeLong(serialShowTs)
        parcel.writeInt(if (isSpeedUp) 1 else 0)
        parcel.writeInt(speedDuration)
        parcel.writeInt(if (isReleased) 1 else 0)
        parcel.writeInt(if (isSpeedReleased) 1 else 0)
        parcel.writeInt(if (isContinueRead) 1 else 0)
        parcel.writeInt(if (isRemindShow) 1 else 0)
        parcel.writeInt(releasedType)
    }
}
