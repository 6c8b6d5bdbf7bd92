/*
 * Parcelable reminder config holding two titles and start and end times in milliseconds, with
 * derived minute and day counts.
 */
package com.daltedex.library.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

class CalendarReminderCfg(
        var main_title: String,
        var sub_title: String,
        var date_start: Long,
        var date_end: Long
) : Parcelable {

    companion object {
        var debug = false

        @SuppressLint("ParcelCreator")
        @JvmField
        val CREATOR: Parcelable.Creator<CalendarReminderCfg> = object : Parcelable.Creator<CalendarReminderCfg> {
            // Reads in write order; a null title becomes an empty string.
            override fun createFromParcel(source: Parcel) = CalendarReminderCfg(
                    source.readString() ?: "", source.readString() ?: "", source.readLong(), source.readLong())

            override fun newArray(size: Int): Array<CalendarReminderCfg?> = arrayOfNulls(size)
        }

        fun mock(): CalendarReminderCfg {
            return CalendarReminderCfg("主标题",
                    "副标题",
                    1624417256000L,
                    1624937456000L)
        }
    }

    val continous: Int
        get() {
            // Minutes left past whole days in the span: mock() spans 520200000 ms, which is 6 days
            // plus 1800000 ms, so 30; a result of zero or less gives 1.
            val temp = (date_end - date_start) % (24 * 3600 * 1000L) / (60 * 1000)
            return if (temp <= 0) 1 else temp.toInt()
        }


    val remainDay: Int
        get() {
            // Whole days plus one, so mock() gives 7; zero or less becomes 0.
            val temp = (date_end - date_start) / (24 * 3600 * 1000L) + 1
            return if (temp > 0) temp.toInt() else 0
        }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(main_title)
        writeString(sub_title)
        writeLong(date_start)
        writeLong(date_end)
    }
}
