/*
 * Wraps the list of book ids that Gson reads from "remove_book_id_list", and lets that list be
 * passed between Android components as a Parcelable.
 */
package com.daltedex.literaturemodule.data.net.module.shelfcache;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ShelfCacheResult implements Parcelable {

    @SerializedName("remove_book_id_list")
    public List<Long> removeBookIdList;

    @Override
    public String toString() {
        return "ShelfCacheResult{" +
                "removeBookIdList=" + removeBookIdList +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element goes out as a tagged value, so the constructor's readList needs Long's
        // class loader to rebuild the elements.
        dest.writeList(this.removeBookIdList);
    }

    public ShelfCacheResult() {
    }

    protected ShelfCacheResult(Parcel in) {
        // Creates the list first because readList only appends into an existing list; a null list
        // written by writeToParcel comes back here as an empty ArrayList, not null.
        this.removeBookIdList = new ArrayList<Long>();
        in.readList(this.removeBookIdList, Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<ShelfCacheResult> CREATOR = new Parcelable.Creator<ShelfCacheResult>() {
        @Override
        public ShelfCacheResult createFromParcel(Parcel source) {
            return new ShelfCacheResult(source);
        }

        @Override
        public ShelfCacheResult[] newArray(int size) {
            return new ShelfCacheResult[size];
        }
    };
}
