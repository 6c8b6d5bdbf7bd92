/*
 * Holds the chapter lists of a chapter reply. content is filled from the JSON key content, while
 * chapters and total have no annotation, so Gson matches them by their field names. The Parcel
 * form is the two typed lists followed by the total.
 */
package com.daltedex.literaturemodule.data.net.module.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltedex.literaturemodule.data.db.entity.Chapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChapterResult implements Parcelable {

    @SerializedName("content")
    public List<Chapter> content;
    public List<Chapter> chapters;
    /**
     * Stays 0 when the JSON has no total key, because the no-argument constructor leaves the field
     * at its Java default.
     */
    public int total;

    public ChapterResult() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as length -1 and comes back as null; an empty list comes back
        // empty.
        dest.writeTypedList(this.content);
        dest.writeTypedList(this.chapters);
        dest.writeInt(this.total);
    }

    protected ChapterResult(Parcel in) {
        this.content = in.createTypedArrayList(Chapter.CREATOR);
        this.chapters = in.createTypedArrayList(Chapter.CREATOR);
        this.total = in.readInt();
    }

    /**
     * The platform finds this static field by the name CREATOR, and ChapterResponse reaches it
     * through readParcelable.
     */
    public static final Parcelable.Creator<ChapterResult> CREATOR = new Parcelable.Creator<ChapterResult>() {
        @Override
        public ChapterResult createFromParcel(Parcel source) {
            return new ChapterResult(source);
        }

        @Override
        public ChapterResult[] newArray(int size) {
            return new ChapterResult[size];
        }
    };
}
