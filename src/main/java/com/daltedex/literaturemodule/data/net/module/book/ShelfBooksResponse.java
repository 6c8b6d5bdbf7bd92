/*
 * Holds one shelf-books reply. Gson fills the public fields from the JSON keys named in the
 * annotations. The Parcelable methods copy the object through a Parcel, and the nested result is
 * written as its own Parcelable.
 */
package com.daltedex.literaturemodule.data.net.module.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ShelfBooksResponse implements Parcelable {

  public ShelfBooksResponse() {
  }

  @SerializedName("is_ios")
  public boolean isIos;
  @SerializedName("timestamp")
  public String timestamp;
  @SerializedName("err_msg")
  public String errMsg;

  @SerializedName("result")
  public ShelfBooksResult result;

  @SerializedName("req_id")
  public int reqId;
  @SerializedName("result_code")
  public int resultCode;

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The boolean is stored as one byte, 1 for true and 0 for false. The reader treats any nonzero
    // byte as true.
    dest.writeByte((byte) (isIos ? 1 : 0));
    dest.writeString(timestamp);
    dest.writeString(errMsg);
    dest.writeParcelable(result, flags);
    dest.writeInt(reqId);
    dest.writeInt(resultCode);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Fields must be read in exactly the order writeToParcel wrote them, because reordering either
   * side shifts every later value.
   */
  protected ShelfBooksResponse(Parcel in) {
    isIos = in.readByte() != 0;
    timestamp = in.readString();
    errMsg = in.readString();
    // The class loader of ShelfBooksResult lets the nested object be rebuilt, and a null result
    // comes back as null.
    result = in.readParcelable(ShelfBooksResult.class.getClassLoader());
    reqId = in.readInt();
    resultCode = in.readInt();
  }

  public static final Parcelable.Creator<ShelfBooksResponse> CREATOR =
      new Parcelable.Creator<ShelfBooksResponse>() {
        @Override
        public ShelfBooksResponse createFromParcel(Parcel source) {
          return new ShelfBooksResponse(source);
        }

        @Override
        public ShelfBooksResponse[] newArray(int size) {
          return new ShelfBooksResponse[size];
        }
      };
}
