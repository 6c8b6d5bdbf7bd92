/*
 * Top-level response holding the classification groups that Gson reads from "classificationInfo"
 * as BookSortModuleBean objects. Parceling writes the group list with writeTypedList, which calls
 * each group's writeToParcel and, through it, each group's SortItemBean list; the Parcel
 * constructor rebuilds the whole tree through the CREATOR fields.
 */
package com.daltedex.literaturemodule.data.net.module.sort;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FetchBookSortResult implements Parcelable {

    @SerializedName("classificationInfo")
    public List<BookSortModuleBean> sortModuleBeans;


    @Override
    public String toString() {
        return "FetchBookSortResult{" +
                "sortModuleBeans=" + sortModuleBeans +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.sortModuleBeans);
    }

    public FetchBookSortResult() {
    }

    protected FetchBookSortResult(Parcel in) {
        // A null list written by writeToParcel comes back as null, not as an empty list.
        this.sortModuleBeans = in.createTypedArrayList(BookSortModuleBean.CREATOR);
    }

    public static final Parcelable.Creator<FetchBookSortResult> CREATOR = new Parcelable.Creator<FetchBookSortResult>() {
        @Override
        public FetchBookSortResult createFromParcel(Parcel source) {
            return new FetchBookSortResult(source);
        }

        @Override
        public FetchBookSortResult[] newArray(int size) {
            return new FetchBookSortResult[size];
        }
    };
}
