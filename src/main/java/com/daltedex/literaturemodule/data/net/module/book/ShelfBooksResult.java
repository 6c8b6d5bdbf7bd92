/*
 * Wraps the list of Book entities taken from the "defaultBooks" JSON key and carries that list
 * across a Parcel as a typed list.
 */
package com.daltedex.literaturemodule.data.net.module.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShelfBooksResult implements Parcelable {

    @SerializedName("defaultBooks")
    public List<Book> books;

    @Override
    public String toString() {
        return "ShelfBooksResult{" +
                "books=" + books +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a count and then each Book. A null list is written as count -1, which reads back
        // as null.
        dest.writeTypedList(this.books);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ShelfBooksResult() {
    }

    protected ShelfBooksResult(Parcel in) {
        // Book.CREATOR rebuilds each element into a new ArrayList, in the order written.
        this.books = in.createTypedArrayList(Book.CREATOR);
    }

    public static final Parcelable.Creator<ShelfBooksResult> CREATOR = new Parcelable.Creator<ShelfBooksResult>() {
        @Override
        public ShelfBooksResult createFromParcel(Parcel source) {
            return new ShelfBooksResult(source);
        }

        @Override
        public ShelfBooksResult[] newArray(int size) {
            return new ShelfBooksResult[size];
        }
    };
}
