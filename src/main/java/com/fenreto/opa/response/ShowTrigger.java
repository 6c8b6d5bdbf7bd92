/*
 * Gson model with an int times value, a long interval and a nested TriggerValidity, carried
 * through Parcels in that order.
 */
package com.fenreto.opa.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ShowTrigger implements Parcelable {
    @SerializedName("times")
    private int times;
    @SerializedName("interval")
    private long interval;
    @SerializedName("validity")
    private TriggerValidity validity;

    /**
     * The read sequence of int, long, then Parcelable must match writeToParcel; reading the long
     * as an int would misalign the nested validity. Numbers missing from the JSON stay 0.
     */
    protected ShowTrigger(Parcel in) {
        times = in.readInt();
        interval = in.readLong();
        validity = in.readParcelable(TriggerValidity.class.getClassLoader());
    }

    public static final Creator<ShowTrigger> CREATOR = new Creator<ShowTrigger>() {
        @Override
        public ShowTrigger createFromParcel(Parcel in) {
            return new ShowTrigger(in);
        }

        @Override
        public ShowTrigger[] newArray(int size) {
            return new ShowTrigger[size];
        }
    };

    public long getInterval() {
        return interval;
    }

    public int getTimes() {
        return times;
    }

    public TriggerValidity getValidity() {
        return validity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null validity is written as a null marker by writeParcelable and read back as null.
        out.writeInt(times);
        out.writeLong(interval);
        out.writeParcelable(validity, flags);
    }
}
