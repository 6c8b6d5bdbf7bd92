/*
 * Envelope for an interstitial reply: the shared is_ios, timestamp, err_msg, req_id and
 * result_code fields plus a nested InterstitialResult. Gson fills it from JSON. The Parcel methods
 * write and read it in one order: flag byte, two strings, the nested result, then the two ints.
 * toString builds a one-line dump of every field and hands the result to
 * InterstitialResult.toString.
 */
package com.daltedex.literaturemodule.data.net.module.interstitial;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InterstitialResponse implements Parcelable {


    @SerializedName("is_ios")
    public boolean isIos;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("err_msg")
    public String errMsg;
    @SerializedName("result")
    public InterstitialResult result;
    @SerializedName("req_id")
    public int reqId;
    @SerializedName("result_code")
    public int resultCode;

    public InterstitialResponse() {

    }

    @Override
    public String toString() {
        // The string fields are wrapped in single quotes, so an empty value shows as '' instead of
        // disappearing from the line.
        return "TrumpetResponse{" +
                "isIos=" + isIos +
                ", timestamp='" + timestamp + '\'' +
                ", errMsg='" + errMsg + '\'' +
                ", result=" + result +
                ", reqId=" + reqId +
                ", resultCode=" + resultCode +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte stands for the boolean, 1 or 0, and the reader takes any nonzero byte as true.
        dest.writeByte(this.isIos ? (byte) 1 : (byte) 0);
        dest.writeString(this.timestamp);
        dest.writeString(this.errMsg);
        dest.writeParcelable(this.result, flags);
        dest.writeInt(this.reqId);
        dest.writeInt(this.resultCode);
    }

    protected InterstitialResponse(Parcel in) {
        this.isIos = in.readByte() != 0;
        this.timestamp = in.readString();
        this.errMsg = in.readString();
        // The class loader lets the platform resolve InterstitialResult from the class name that
        // writeParcelable stored.
        this.result = in.readParcelable(InterstitialResult.class.getClassLoader());
        this.reqId = in.readInt();
        this.resultCode = in.readInt();
    }

    /**
     * The platform looks up this static field by the name CREATOR when rebuilding an instance from
     * a Parcel.
     */
    public static final Creator<InterstitialResponse> CREATOR = new Creator<InterstitialResponse>() {
        @Override
        public InterstitialResponse createFromParcel(Parcel source) {
            return new InterstitialResponse(source);
        }

        @Override
        public InterstitialResponse[] newArray(int size) {
            return new InterstitialResponse[size];
        }
    };
}
