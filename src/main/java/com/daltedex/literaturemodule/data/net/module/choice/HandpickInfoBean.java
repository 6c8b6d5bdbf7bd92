/*
 * Describes one curated book list from its snake_case JSON keys: name, description, cover image,
 * the ids of its books, a type string, a jump type and an h5_url. It crosses component boundaries
 * as a Parcel. The id list goes through the untyped list methods rather than the typed ones used
 * for Parcelable lists.
 */
package com.daltedex.literaturemodule.data.net.module.choice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HandpickInfoBean implements Parcelable {

    @SerializedName("book_list_desc")
    public String bookListDesc;
    /**
     * Gson fills this with boxed Integer ids, one per book in the list.
     */
    @SerializedName("book_list_all_book_id")
    public List<Integer> bookListAllBookId;
    @SerializedName("book_list_id")
    public int bookListId;
    @SerializedName("book_list_cover_img")
    public String bookListCoverImg;
    @SerializedName("book_list_name")
    public String bookListName;
    @SerializedName("type")
    public String type;
    @SerializedName("jump_type")
    public int jumpType;
    @SerializedName("h5_url")
    public String h5Url;

    /**
     * Reads mirror writeToParcel: string, list, int, three strings, int, string. Keep both methods in
     * step when adding a field.
     */
    protected HandpickInfoBean(Parcel in) {
        this.bookListDesc = in.readString();
        // readArrayList gives back a raw ArrayList; writeList tagged each element with its type,
        // so the entries come back as Integer. A list written as null reads back as null.
        this.bookListAllBookId = in.readArrayList(Integer.class.getClassLoader());
        this.bookListId = in.readInt();
        this.bookListCoverImg = in.readString();
        this.bookListName = in.readString();
        this.type = in.readString();
        this.jumpType = in.readInt();
        this.h5Url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bookListDesc);
        // writeList stores the size and then each element through writeValue, which puts a type
        // tag before each value.
        dest.writeList(this.bookListAllBookId);
        dest.writeInt(this.bookListId);
        dest.writeString(this.bookListCoverImg);
        dest.writeString(this.bookListName);
        dest.writeString(this.type);
        dest.writeInt(this.jumpType);
        dest.writeString(this.h5Url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HandpickInfoBean> CREATOR = new Creator<HandpickInfoBean>() {
        @Override
        public HandpickInfoBean createFromParcel(Parcel source) {
            return new HandpickInfoBean(source);
        }

        @Override
        public HandpickInfoBean[] newArray(int size) {
            return new HandpickInfoBean[size];
        }
    };
}
