/*
 * Holds the envelope of a book-detail reply, which Gson fills through the SerializedName keys, and
 * flattens it into an Android Parcel so it can pass between components. writeToParcel and the
 * Parcel constructor must visit the fields in the same order. The nested BookResult is written as
 * a Parcelable inside this one, and CREATOR is the entry point the platform uses to rebuild an
 * instance.
 */
package com.daltedex.literaturemodule.data.net.module.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BookResponse implements Parcelable {

    @SerializedName("is_ios")
    public boolean isIos;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("err_msg")
    public String errMsg;
    @SerializedName("result")
    public BookResult result;
    @SerializedName("req_id")
    public int reqId;
    @SerializedName("result_code")
    public int resultCode;

    public BookResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A boolean is stored as one byte, 1 for true and 0 for false; the reader turns any
        // nonzero byte back into true.
        dest.writeByte(this.isIos ? (byte) 1 : (byte) 0);
        dest.writeString(this.timestamp);
        dest.writeString(this.errMsg);
        // writeParcelable stores the class name before the object, so readParcelable needs a class
        // loader that can find BookResult.
        dest.writeParcelable(this.result, flags);
        dest.writeInt(this.reqId);
        dest.writeInt(this.resultCode);
    }

    protected BookResponse(Parcel in) {
        this.isIos = in.readByte() != 0;
        this.timestamp = in.readString();
        this.errMsg = in.readString();
        this.result = in.readParcelable(BookResult.class.getClassLoader());
        this.reqId = in.readInt();
        this.resultCode = in.readInt();
    }

    /**
     * The platform looks up this static field by the name CREATOR when unparceling, so it must
     * stay public, static and named exactly so.
     */
    public static final Creator<BookResponse> CREATOR = new Creator<BookResponse>() {
        @Override
        public BookResponse createFromParcel(Parcel source) {
            return new BookResponse(source);
        }

        @Override
        public BookResponse[] newArray(int size) {
            return new BookResponse[size];
        }
    };
}
