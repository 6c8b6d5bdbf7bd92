/*
 * Groups a description string with a list of SortItemBean entries, both filled by Gson from the
 * "classficationdesc" and "classficationBooks" keys. As a Parcelable it writes the string and then
 * the typed list, and the Parcel constructor rebuilds the list through SortItemBean.CREATOR in the
 * same order, so this bean can nest inside FetchBookSortResult's parcel.
 */
package com.daltedex.literaturemodule.data.net.module.sort;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookSortModuleBean implements Parcelable {

    @SerializedName("classficationdesc")
    public String classficationdesc;
    @SerializedName("classficationBooks")
    public List<SortItemBean> classficationBooks;

    public BookSortModuleBean() {
    }

    @Override
    public String toString() {
        return "BookSortMuduleBean{" +
                "classficationdesc='" + classficationdesc + '\'' +
                ", classficationBooks=" + classficationBooks +
                '}';
    }

    protected BookSortModuleBean(Parcel in) {
        classficationdesc = in.readString();
        // createTypedArrayList returns null when a null list was written, so a missing entry list
        // stays null after unparceling.
        classficationBooks = in.createTypedArrayList(SortItemBean.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.classficationdesc);
        dest.writeTypedList(this.classficationBooks);
    }

    public static final Parcelable.Creator<BookSortModuleBean> CREATOR = new Parcelable.Creator<BookSortModuleBean>() {
        @Override
        public BookSortModuleBean createFromParcel(Parcel source) {
            return new BookSortModuleBean(source);
        }

        @Override
        public BookSortModuleBean[] newArray(int size) {
            return new BookSortModuleBean[size];
        }
    };
}
