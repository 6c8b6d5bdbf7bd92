/*
 * Envelope for a reply whose result is a single Book rather than a BookResult, using the same
 * is_ios, timestamp, err_msg, result, req_id and result_code keys as the other response classes.
 * Its Parcel layout matches BookResponse field for field, with a Book in the result slot. The
 * constructor must read in the writer's order.
 */
package com.daltedex.literaturemodule.data.net.module.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.google.gson.annotations.SerializedName;

public class RespBook implements Parcelable {


    @SerializedName("is_ios")
    public boolean isIos;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("err_msg")
    public String errMsg;
    @SerializedName("result")
    public Book result;
    @SerializedName("req_id")
    public int reqId;
    @SerializedName("result_code")
    public int resultCode;

    public RespBook() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as one byte, 1 or 0, and read back as true for any nonzero value.
        dest.writeByte(this.isIos ? (byte) 1 : (byte) 0);
        dest.writeString(this.timestamp);
        dest.writeString(this.errMsg);
        // Book is written with its class name, and the read side passes Book's class loader so the
        // platform can resolve it.
        dest.writeParcelable(this.result, flags);
        dest.writeInt(this.reqId);
        dest.writeInt(this.resultCode);
    }

    protected RespBook(Parcel in) {
        this.isIos = in.readByte() != 0;
        this.timestamp = in.readString();
        this.errMsg = in.readString();
        this.result = in.readParcelable(Book.class.getClassLoader());
        this.reqId = in.readInt();
        // This is the last read, matching the last write; a new field must go at the same position
        // in both methods.
        this.resultCode = in.readInt();
    }

    public static final Creator<RespBook> CREATOR = new Creator<RespBook>() {
        @Override
        public RespBook createFromParcel(Parcel source) {
            return new RespBook(source);
        }

        @Override
        public RespBook[] newArray(int size) {
            return new RespBook[size];
        }
    };
}
