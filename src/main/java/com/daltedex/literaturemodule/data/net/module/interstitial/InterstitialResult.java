/*
 * Describes one interstitial from its snake_case JSON keys: an int type, the book id and book list
 * id it points to, and two URL strings. The Parcel layout is three ints followed by two strings,
 * and the reading constructor takes them back in that same order. toString joins every field into
 * one line.
 */
package com.daltedex.literaturemodule.data.net.module.interstitial;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InterstitialResult implements Parcelable {

    @SerializedName("type")
    public int type;
    @SerializedName("book_id")
    public int bookId;
    @SerializedName("book_list_id")
    public int bookListId;
    @SerializedName("image_url")
    public String imageUrl;
    @SerializedName("short_url")
    public String shortUrl;

    public InterstitialResult() {

    }


    @Override
    public String toString() {
        return "InterstitialResult{" +
                "type=" + type +
                "bookId=" + bookId +
                "bookListId=" + bookListId +
                "imageUrl=" + imageUrl +
                "shortUrl=" + shortUrl +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three ints go first in a fixed order: type, bookId, bookListId.
        dest.writeInt(this.type);
        dest.writeInt(this.bookId);
        dest.writeInt(this.bookListId);
        dest.writeString(this.imageUrl);
        dest.writeString(this.shortUrl);
    }

    protected InterstitialResult(Parcel in) {
        // type, bookId and bookListId are all ints, so a read order that differs from
        // writeToParcel would not fail but would put values into the wrong fields.
        this.type = in.readInt();
        this.bookId = in.readInt();
        this.bookListId = in.readInt();
        this.imageUrl = in.readString();
        this.shortUrl = in.readString();
    }

    /**
     * The platform looks up this static field by the name CREATOR, and InterstitialResponse
     * reaches it through readParcelable.
     */
    public static final Creator<InterstitialResult> CREATOR = new Creator<InterstitialResult>() {
        @Override
        public InterstitialResult createFromParcel(Parcel source) {
            return new InterstitialResult(source);
        }

        @Override
        public InterstitialResult[] newArray(int size) {
            return new InterstitialResult[size];
        }
    };
}
