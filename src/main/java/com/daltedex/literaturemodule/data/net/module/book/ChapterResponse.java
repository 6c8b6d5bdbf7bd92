/*
 * Wraps a chapter reply. It has the same envelope fields as the book replies, plus a top-level
 * content string and a nested ChapterResult holding the chapter lists. Gson fills it from JSON,
 * and the Parcel methods copy it across components. Unlike BookResponse, the ints and the content
 * string are written before the nested result.
 */
package com.daltedex.literaturemodule.data.net.module.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChapterResponse implements Parcelable {

    @SerializedName("is_ios")
    public boolean isIos;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("err_msg")
    public String errMsg;
    @SerializedName("req_id")
    public int reqId;
    @SerializedName("result_code")
    public int resultCode;
    @SerializedName("result")
    public ChapterResult result;
    /**
     * The JSON key content maps here to a plain string. ChapterResult also reads a content key
     * into its chapter list, because the two sit at different levels of the reply.
     */
    @SerializedName("content")
    public String enContent;

    public ChapterResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag goes out as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte(this.isIos ? (byte) 1 : (byte) 0);
        dest.writeString(this.timestamp);
        dest.writeString(this.errMsg);
        dest.writeInt(this.reqId);
        dest.writeInt(this.resultCode);
        dest.writeString(this.enContent);
        // The nested result is written last, so its read must also stay at the end of the
        // constructor; moving one without the other shifts every read after it.
        dest.writeParcelable(this.result, flags);
    }

    /**
     * Reads mirror writeToParcel: the byte flag, two strings, two ints, the content string, then
     * the nested result.
     */
    protected ChapterResponse(Parcel in) {
        this.isIos = in.readByte() != 0;
        this.timestamp = in.readString();
        this.errMsg = in.readString();
        this.reqId = in.readInt();
        this.resultCode = in.readInt();
        this.enContent = in.readString();
        this.result = in.readParcelable(ChapterResult.class.getClassLoader());
    }

    public static final Creator<ChapterResponse> CREATOR = new Creator<ChapterResponse>() {
        @Override
        public ChapterResponse createFromParcel(Parcel source) {
            return new ChapterResponse(source);
        }

        @Override
        public ChapterResponse[] newArray(int size) {
            return new ChapterResponse[size];
        }
    };
}
