package com.daltedex.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** A store new-books list to open (from a web page's link or a store view): the channel that names the list. */
public class H5StoreNewBook implements Parcelable {
    private int channelId;

    public H5StoreNewBook() {
    }

    protected H5StoreNewBook(Parcel in) {
        channelId = in.readInt();
    }

    public int getChannelId() { return channelId; }
    public void setChannelId(int channelId) { this.channelId = channelId; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelId);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<H5StoreNewBook> CREATOR = new Creator<H5StoreNewBook>() {
        @Override
        public H5StoreNewBook createFromParcel(Parcel in) { return new H5StoreNewBook(in); }

        @Override
        public H5StoreNewBook[] newArray(int size) { return new H5StoreNewBook[size]; }
    };
}
