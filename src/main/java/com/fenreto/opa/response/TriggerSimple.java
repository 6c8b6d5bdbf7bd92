/*
 * Gson model for one from/to pair of strings, used as an element of TriggerValidity's simple
 * array; both ends stay unparsed strings.
 */
package com.fenreto.opa.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TriggerSimple implements Parcelable {
    @SerializedName("from")
    private String from;
    @SerializedName("to")
    private String to;

    /**
     * Reading from and then to mirrors writeToParcel; inside a TriggerValidity, instances are
     * rebuilt by createTypedArray, which calls this class's CREATOR directly.
     */
    protected TriggerSimple(Parcel in) {
        from = in.readString();
        to = in.readString();
    }

    public static final Creator<TriggerSimple> CREATOR = new Creator<TriggerSimple>() {
        @Override
        public TriggerSimple createFromParcel(Parcel in) {
            return new TriggerSimple(in);
        }

        @Override
        public TriggerSimple[] newArray(int size) {
            return new TriggerSimple[size];
        }
    };

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(from);
        out.writeString(to);
    }
}
