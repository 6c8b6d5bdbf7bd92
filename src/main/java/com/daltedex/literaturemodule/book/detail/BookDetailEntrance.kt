package com.daltedex.literaturemodule.book.detail

import android.os.Parcelable

import com.cloud.noveltracer.NtuModel

import kotlinx.android.parcel.Parcelize

import java.io.Serializable

/**
 * The Parcelable code covers exactly the constructor properties.
 */
@Parcelize
class BookDetailEntrance @JvmOverloads constructor(
        var bookId: Long,
        var bookName: String = "",
        var ntuModel: NtuModel?,
        var from: String? = "",
        var showAudioAction: Boolean = false,
        var isAutoAddShelf: Boolean = false,
        var isFromThirdParty: Boolean = false,
        var showRecId: String = "",
        var showShortComment: String = ""
) : Serializable, Parcelable {

    /**
     * Only bookId, bookName and ntu are printed. ntu prints as "null" when ntuModel is absent.
     */
    override fun toString(): String {
        return "BookDetailEntrance{" +
                "bookId=" + bookId +
                ", bookName=" + bookName +
                ", ntu=" + ntuModel?.ntu +
                '}'
    }

}
