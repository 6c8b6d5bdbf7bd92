/*
 * Models one store block: an extra string, a description, a name and its books, each taken by Gson
 * from the matching annotated key. Parceling writes the three strings and then the Book list, and
 * the Parcel constructor reads them back in that exact order using Book.CREATOR.
 */
package com.daltedex.literaturemodule.data.net.module.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoreBlock implements Parcelable {

    @SerializedName("blockExtra")
    public String blockExtra;
    @SerializedName("blockDesc")
    public String blockDesc;
    @SerializedName("blockName")
    public String blockName;
    @SerializedName("blockBooks")
    public List<Book> blockBooks;

    public StoreBlock() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.blockExtra);
        dest.writeString(this.blockDesc);
        dest.writeString(this.blockName);
        dest.writeTypedList(this.blockBooks);
    }

    protected StoreBlock(Parcel in) {
        this.blockExtra = in.readString();
        this.blockDesc = in.readString();
        this.blockName = in.readString();
        // The Book list comes last in both methods; a null list round-trips as null, while an
        // empty one comes back as an empty ArrayList.
        this.blockBooks = in.createTypedArrayList(Book.CREATOR);
    }

    public static final Parcelable.Creator<StoreBlock> CREATOR = new Parcelable.Creator<StoreBlock>() {
        @Override
        public StoreBlock createFromParcel(Parcel source) {
            return new StoreBlock(source);
        }

        @Override
        public StoreBlock[] newArray(int size) {
            return new StoreBlock[size];
        }
    };
}
