/*
 * BookLikeComment holds a comment's text and image URL. As an ObjectBox PropertyConverter it is
 * stored as a JSON string, written with fastjson and read back with Gson, so both libraries must
 * map the fields the same way. It also parcels its two strings, content then imageUrl.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import io.objectbox.converter.PropertyConverter

data class BookLikeComment(
        @SerializedName("content")
        var content: String? = null,
        @SerializedName("imageUrl")
        var imageUrl: String? = null
): PropertyConverter<BookLikeComment, String>, Parcelable {
  companion object CREATOR : Parcelable.Creator<BookLikeComment> {
      override fun createFromParcel(parcel: Parcel): BookLikeComment {
          return BookLikeComment(
                  parcel.readString(),
                  parcel.readString())
      }

      override fun newArray(size: Int): Array<BookLikeComment?> {
          return arrayOfNulls(size)
      }
  }

    /**
     * Only the argument is serialized; a null argument is stored as an empty string.
     */
    override fun convertToDatabaseValue(bookExtra: BookLikeComment?): String {
      return bookExtra?.let {
        JSON.toJSONString(bookExtra)
      } ?: ""
    }

    /**
     * A null column value yields empty strings, not the constructor's null defaults.
     */
    override fun convertToEntityProperty(value: String?): BookLikeComment {
        return value?.let {
            Gson().fromJson<BookLikeComment>(value, BookLikeCommentTypeToken().type)
        } ?: BookLikeComment("", "")
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(content)
        parcel.writeString(imageUrl)
    }
}
