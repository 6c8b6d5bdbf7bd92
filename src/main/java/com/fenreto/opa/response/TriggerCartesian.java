/*
 * Holds one trigger's date range and daily window as the four raw strings Gson fills from JSON,
 * and moves them through a Parcel. Both parcel directions use one fixed field order: startDate,
 * endDate, startTime, endTime.
 */
package com.fenreto.opa.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A daily window (start_time..end_time) repeated on each day from start_date to end_date, all kept
 * as the server's strings.
 */
public class TriggerCartesian implements Parcelable {
    @SerializedName("start_date")
    private String startDate;
    @SerializedName("end_date")
    private String endDate;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("end_time")
    private String endTime;

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other swaps the values.
     */
    protected TriggerCartesian(Parcel in) {
        startDate = in.readString();
        endDate = in.readString();
        startTime = in.readString();
        endTime = in.readString();
    }

    /**
     * Android finds this public static CREATOR by name to rebuild single objects and arrays from a
     * Parcel.
     */
    public static final Creator<TriggerCartesian> CREATOR = new Creator<TriggerCartesian>() {
        @Override
        public TriggerCartesian createFromParcel(Parcel in) {
            return new TriggerCartesian(in);
        }

        @Override
        public TriggerCartesian[] newArray(int size) {
            return new TriggerCartesian[size];
        }
    };

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Null fields survive the round trip, since writeString and readString carry null.
        out.writeString(startDate);
        out.writeString(endDate);
        out.writeString(startTime);
        out.writeString(endTime);
    }
}
