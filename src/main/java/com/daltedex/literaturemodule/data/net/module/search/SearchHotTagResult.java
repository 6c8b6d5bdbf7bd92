/*
 * Models one search tag that Gson reads from "tag_name" and "is_hot", and lets Android pass it
 * through a Parcel: writeToParcel writes the two fields, and CREATOR rebuilds them through the
 * Parcel constructor.
 */
package com.daltedex.literaturemodule.data.net.module.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SearchHotTagResult implements Parcelable {

    @SerializedName("tag_name")
    public String tagName;
    @SerializedName("is_hot")
    public int isHot;

    public SearchHotTagResult() {
    }

    /**
     * Reads in the order writeToParcel writes, string then int; changing one order without the
     * other shifts every later value.
     */
    protected SearchHotTagResult(Parcel in) {
        tagName = in.readString();
        isHot = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tagName);
        dest.writeInt(this.isHot);
    }

    public static final Parcelable.Creator<SearchHotTagResult> CREATOR = new Parcelable.Creator<SearchHotTagResult>() {
        @Override
        public SearchHotTagResult createFromParcel(Parcel source) {
            return new SearchHotTagResult(source);
        }

        @Override
        public SearchHotTagResult[] newArray(int size) {
            return new SearchHotTagResult[size];
        }
    };
}
