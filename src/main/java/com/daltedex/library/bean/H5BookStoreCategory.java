/*
 * Carries a store category choice between Android components as a Parcelable. The four int fields
 * are written to a Parcel, and CREATOR rebuilds them through the protected constructor, which
 * reads them back in the same order.
 */
package com.daltedex.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store category page to open (from a web page's literature://entranceCityCategory link or a
 * store view): channel (102 male, 103 female), tag, finished filter (-1 any) and sort title.
 */
public class H5BookStoreCategory implements Parcelable {
    private int channelId;
    private int tagId;
    /**
     * Only the no-argument constructor keeps this default; the Parcel constructor overwrites it
     * with the written value.
     */
    private int finishedId = -1;
    private int sortTitleId;

    public H5BookStoreCategory() {
    }

    /**
     * The reads must match writeToParcel's order. All four values are ints, so swapping two reads
     * silently swaps their values and raises no error.
     */
    protected H5BookStoreCategory(Parcel in) {
        channelId = in.readInt();
        tagId = in.readInt();
        finishedId = in.readInt();
        sortTitleId = in.readInt();
    }

    public int getChannelId() { return channelId; }
    public void setChannelId(int channelId) { this.channelId = channelId; }
    public int getTagId() { return tagId; }
    public void setTagId(int tagId) { this.tagId = tagId; }
    public int getFinishedId() { return finishedId; }
    public void setFinishedId(int finishedId) { this.finishedId = finishedId; }
    public int getSortTitleId() { return sortTitleId; }
    public void setSortTitleId(int sortTitleId) { this.sortTitleId = sortTitleId; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor expects.
        dest.writeInt(channelId);
        dest.writeInt(tagId);
        dest.writeInt(finishedId);
        dest.writeInt(sortTitleId);
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Android finds this public static field by name when it unparcels an instance.
     */
    public static final Creator<H5BookStoreCategory> CREATOR = new Creator<H5BookStoreCategory>() {
        @Override
        public H5BookStoreCategory createFromParcel(Parcel in) { return new H5BookStoreCategory(in); }

        @Override
        public H5BookStoreCategory[] newArray(int size) { return new H5BookStoreCategory[size]; }
    };
}
