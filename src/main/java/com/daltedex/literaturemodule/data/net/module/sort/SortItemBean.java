/*
 * Describes one classification entry with its cover images, name, numeric id and a like flag,
 * filled by Gson from the annotated keys. The gender field has no annotation, so Gson fills it
 * only from a JSON key literally named "gender" and otherwise leaves it null; it is still
 * parceled, so a value set on it survives a Parcel round trip. writeToParcel and the Parcel
 * constructor move the six fields in one fixed order.
 */
package com.daltedex.literaturemodule.data.net.module.sort;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SortItemBean implements Parcelable {

    @SerializedName("cover_image")
    public String coverImage;
    @SerializedName("show_book_cover_image")
    public List<String> showBookCoverImageList;
    @SerializedName("Bclassification")
    public String Bclassification;
    @SerializedName("BclassificationId")
    public int BclassificationId;
    @SerializedName("isLikeBclass")
    public boolean isLike;

    public String gender;

    public SortItemBean() {
    }

    /**
     * toString omits showBookCoverImageList and isLike, and prints the numeric id inside quotes.
     */
    @Override
    public String toString() {
        return "SortItemBean{" +
                "coverImage='" + coverImage + '\'' +
                ", Bclassification='" + Bclassification + '\'' +
                ", BclassificationId='" + BclassificationId + '\'' +
                ", gender='" + gender + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.coverImage);
        dest.writeStringList(this.showBookCoverImageList);
        dest.writeString(this.Bclassification);
        dest.writeInt(this.BclassificationId);
        // The flag is stored as one byte, 1 for true and 0 for false; the constructor treats any
        // non-zero byte as true.
        dest.writeByte(this.isLike ? (byte) 1 : (byte) 0);
        dest.writeString(this.gender);
    }

    protected SortItemBean(Parcel in) {
        this.coverImage = in.readString();
        this.showBookCoverImageList = in.createStringArrayList();
        this.Bclassification = in.readString();
        this.BclassificationId = in.readInt();
        this.isLike = in.readByte() != 0;
        this.gender = in.readString();
    }

    public static final Parcelable.Creator<SortItemBean> CREATOR = new Parcelable.Creator<SortItemBean>() {
        @Override
        public SortItemBean createFromParcel(Parcel source) {
            return new SortItemBean(source);
        }

        @Override
        public SortItemBean[] newArray(int size) {
            return new SortItemBean[size];
        }
    };
}
