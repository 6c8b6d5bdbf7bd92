/*
 * Pairs a PushStatusRequest with the wall-clock millis at which it is planned to be sent. Gson
 * writes the two fields as "plan" and "data" when the queue persists a point. Equality and the
 * hash both use the time and the request.
 */
package com.cloud.opa.analytics;

import androidx.annotation.NonNull;

import com.cloud.opa.request.PushStatusRequest;
import com.google.gson.annotations.SerializedName;

public class DataPoint {
    @SerializedName("plan")
    private long plannedTime;
    @SerializedName("data")
    private PushStatusRequest request;

    public DataPoint(long plannedTime, @NonNull PushStatusRequest request) {
        this.plannedTime = plannedTime;
        this.request = request;
    }

    public PushStatusRequest getRequest() {
        return request;
    }

    public long getPlannedTime() {
        return plannedTime;
    }

    /**
     * DataPointQueue.loadPending uses this to skip stored points.
     */
    boolean isSendable() {
        return request.isValid();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof DataPoint)) {
            return false;
        }

        DataPoint another = (DataPoint) o;
        if (plannedTime != another.plannedTime) {
            return false;
        }

        return request.equals(another.request);
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the long into the low ones before mixing in the request's
        // hash.
        int result = (int) (plannedTime ^ (plannedTime >>> 32));
        return 31 * result + request.hashCode();
    }
}
