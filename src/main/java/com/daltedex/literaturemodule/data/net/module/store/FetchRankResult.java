/*
 * Bundles the ranking lists of a store response, each a list of Book entities that Gson fills from
 * its annotated key; several Java names differ from their JSON keys, for example crazyRanking
 * comes from "crazyReadRanking" and completeRanking from "ReadOverRanking". All seven lists are
 * parceled with Book.CREATOR, and writeToParcel and the Parcel constructor walk them in the same
 * field order.
 */
package com.daltedex.literaturemodule.data.net.module.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltedex.literaturemodule.data.db.entity.Book;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FetchRankResult implements Parcelable {

    @SerializedName("rankingBooks")
    public List<Book> rankingBooks;
    @SerializedName("classificationInfoBooks")
    public List<Book> classificationInfoBooks;
    @SerializedName("hotSearchRanking")
    public List<Book> hotSearchRanking;
    @SerializedName("crazyReadRanking")
    public List<Book> crazyRanking;
    @SerializedName("ReadOverRanking")
    public List<Book> completeRanking;
    @SerializedName("SoaringRanking")
    public List<Book> updateRanking;
    @SerializedName("newBookRanking")
    public List<Book> newBookRanking;

    /**
     * Prints only four of the seven lists; crazyRanking, completeRanking and updateRanking are
     * left out.
     */
    @Override
    public String toString() {
        return "FetchRankResult{" +
                "rankingBooks=" + rankingBooks +
                ", classificationInfoBooks=" + classificationInfoBooks +
                ", hotSearchRanking=" + hotSearchRanking +
                ", newBookRanking=" + newBookRanking +
                '}';
    }


    /**
     * Each createTypedArrayList consumes one list in the order writeToParcel wrote them, so
     * reordering lines here without the matching lines in writeToParcel would put, say, the
     * hot-search books into crazyRanking. A list written as null reads back as null.
     */
    protected FetchRankResult(Parcel in) {
        rankingBooks = in.createTypedArrayList(Book.CREATOR);
        classificationInfoBooks = in.createTypedArrayList(Book.CREATOR);
        hotSearchRanking = in.createTypedArrayList(Book.CREATOR);
        crazyRanking = in.createTypedArrayList(Book.CREATOR);
        completeRanking = in.createTypedArrayList(Book.CREATOR);
        updateRanking = in.createTypedArrayList(Book.CREATOR);
        newBookRanking = in.createTypedArrayList(Book.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(rankingBooks);
        dest.writeTypedList(classificationInfoBooks);
        dest.writeTypedList(hotSearchRanking);
        dest.writeTypedList(crazyRanking);
        dest.writeTypedList(completeRanking);
        dest.writeTypedList(updateRanking);
        dest.writeTypedList(newBookRanking);
    }

    public FetchRankResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FetchRankResult> CREATOR = new Creator<FetchRankResult>() {
        @Override
        public FetchRankResult createFromParcel(Parcel source) {
            return new FetchRankResult(source);
        }

        @Override
        public FetchRankResult[] newArray(int size) {
            return new FetchRankResult[size];
        }
    };
}
