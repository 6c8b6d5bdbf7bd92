/*
 * Recommended books with a page flag and two string fields, made Parcelable so they can pass
 * through Android Parcels; Gson fills books from the books key. The constructor and writeToParcel
 * must handle the fields in the same order (books, lastPage, nid, ntu), or every later read falls
 * out of step.
 */
package com.daltedex.literaturemodule.book.store.booklist;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 书单精品推荐实体
 */
public class NewBookBestRecommendListResult implements Parcelable {


    @SerializedName("books")
    public List<Book> books;
    public Boolean lastPage;
    public String nid;
    public String ntu;

    protected NewBookBestRecommendListResult(Parcel in) {
        // A null books list written by writeTypedList is read back here as null.
        books = in.createTypedArrayList(Book.CREATOR);
        // 0 = null, 1 = true, 2 = false
        byte tmpLastPage = in.readByte();
        lastPage = tmpLastPage == 0 ? null : tmpLastPage == 1;
        nid = in.readString();
        ntu = in.readString();
    }

    public static final Creator<NewBookBestRecommendListResult> CREATOR = new Creator<NewBookBestRecommendListResult>() {
        @Override
        public NewBookBestRecommendListResult createFromParcel(Parcel in) {
            return new NewBookBestRecommendListResult(in);
        }

        @Override
        public NewBookBestRecommendListResult[] newArray(int size) {
            return new NewBookBestRecommendListResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(books);
        // Example: lastPage false writes 2, and the constructor turns 2 back into false because
        // only 1 reads as true.
        dest.writeByte((byte) (lastPage == null ? 0 : lastPage ? 1 : 2));
        dest.writeString(nid);
        dest.writeString(ntu);
    }
}
