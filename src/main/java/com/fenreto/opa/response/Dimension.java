/*
 * Gson model for a filter object with only include and exclude string lists, made Parcelable by
 * copying both arrays in the same order each way.
 */
package com.fenreto.opa.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Dimension implements Parcelable {
    @SerializedName("include")
    private String[] include;
    @SerializedName("exclude")
    private String[] exclude;

    /**
     * A null array written by writeStringArray is read back as null, so a key absent from the JSON
     * comes back from a Parcel as null rather than as an empty array.
     */
    protected Dimension(Parcel in) {
        include = in.createStringArray();
        exclude = in.createStringArray();
    }

    public static final Creator<Dimension> CREATOR = new Creator<Dimension>() {
        @Override
        public Dimension createFromParcel(Parcel in) {
            return new Dimension(in);
        }

        @Override
        public Dimension[] newArray(int size) {
            return new Dimension[size];
        }
    };

    public String[] getInclude() {
        return include;
    }

    public String[] getExclude() {
        return exclude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(include);
        out.writeStringArray(exclude);
    }
}
