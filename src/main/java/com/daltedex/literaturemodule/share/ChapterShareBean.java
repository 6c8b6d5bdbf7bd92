/*
 * Holds a chapter's title and id and passes them between components as a Parcelable. writeToParcel
 * and the Parcel constructor move the two fields, and CREATOR rebuilds instances and arrays from a
 * Parcel.
 */
package com.daltedex.literaturemodule.share;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The chapter a share comes from: its title and id travel with the share config.
 */
public class ChapterShareBean implements Parcelable {
    private String chapterTitle;
    private long chapterId;

    public ChapterShareBean(String chapterTitle, long chapterId) {
        this.chapterTitle = chapterTitle;
        this.chapterId = chapterId;
    }

    /**
     * Reads in the order writeToParcel writes, title first and then id; reordering either side
     * alone would mix up the fields.
     */
    protected ChapterShareBean(Parcel in) {
        chapterTitle = in.readString();
        chapterId = in.readLong();
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public long getChapterId() {
        return chapterId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chapterTitle);
        dest.writeLong(chapterId);
    }

    public static final Creator<ChapterShareBean> CREATOR = new Creator<ChapterShareBean>() {
        @Override
        public ChapterShareBean createFromParcel(Parcel in) {
            return new ChapterShareBean(in);
        }

        @Override
        public ChapterShareBean[] newArray(int size) {
            return new ChapterShareBean[size];
        }
    };
}
