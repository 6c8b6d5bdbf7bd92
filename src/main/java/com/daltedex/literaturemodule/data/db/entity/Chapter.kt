/*
 * Represents one chapter of a book as an ObjectBox entity that Gson fills from JSON and that the
 * reader library reads through the ChapterData overrides. The same object also crosses Android
 * components as a Parcelable, so the field order in writeToParcel must match the order
 * createFromParcel reads. Equality and hashing depend only on chapterId and bookId. The chapter's
 * MD5 is taken from the file name in its zip url.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.dalmeria.readerlib.model.ChapterData

import io.objectbox.annotation.Entity

@Entity()
class Chapter(
        var chapterUniqueId: Long = 0,
        @get:JvmName("getChapterIdLong") var chapterId: Long = 0,
        @get:JvmName("getBookIdLong") var bookId: Long = 0,
        @SerializedName("chapterTitle") var title: String? = null,
        @SerializedName("chapterContent") var content: String? = null,
        var content_url: String? = null,
        @SerializedName("zip_content_url") var zipUrl: String? = null,
        @SerializedName("words_num") var wordsNum: Int = 0,
        var audit_status: Int = 0,
        @SerializedName("publish_status") var publishStatus: Int = 0,
        var chapterExtra: ChapterExtra? = null,
        var unlockCost: Int = 0,
        var source: String? = null,
        var isCurRead: Boolean = false,
        var isUnlocked: Boolean = false,
        var checkMd5: Boolean = true,
        @SerializedName("duration") var duration: Long = 0,
        @SerializedName("file_id") var audioFile: String? = null,
        @SerializedName("psign") var audioSign: String? = null,
        var startByte: Long = 0,
        var endByte: Long = 0,
        var titleByte: Int = 0
) : ChapterData(), Parcelable {

    companion object CREATOR: Parcelable.Creator<Chapter> {
        override fun createFromParcel(parcel: Parcel): Chapter {
            // Arguments follow the constructor's declaration order and match writeToParcel's
            // sequence. Booleans come back from ints as != 0, and chapterExtra is read only when
            // its leading flag is non-zero. Any new field must be added at the same position on
            // both sides.
            return Chapter(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readInt(),
                    if (parcel.readInt() != 0) ChapterExtra.CREATOR.createFromParcel(parcel) else null,
                    parcel.readInt(), parcel.readString(), parcel.readInt() != 0, parcel.readInt() != 0,
                    parcel.readInt() != 0, parcel.readLong(), parcel.readString(),
                    parcel.readString(), parcel.readLong(), parcel.readLong(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<Chapter?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(chapterUniqueId)
        parcel.writeLong(chapterId)
        parcel.writeLong(bookId)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(content_url)
        parcel.writeString(zipUrl)
        parcel.writeInt(wordsNum)
        parcel.writeInt(audit_status)
        parcel.writeInt(publishStatus)
        // The 1/0 flag tells createFromParcel whether ChapterExtra's list and version follow, so a
        // null extra leaves nothing else in the stream.
        if (chapterExtra != null) {
            parcel.writeInt(1)
            chapterExtra!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(unlockCost)
        parcel.writeString(source)
        parcel.writeInt(if (isCurRead) 1 else 0)
        parcel.writeInt(if (isUnlocked) 1 else 0)
        parcel.writeInt(if (checkMd5) 1 else 0)
        parcel.writeLong(duration)
        parcel.writeString(audioFile)
        parcel.writeString(audioSign)
        parcel.writeLong(startByte)
        parcel.writeLong(endByte)
        parcel.writeInt(titleByte)
    }


    override fun getChapterContent(): String? {
        return content
    }

    override fun getChapterTitle(): String {
        // A null title is returned as "" to meet the non-null return type.
        return title ?: ""
    }

    override fun getBookId(): Int {
        // Long to Int keeps only the low 32 bits, so ids above Int.MAX_VALUE come out changed or
        // negative.
        return bookId.toInt()
    }


    override fun getChapterId(): Int {
        return chapterId.toInt()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || Chapter::class.java != other.javaClass) {
            return false
        }

        val chapter = other as Chapter
        // A chapterId of 0 never equals another instance, even with the same bookId; only the
        // identity check above matches it. Equal chapters still share a hashCode, because both use
        // the same two ids.
        return this.chapterId == chapter.chapterId && this.bookId == chapter.bookId && this.chapterId != 0L
    }

    override fun hashCode(): Int {
        var result = 17
        // Each long is folded to an Int by XORing its high half into its low half. The result is
        // combined from 17 with a factor of 31, so bookId 1 with chapterId 2 gives 31 * (31 * 17 +
        // 2) + 1.
        result = 31 * result + (this.chapterId xor this.chapterId.ushr(32)).toInt()
        result = 31 * result + (this.bookId xor this.bookId.ushr(32)).toInt()
        return result
    }

    // The MD5 is the file name part after the last "_" of the zip url, without extension;
    // the default zip falls back to getStringMD5().
    fun getMD5() : String{
        if (!zipUrl.isNullOrEmpty()&&!zipUrl!!.contains("https://static.reader.example/static_resource/chapters/default.zip")) {
            // For a url ending in "chapter_1a2b.zip", the last "_" part is "1a2b.zip" and the text
            // before its first dot is "1a2b". A url with no "_" is split at its first dot as a
            // whole.
            val strings = zipUrl!!.split("_")
            if (strings.isNotEmpty()) {
                strings.last().split(".").also {
                    if (it.isNotEmpty()) {
                        return it[0]
                    }
                }
            }
        } else {
            // A null or empty zipUrl also comes here and yields "". The default zip url is parsed
            // the same way as any other url.
            return getStringMD5()
        }
        return ""
    }

    // Extracts the MD5 from the zip url's file name, or "" when there is no zip url.
    fun getStringMD5(): String {
        if (zipUrl.isNullOrEmpty()) {
            return ""
        } else {
            val strings = zipUrl!!.split("_")
            if (strings.isNotEmpty()) {
                strings.last().split(".").also {
                    if (it.isNotEmpty()) {
                        return it[0]
                    }
                }
            }
        }
        return ""
    }
}
