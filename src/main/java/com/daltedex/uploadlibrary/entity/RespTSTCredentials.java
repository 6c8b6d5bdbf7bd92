/*
 * Holds the credential reply: a cdn value, a nested TSTCredentials and a subdir string, all filled
 * from JSON by Gson. The Parcel form writes cdn first and then the credentials object, and the
 * Parcel constructor reads them back in that order.
 */
package com.daltedex.uploadlibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * data object of STS result
 */
public class RespTSTCredentials implements Parcelable {

    /**
     * Neither cdn nor credentials has an annotation, so Gson matches these fields by their field
     * names.
     */
    private String cdn;

    private TSTCredentials credentials;

    @SerializedName("subdir")
    public String subDir;

    public RespTSTCredentials() {
    }

    public String getCdn() {
        return cdn;
    }

    public TSTCredentials getCredentials() {
        return credentials;
    }

    public void setCdn(String cdn) {
        this.cdn = cdn;
    }

    public void setCredentials(TSTCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cdn);
        // The nested credentials use their own writeToParcel, and a null value round-trips as
        // null.
        dest.writeParcelable(this.credentials, flags);
    }

    protected RespTSTCredentials(Parcel in) {
        this.cdn = in.readString();
        // The class loader of TSTCredentials is needed to rebuild the nested Parcelable.
        this.credentials = in.readParcelable(TSTCredentials.class.getClassLoader());
    }

    public static final Parcelable.Creator<RespTSTCredentials> CREATOR = new Parcelable.Creator<RespTSTCredentials>() {
        @Override
        public RespTSTCredentials createFromParcel(Parcel source) {
            return new RespTSTCredentials(source);
        }

        @Override
        public RespTSTCredentials[] newArray(int size) {
            return new RespTSTCredentials[size];
        }
    };
}
