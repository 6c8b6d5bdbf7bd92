/*
 * Carries the result part of a book reply: one detailed book, two lists of related books and a
 * further single book. Gson fills it from JSON. It round-trips through a Parcel in a fixed order:
 * detail, the two lists, then book. The lists are rebuilt through Book.CREATOR, so Book must
 * itself be Parcelable.
 */
package com.daltedex.literaturemodule.data.net.module.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookResult implements Parcelable {

    @SerializedName("detailedBookInfo")
    public Book bookDetail;
    @SerializedName("hotBookSimilar")
    public List<Book> books; // 该书的相似书籍

    @SerializedName("similarBooks")
    public List<Book> similarBooks; // 查询书的相似书籍

    /**
     * With no SerializedName, Gson matches this field by its own name, book.
     */
    public Book book;

    public BookResult() {

    }

    @Override
    public String toString() {
        return "BookResult{" +
                "bookDetail=" + bookDetail +
                ", books=" + books +
                ", similarBooks=" + similarBooks +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.bookDetail, flags);
        // writeTypedList writes a length and then each element; a null list is written as length
        // -1, and createTypedArrayList returns null for it rather than an empty list.
        dest.writeTypedList(this.books);
        dest.writeTypedList(this.similarBooks);
        dest.writeParcelable(this.book, flags);
    }

    protected BookResult(Parcel in) {
        // Reads must follow the write order exactly. books and similarBooks hold the same type, so
        // swapping their reads would not fail but would silently exchange the two lists.
        this.bookDetail = in.readParcelable(Book.class.getClassLoader());
        this.books = in.createTypedArrayList(Book.CREATOR);
        this.similarBooks = in.createTypedArrayList(Book.CREATOR);
        this.book = in.readParcelable(Book.class.getClassLoader());
    }

    public static final Creator<BookResult> CREATOR = new Creator<BookResult>() {
        @Override
        public BookResult createFromParcel(Parcel source) {
            return new BookResult(source);
        }

        @Override
        public BookResult[] newArray(int size) {
            return new BookResult[size];
        }
    };
}
