/*
 * Describes one search hit as Gson decodes it from the JSON keys named in the annotations, plus an
 * NtuModel that has no annotation and starts as an empty model from NtuModelBuilder. The
 * Parcelable methods copy all ten fields so the hit can be passed through Android's Parcel
 * mechanism, and writeToParcel and the Parcel constructor must list them in the same order.
 */
package com.daltedex.literaturemodule.data.net.module.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.cloud.noveltracer.NtuModel;
import com.cloud.noveltracer.NtuModelBuilder;
import com.google.gson.annotations.SerializedName;

public class SearchResult implements Parcelable {

    @SerializedName("bookCoverImage")
    public String bookCoverImage;
    @SerializedName("bookId")
    public long bookId;
    @SerializedName("bookAuthor")
    public String bookAuthor;
    @SerializedName("bookTitle")
    public String bookTitle;
    @SerializedName("bookRecommendWords")
    public String bookRecommendWords;
    @SerializedName("bookDesc")
    public String bookDesc;
    @SerializedName("bookAClassification")
    public int bookAClassification;
    @SerializedName("bookBClassification")
    public int bookBClassification;
    @SerializedName("bookBClassificationName")
    public String bookBClassificationName;

    /**
     * Starts as an empty model rather than null; Gson builds this class through its no-argument
     * constructor, so decoded hits keep this value unless the JSON has a matching field.
     */
    public NtuModel ntuModel = NtuModelBuilder.Factory.createEmpty();

    public SearchResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bookCoverImage);
        dest.writeLong(this.bookId);
        dest.writeString(this.bookAuthor);
        dest.writeString(this.bookTitle);
        dest.writeString(this.bookRecommendWords);
        dest.writeString(this.bookDesc);
        dest.writeInt(this.bookAClassification);
        dest.writeInt(this.bookBClassification);
        dest.writeString(this.bookBClassificationName);
        // Written last, with the caller's flags, as a nested Parcelable; the Parcel constructor
        // reads it last with NtuModel's class loader.
        dest.writeParcelable(this.ntuModel, flags);
    }

    protected SearchResult(Parcel in) {
        this.bookCoverImage = in.readString();
        this.bookId = in.readLong();
        this.bookAuthor = in.readString();
        this.bookTitle = in.readString();
        this.bookRecommendWords = in.readString();
        this.bookDesc = in.readString();
        this.bookAClassification = in.readInt();
        this.bookBClassification = in.readInt();
        this.bookBClassificationName = in.readString();
        // If a null model was written, readParcelable returns null here and replaces the empty
        // default.
        this.ntuModel = in.readParcelable(NtuModel.class.getClassLoader());
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel source) {
            return new SearchResult(source);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
