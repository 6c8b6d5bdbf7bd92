package com.daltedex.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store ranking to open (from a web page's literature://entranceRankingList or
 * entranceCityRankingList link, or a store view): reader gender (-1 = the user's own), list kind
 * and rank name.
 */
public class H5BookStoreRank implements Parcelable {
    private int gender = -1;
    private String kind;
    private String rank;

    public H5BookStoreRank() {
    }

    protected H5BookStoreRank(Parcel in) {
        gender = in.readInt();
        kind = in.readString();
        rank = in.readString();
    }

    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
    public String getRank() { return rank; }
    public void setRank(String rank) { this.rank = rank; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gender);
        dest.writeString(kind);
        dest.writeString(rank);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<H5BookStoreRank> CREATOR = new Creator<H5BookStoreRank>() {
        @Override
        public H5BookStoreRank createFromParcel(Parcel in) { return new H5BookStoreRank(in); }

        @Override
        public H5BookStoreRank[] newArray(int size) { return new H5BookStoreRank[size]; }
    };
}
