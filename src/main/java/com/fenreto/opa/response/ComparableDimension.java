/*
 * Holds one filter object parsed by Gson: include and exclude string lists plus four bounds keyed
 * by comparison operators. All six values are kept as raw strings, and no comparison is done here.
 * Parcel support copies the fields one by one, in a fixed order shared by the constructor and
 * writeToParcel.
 */
package com.fenreto.opa.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ComparableDimension implements Parcelable {
    @SerializedName("include")
    private String[] include;
    @SerializedName("exclude")
    private String[] exclude;
    /**
     * The JSON key is the operator itself, so a payload such as {">=": "5"} lands here as the
     * string "5", and the getters return it unparsed.
     */
    @SerializedName(">=")
    protected String ge;
    @SerializedName("<=")
    protected String le;
    @SerializedName(">")
    protected String gt;
    @SerializedName("<")
    protected String lt;

    /**
     * Reads must follow writeToParcel's order exactly; swapping any two lines shifts every later
     * value into the wrong field.
     */
    protected ComparableDimension(Parcel in) {
        include = in.createStringArray();
        exclude = in.createStringArray();
        ge = in.readString();
        le = in.readString();
        gt = in.readString();
        lt = in.readString();
    }

    public static final Creator<ComparableDimension> CREATOR = new Creator<ComparableDimension>() {
        @Override
        public ComparableDimension createFromParcel(Parcel in) {
            return new ComparableDimension(in);
        }

        @Override
        public ComparableDimension[] newArray(int size) {
            return new ComparableDimension[size];
        }
    };

    public String[] getInclude() {
        return include;
    }

    public String[] getExclude() {
        return exclude;
    }

    public String getGe() {
        return ge;
    }

    public String getLe() {
        return le;
    }

    public String getGt() {
        return gt;
    }

    public String getLt() {
        return lt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(include);
        out.writeStringArray(exclude);
        out.writeString(ge);
        out.writeString(le);
        out.writeString(gt);
        out.writeString(lt);
    }
}
