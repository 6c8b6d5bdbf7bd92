/*
 * Holds a path type, a file path and an optional password, which are read through getters. It is
 * serialized by Gson under snake_case keys and passed between components as a Parcelable.
 * writeToParcel and the Parcel constructor share the field order pathType, filePath, password.
 */
package com.fenreto.p;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class TrustMeta implements Parcelable {

    @SerializedName("file_path")
    private String filePath;

    @SerializedName("password")
    private String password;

    @SerializedName("path_type")
    private String pathType;

    /**
     * password may be null; writeString and readString carry a null through the parcel unchanged.
     */
    public TrustMeta(String pathType, String filePath, @Nullable String password) {
        this.pathType = pathType;
        this.filePath = filePath;
        this.password = password;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPassword() {
        return password;
    }

    public String getPathType() {
        return pathType;
    }

    @Override
    public String toString() {
        // Joins the three fields with underscores; a null password prints as "null".
        return pathType + "_" + filePath + "_" + password;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pathType);
        dest.writeString(this.filePath);
        dest.writeString(this.password);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; reordering either side would swap the
     * values.
     */
    protected TrustMeta(Parcel in) {
        this.pathType = in.readString();
        this.filePath = in.readString();
        this.password = in.readString();
    }

    public static final Parcelable.Creator<TrustMeta> CREATOR = new Parcelable.Creator<TrustMeta>() {
        @Override
        public TrustMeta createFromParcel(Parcel source) {
            return new TrustMeta(source);
        }

        @Override
        public TrustMeta[] newArray(int size) {
            return new TrustMeta[size];
        }
    };
}
