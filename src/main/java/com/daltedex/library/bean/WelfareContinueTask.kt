/*
 * Keeps two separate sets of task state: one used when LanguageManager reports English or Spanish,
 * and one used otherwise. Every accessor asks the language again on each call. Parcelling keeps
 * none of this state.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.library.utils.LanguageManager

class WelfareContinueTask() : Parcelable {
    var reading: MutableMap<Long, Long> = mutableMapOf()
    private val books: MutableList<Long> = mutableListOf()
    private var isWelding = false
    private val enBooks: MutableList<Long> = mutableListOf()
    private var isEnWelding = false

    /**
     * Sets the flag only for the current language group, so getWelding under the other group still
     * returns false.
     */
    fun setWelding() {
        if (LanguageManager.instance.isEnglishOrSpanish()) {
            isEnWelding = true
        } else {
            isWelding = true
        }
    }

    fun getWelding(): Boolean {
        return if (LanguageManager.instance.isEnglishOrSpanish()) {
            isEnWelding
        } else {
            isWelding
        }
    }

    /**
     * Returns the backing list for the current language group directly rather than a copy.
     */
    fun getBooks(): List<Long> {
        return if (LanguageManager.instance.isEnglishOrSpanish()) {
            enBooks
        } else {
            books
        }
    }

    // only a non-null marker is written; the task data is not parcelled
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WelfareContinueTask> {
        /**
         * A 0 marker gives null. Otherwise the result is a new task with both flags false and all
         * collections empty.
         */
        override fun createFromParcel(parcel: Parcel): WelfareContinueTask? {
            return when (parcel.readInt()) {
                0 -> null
                else -> WelfareContinueTask()
            }
        }

        override fun newArray(size: Int): Array<WelfareContinueTask?> {
            return arrayOfNulls(size)
        }
    }
}
